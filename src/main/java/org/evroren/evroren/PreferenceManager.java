/*
 * Implements the preference service with Android SharedPreferences for named preference sets and
 * an ObjectStore for binary blobs. Sets are opened by name, and a null or empty name maps to the
 * application's default file, which is the package name plus "_preferences". The ObjectStore is
 * built lazily on the first blob or flush call, using the config passed to setConfig().
 * setConfig() must therefore run before that first use to take effect.
 */
package org.evroren.evroren;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import core.PreferenceKey;

public class PreferenceManager implements PreferenceService {
    private final Context context;
    private ObjectStore store;
    private BaseService.BaseServiceConfiguration config;

    public PreferenceManager(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Once the store exists, later setConfig() calls no longer reach it.
     */
    private ObjectStore getStore() {
        if (this.store == null) {
            this.store = new ObjectStore(this.context, this.config);
        }

        return this.store;
    }

    @Override
    public PreferenceService.Preferences getPreferencesForKey(PreferenceKey key) {
        return openPreferences(key.getPreferencesName());
    }

    @Override
    public void flush() {
        getStore().flush();
    }

    @Override
    public void deletePreferences(PreferenceService.Preferences preferences) {
        // The cast requires preferences opened by this class. clear() commits synchronously before
        // the file is deleted. deleteSharedPreferences only exists from API 24 (N), so on older
        // devices the file is just emptied.
        PreferenceStore preferenceStore = (PreferenceStore) preferences;
        preferenceStore.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String name = preferenceStore.getName();
            // An empty name stands for the default file, matching the mapping in
            // openPreferences().
            this.context.deleteSharedPreferences(name.isEmpty() ? this.context.getPackageName() + "_preferences" : name);
        }
    }

    @Override
    public PreferenceService.Blob readBlob(String name) {
        return new ObjectBlob(name, getStore().read(name));
    }

    @Override
    public void writeBlob(PreferenceService.Blob blob) {
        ObjectBlob objectBlob = (ObjectBlob) blob;
        ObjectStore objectStore = getStore();
        // A blob with null data is deleted. Otherwise exists() decides between an update and an
        // insert.
        if (objectBlob.getData() == null) {
            objectStore.delete(objectBlob.getName());

        } else if (objectBlob.exists()) {
            objectStore.update(objectBlob.getName(), objectBlob.getData());

        } else {
            objectStore.insert(objectBlob.getName(), objectBlob.getData());
        }
    }

    @Override
    public PreferenceService.Preferences openPreferences(String name) {
        Context context = this.context;

        if (name != null && !name.isEmpty()) {
            return new PreferenceStore(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
        }

        // Default preferences of the application, registered with an empty name.
        return new PreferenceStore("", context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE));
    }

    void setConfig(BaseService.BaseServiceConfiguration config) {
        this.config = config;
    }
}
