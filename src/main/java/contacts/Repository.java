package contacts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AvatarLoader;

import app.version.VersionStore;

/**
 * What the application keeps beside the app context while it runs: the version record, loaded
 * once (it saves itself to the cache directory).
 */
public class Repository {

    @Nullable
    private VersionStore versionStore;

    public Repository(@NonNull AvatarLoader twinmeContext, @NonNull Context context) {
    }

    @Nullable
    public VersionStore getVersionStore() {

        return versionStore;
    }

    public void setVersionStore(@Nullable VersionStore versionStore) {

        this.versionStore = versionStore;
    }
}
