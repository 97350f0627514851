/*
 * Supplies the onboarding pages in a fixed order: header (type 0), text (type 1) and action (type
 * 2). When showIntro is false the header is dropped. getItemViewType and onBindViewHolder both
 * shift the position by one, so adapter positions 0 and 1 map to the text and action pages.
 * onCreateViewHolder turns each type into its layout and holder, and binding casts the holder to
 * match. For that reason the three mappings must stay in step.
 */
package org.evroren.twinme.ui.spaces;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

public class OnboardingSpaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnboardingSpaceActivity activity;
    private final boolean showIntro;

    OnboardingSpaceAdapter(@NonNull OnboardingSpaceActivity activity, boolean showIntro) {

        this.activity = activity;
        this.showIntro = showIntro;
        // IDs are not stable, so RecyclerView tells items apart by position only.
        setHasStableIds(false);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

    }

    @Override
    public int getItemCount() {

        // Three pages with the header, or two without it.
        if (showIntro) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Without the intro, the header view type is skipped.
        if (showIntro) {
            return position;
        } else {
            return position + 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // This must repeat the mapping in getItemViewType so the casts below fit the holder
        // created for that type. With showIntro false, position 0 maps to 1 and binds the text
        // holder.
        final int localPosition;
        if (showIntro) {
            localPosition = position;
        } else {
            localPosition = position + 1;
        }

        switch (localPosition) {
            case 0:
                ((OnboardingHeaderViewHolder) holder).setMessage(activity);
                break;

            case 1:
                ((OnboardingTextViewHolder) holder).setMessage(activity);
                break;

            // Only local position 2 reaches this branch, given the item count.
            default:
                ((OnboardingActionViewHolder) holder).updateContent(activity, activity.isFromSideMenu());
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        // Uses the activity's inflater. Passing the parent with attachToRoot false builds layout
        // params from the parent without attaching the view, and the holders' constructors depend
        // on those params.
        LayoutInflater inflater = activity.getLayoutInflater();

        switch (viewType) {
            case 0: {
                view = inflater.inflate(R.layout.onboarding_header_view, parent, false);
                return new OnboardingHeaderViewHolder(activity, view);
            }

            case 1: {
                view = inflater.inflate(R.layout.onboarding_text_view, parent, false);
                return new OnboardingTextViewHolder(view);
            }

            default: {
                view = inflater.inflate(R.layout.onboarding_action_view, parent, false);
                return new OnboardingActionViewHolder(activity, view);
            }
        }
    }
}
