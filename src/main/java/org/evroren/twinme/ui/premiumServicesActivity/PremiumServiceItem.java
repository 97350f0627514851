/*
 * Turns a premium service type into the texts and pictures its page shows. The constructor picks
 * four resource ids for the type, then reads the title, the description and each string of the
 * features array from the given context. Every feature gets the same star icon, and the getters
 * return what the constructor built.
 */
package org.evroren.twinme.ui.premiumServicesActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;

/**
 * A premium service as its page and the upsell panels present it: title, description, image and
 * the features it brings, read from the resources of its type.
 */
public class PremiumServiceItem {

    /**
     * MainActivity passes Type.PRIVACY.ordinal() as an intent extra, so reordering these constants
     * changes which service such a number stands for.
     */
    public enum Type {
        PRIVACY,
        SPACES,
        GROUP_CALL,
        STREAMING,
        TRANSFER_CALL,
        CLICK_TO_CALL,
        CONVERSATION,
        CAMERA_CONTROL
    }

    @NonNull
    private final String title;
    @NonNull
    private final String description;
    private final int image;
    private final List<PremiumFeature> features = new ArrayList<>();

    /**
     * The context is read only in the constructor; the item keeps the strings, not the context.
     */
    public PremiumServiceItem(@NonNull Context context, @NonNull Type type) {

        int titleId;
        int descriptionId;
        int featuresId;
        // Each case sets the three resource ids and the image together.
        switch (type) {
            case PRIVACY:
                titleId = R.string.premium_services_activity_privacy_title;
                descriptionId = R.string.premium_services_activity_privacy_description;
                featuresId = R.array.premium_services_activity_privacy_features;
                this.image = R.drawable.shield_icon;
                break;

            case SPACES:
                titleId = R.string.premium_services_activity_spaces_title;
                descriptionId = R.string.premium_services_activity_spaces_description;
                featuresId = R.array.premium_services_activity_spaces_features;
                this.image = R.drawable.new_space_meditation;
                break;

            case GROUP_CALL:
                titleId = R.string.premium_services_activity_group_call_title;
                descriptionId = R.string.premium_services_activity_group_call_description;
                featuresId = R.array.premium_services_activity_group_call_features;
                this.image = R.drawable.groups_icon;
                break;

            case STREAMING:
                titleId = R.string.premium_services_activity_streaming_title;
                descriptionId = R.string.premium_services_activity_streaming_description;
                featuresId = R.array.premium_services_activity_streaming_features;
                this.image = R.drawable.player_play;
                break;

            case TRANSFER_CALL:
                titleId = R.string.premium_services_activity_transfer_call_title;
                descriptionId = R.string.premium_services_activity_transfer_call_description;
                featuresId = R.array.premium_services_activity_transfer_call_features;
                this.image = R.drawable.call_confirm_audio_icon;
                break;

            case CLICK_TO_CALL:
                titleId = R.string.premium_services_activity_click_to_call_title;
                descriptionId = R.string.premium_services_activity_click_to_call_description;
                featuresId = R.array.premium_services_activity_click_to_call_features;
                this.image = R.drawable.invite_send_icon;
                break;

            case CONVERSATION:
                titleId = R.string.premium_services_activity_conversation_title;
                descriptionId = R.string.premium_services_activity_conversation_description;
                featuresId = R.array.premium_services_activity_conversation_features;
                this.image = R.drawable.cleanup_icon;
                break;

            // CAMERA_CONTROL lands here, and so would any constant added to Type without its own
            // case.
            default:
                titleId = R.string.premium_services_activity_camera_control_title;
                descriptionId = R.string.premium_services_activity_camera_control_description;
                featuresId = R.array.premium_services_activity_camera_control_features;
                this.image = R.drawable.remote_camera_icon;
                break;
        }

        this.title = context.getString(titleId);
        this.description = context.getString(descriptionId);
        // One feature per array entry, in resource order; an empty array leaves the list empty.
        for (String text : context.getResources().getStringArray(featuresId)) {
            this.features.add(new PremiumFeature(text, R.drawable.star_selected));
        }
    }

    @NonNull
    public String getTitle() {

        return title;
    }

    @NonNull
    public String getDescription() {

        return description;
    }

    public int getImage() {

        return image;
    }

    @NonNull
    public List<PremiumFeature> getFeatures() {

        // Returns the list the constructor filled, not a copy.
        return features;
    }
}
