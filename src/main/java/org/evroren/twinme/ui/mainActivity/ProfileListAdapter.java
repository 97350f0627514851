/*
 * Feeds a RecyclerView with the ProfileInfo entries of the list it is given, which it keeps by
 * reference, after one fixed add-profile row. Both row types use the same layout and
 * ProfileViewHolder, and onBindViewHolder marks the row whose profile matches the activity's
 * current profile. Clicks and long clicks pass the adapter position to the OnItemClickListener,
 * and insertProfile keeps the list sorted by name, ignoring case.
 */
package org.evroren.twinme.ui.mainActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.UUID;

import org.evroren.device.android.twinme.R;

import app.resources.PrimaryResourceIds;

import app.model.Profile;

import info.ProfileInfo;

/**
 * Shows the given list after a leading entry that adds a profile: position p is entry p - 1.
 * insertProfile and removeProfile change the list in place and never notify the adapter, so
 * callers must.
 */
public class ProfileListAdapter extends RecyclerView.Adapter {
    /**
     * View type of position 0; profile rows use type 0.
     */
    private static final int ADD_PROFILE = 1;
    protected final MainActivity activity;
    protected final int spanCount;
    protected final List profiles;
    private final OnItemClickListener itemListener;

    public ProfileListAdapter(@NonNull MainActivity activity, int spanCount, List profiles,  ProfileListAdapter.OnItemClickListener itemListener) {

        this.itemListener = itemListener;
        this.activity = activity;
        this.spanCount = spanCount;
        this.profiles = profiles;
        // Stable ids come from getItemId, and the add-profile row has none.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {

        // Position 0 and any position outside the list get NO_ID.
        if (position > 0 && position <= profiles.size()) {
            ProfileInfo profile = (ProfileInfo) profiles.get(position - 1);

            return profile.getId();
        }

        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the leading entry that adds a profile.
        return position == 0 ? ADD_PROFILE : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.main_activity_profile_list_item, parent, false);
        final ProfileViewHolder viewHolder = new ProfileViewHolder(view);
        view.setOnClickListener(v -> {
            // A position of -1, as happens while a row is being removed, is ignored. Otherwise the
            // listener gets the adapter position, where 0 is the add-profile row and p is list
            // entry p - 1.
            final int pos = viewHolder.getBindingAdapterPosition();
            if (pos >= 0) {
                itemListener.onItemClick(pos);
            }
        });
        view.setOnLongClickListener(v -> {
            final int pos = viewHolder.getBindingAdapterPosition();
            if (pos >= 0) {
                itemListener.onItemLongClick(pos);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == 0) {
            ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            ProfileInfo profile = (ProfileInfo) profiles.get(position - 1);
            // A row is selected when the activity's current profile has the same id. With no
            // current profile, no row is selected.
            boolean isSelected = activity.getCurrentProfile() != null && activity.getCurrentProfile().getId().equals(profile.getProfile().getId());

            profileViewHolder.bind(profile, isSelected);
        } else {
            ((ProfileViewHolder) holder).bindAddProfile(activity.getString(R.string.new_profile_title),
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.plus));
        }
    }

    @Override
    public int getItemCount() {
        return profiles.size() + 1;
    }

    public boolean removeProfile(@NonNull UUID profileId) {
        for (ProfileInfo profileInfo: (List<ProfileInfo>) profiles) {
            if (profileInfo.getProfile().getId().equals(profileId)) {
                // Returns right after the removal, so the loop never goes on over the changed
                // list. Only the first matching entry is removed.
                profiles.remove(profileInfo);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {}

    public ProfileInfo insertProfile(@NonNull Profile profile, Bitmap avatar) {
        ProfileInfo profileInfo = null;
        for (ProfileInfo item : (List<ProfileInfo>) profiles) {
            if (item.getProfile().getId().equals(profile.getId())) {
                profileInfo = item;
                break;
            }
        }
        if (profileInfo != null) {
            // An existing entry is taken out and updated as the same object, then re-inserted
            // below. A renamed profile therefore moves to its new sorted place, and no duplicate
            // is left.
            profiles.remove(profileInfo);
            profileInfo.update(profile, avatar);

        } else {
            profileInfo = new ProfileInfo(profile, avatar);
        }

        int count = profiles.size();
        for (int i = 0; i < count; i++) {

            //
            // Insert profiles in alphabetical order
            //

            ProfileInfo item = (ProfileInfo) profiles.get(i);
            // The entry goes before the first one whose name sorts after it, ignoring case, so
            // equal names go after. For example, with [Alice, carol], Bob lands at index 1.
            if (item.getName().compareToIgnoreCase(profileInfo.getName()) > 0) {

                profiles.add(i, profileInfo);
                return profileInfo;
            }
        }

        // Reached for an empty list or when no name sorts after it, so the entry is appended at
        // the end.
        profiles.add(profileInfo);
        return profileInfo;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }
}
