/*
 * Listeners and styling are set once per holder in onCreateViewHolder, and the click listeners
 * call the activity directly. onBindViewHolder only sets each part's texts and the visibility of
 * the action and option. Because the listeners do not depend on the position, a recycled holder
 * keeps working for any part. The visibility and text rules are worked out again on every bind
 * from the part and from activity.isFromSideMenu().
 */
package org.evroren.twinme.ui.externalCallActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * The pages of the call receiver onboarding, one part each. The last page's action ends the
 * onboarding (finishOnboarding), its option turns it off (markOnboardingDone); from the side menu
 * the action only closes it and the option is hidden.
 */
public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.PartViewHolder> {

    static class PartViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView messageView;
        final TextView actionView;
        final TextView optionView;

        PartViewHolder(@NonNull View view) {

            super(view);
            titleView = view.findViewById(R.id.onboarding_external_call_part_title);
            messageView = view.findViewById(R.id.onboarding_external_call_part_message);
            actionView = view.findViewById(R.id.onboarding_external_call_part_action);
            optionView = view.findViewById(R.id.onboarding_external_call_part_option);
        }
    }

    @NonNull
    private final OnboardingExternalCallActivity activity;
    @NonNull
    private final List<OnboardingPart> parts;

    public OnboardingAdapter(@NonNull OnboardingExternalCallActivity activity, @NonNull List<OnboardingPart> parts) {

        this.activity = activity;
        this.parts = parts;
    }

    @NonNull
    @Override
    public PartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The view is inflated against the parent for its layout params but not attached, since
        // the RecyclerView adds it itself.
        PartViewHolder holder = new PartViewHolder(activity.getLayoutInflater().inflate(R.layout.onboarding_external_call_part, parent, false));
        DesignConstants.setFont(holder.titleView, DesignConstants.titleFont);
        holder.titleView.setTextColor(DesignConstants.titleColor);
        DesignConstants.setFont(holder.messageView, DesignConstants.MESSAGE_FONT);
        holder.messageView.setTextColor(DesignConstants.TEXT_COLOR);
        holder.actionView.setBackgroundColor(DesignConstants.getMainColor());
        holder.actionView.setTextColor(DesignConstants.buttonTextColor);
        // The same handlers serve every page; only the visibility set in onBindViewHolder decides
        // where the buttons can be tapped.
        holder.actionView.setOnClickListener(view -> activity.finishOnboarding());
        holder.optionView.setTextColor(DesignConstants.TEXT_COLOR);
        holder.optionView.setOnClickListener(view -> activity.markOnboardingDone());
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PartViewHolder holder, int position) {

        OnboardingPart part = parts.get(position);
        holder.titleView.setText(part.getTitle());
        holder.messageView.setText(part.getMessage());
        // The action appears only on a part with no next part, that is, the last page.
        holder.actionView.setVisibility(part.hasNext() ? View.GONE : View.VISIBLE);
        holder.actionView.setText(activity.isFromSideMenu() ? R.string.application_close : R.string.onboarding_external_call_activity_create);
        // The option appears only on the last page, and never when the onboarding was opened from
        // the side menu.
        holder.optionView.setVisibility(part.hasNext() || activity.isFromSideMenu() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {

        return parts.size();
    }
}
