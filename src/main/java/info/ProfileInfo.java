package info;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.Profile;

/**
 * A profile as the main screen lists it: the profile and its avatar image.
 */
public class ProfileInfo {

    @NonNull
    private Profile profile;
    @Nullable
    private Bitmap avatar;

    public ProfileInfo(@NonNull Profile profile, @Nullable Bitmap avatar) {

        this.profile = profile;
        this.avatar = avatar;
    }

    /**
     * Takes a newer copy of the profile and its avatar.
     */
    public void update(@NonNull Profile profile, @Nullable Bitmap avatar) {

        this.profile = profile;
        this.avatar = avatar;
    }

    /**
     * A stable id of the profile for the list.
     */
    public long getId() {

        return profile.getId().getLeastSignificantBits();
    }

    @NonNull
    public Profile getProfile() {

        return profile;
    }

    @Nullable
    public String getName() {

        return profile.getName();
    }

    @Nullable
    public Bitmap getAvatar() {

        return avatar;
    }
}
