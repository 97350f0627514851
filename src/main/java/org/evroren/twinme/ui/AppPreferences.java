/*
 * Keeps the app's typed settings, each a Config object that pairs a SharedPreferences key with a
 * default value. Changes go first into one shared pending map, keyed by the same strings, and that
 * map is also the lock for every read and write, including the store reference. get looks in the
 * pending map, then in the store, then falls back to the default. save on any Config flushes the
 * whole map through one editor, so callers set or reset several values and then save once.
 */
package org.evroren.twinme.ui;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import app.style.SizeMode;
import coachmarks.CoachMarkConfig;

/**
 * Typed application preferences. set and reset only stage a change; save (or apply) writes every
 * staged change at once, so a value set without save goes out with the next save. Until init is
 * given the store, staged values stay in memory and get returns them.
 */
public final class AppPreferences {

    /**
     * Marker for a staged removal. It is compared by identity, so no real setting value can ever
     * equal it.
     */
    private static final Object REMOVED = new Object();
    /**
     * Staged changes by key, holding either the new value, REMOVED or null. The map is also the
     * monitor guarding preferences, so every access to either one happens inside synchronized
     * (pending).
     */
    private static final Map<String, Object> pending = new HashMap<>();
    /**
     * Stays null until init; while it is null, get falls back to defaults and save keeps its
     * staged changes.
     */
    @Nullable
    private static SharedPreferences preferences;

    // Notifications and sounds.
    public static final BooleanConfig notificationEnabled = new BooleanConfig("notificationEnabled", true);
    public static final BooleanConfig notificationPreviewEnabled = new BooleanConfig("notificationPreviewEnabled", true);
    public static final BooleanConfig soundEnabled = new BooleanConfig("soundEnabled", true);
    public static final BooleanConfig vibrationEnabled = new BooleanConfig("vibrationEnabled", true);
    /**
     * An int code whose meaning is decided by its readers; 0 when nothing is stored.
     */
    public static final IntegerConfig soundSettings = new IntegerConfig("soundSettings", 0);
    public static final BooleanConfig ringtoneEnabled = new BooleanConfig("ringtoneEnabled", true);
    public static final BooleanConfig audioRingtoneEnabled = new BooleanConfig("audioRingtoneEnabled", true);
    public static final BooleanConfig videoRingtoneEnabled = new BooleanConfig("videoRingtoneEnabled", true);
    public static final BooleanConfig notificationRingtoneEnabled = new BooleanConfig("notificationRingtoneEnabled", true);
    public static final BooleanConfig audioRingtoneCustom = new BooleanConfig("audioRingtoneCustom", false);
    public static final BooleanConfig videoRingtoneCustom = new BooleanConfig("videoRingtoneCustom", false);
    public static final BooleanConfig notificationRingtoneCustom = new BooleanConfig("notificationRingtoneCustom", false);
    public static final StringConfig audioRingtoneUri = new StringConfig("audioRingtoneUri", null);
    public static final StringConfig videoRingtoneUri = new StringConfig("videoRingtoneUri", null);
    public static final StringConfig notificationRingtoneUri = new StringConfig("notificationRingtoneUri", null);
    public static final BooleanConfig notificationVibrationEnabled = new BooleanConfig("notificationVibrationEnabled", true);
    public static final BooleanConfig ringtoneVibrationEnabled = new BooleanConfig("ringtoneVibrationEnabled", true);
    public static final BooleanConfig callVibrationEnabled = new BooleanConfig("callVibrationEnabled", true);
    public static final BooleanConfig videoNotificationEnabled = new BooleanConfig("videoNotificationEnabled", false);

    // Appearance.
    public static final IntegerConfig language = new IntegerConfig("language", 0);
    public static final IntegerConfig themeColor = new IntegerConfig("themeColor", 0);
    public static final StringConfig customColor = new StringConfig("customColor", null);
    public static final IntegerConfig themeMode = new IntegerConfig("themeMode", 0);
    public static final IntegerConfig themeChoice = new IntegerConfig("themeChoice", 0);
    public static final IntegerConfig textScale = new IntegerConfig("textScale", 0);
    /**
     * Enum settings like this one store the constant's ordinal, so renumbering the enum changes
     * what stored values mean.
     */
    public static final IntegerConfig fontScale = new IntegerConfig("fontScale", SizeMode.STANDARD.ordinal());
    public static final FloatConfig fontSizeScale = new FloatConfig("fontSizeScale", 1.0f);
    /**
     * The default is CONVERSATIONS' ordinal, which is 3 in AppState.Tab (PROFILES 0, CALLS 1,
     * CONTACTS 2).
     */
    public static final IntegerConfig selectedTab = new IntegerConfig("selectedTab", AppState.Tab.CONVERSATIONS.ordinal());
    public static final BooleanConfig animationEnabled = new BooleanConfig("animationEnabled", false);
    public static final BooleanConfig keepScreenOn = new BooleanConfig("keepScreenOn", false);

    // Profiles, invitations, media and calls.
    public static final IntegerConfig updateProfileMode = new IntegerConfig("updateProfileMode", 0);
    public static final IntegerConfig miniCodeMode = new IntegerConfig("miniCodeMode", 0);
    public static final IntegerConfig mediaQuality = new IntegerConfig("mediaQuality", 0);
    public static final IntegerConfig displayCallsMode = new IntegerConfig("displayCallsMode", 0);
    public static final BooleanConfig allowCopyFile = new BooleanConfig("allowCopyFile", true);
    public static final StringConfig saveLocationDocumentId = new StringConfig("saveLocationDocumentId", "");
    public static final StringConfig saveLocationAuthority = new StringConfig("saveLocationAuthority", null);
    public static final StringConfig directoryPath = new StringConfig("directoryPath", null);

    // Privacy and features.
    public static final BooleanConfig locked = new BooleanConfig("locked", false);
    public static final BooleanConfig disclaimerAccepted = new BooleanConfig("disclaimerAccepted", false);
    public static final BooleanConfig cameraEnabled = new BooleanConfig("cameraEnabled", false);
    public static final BooleanConfig spaceEnabled = new BooleanConfig("spaceEnabled", false);
    public static final BooleanConfig profileEnabled = new BooleanConfig("profileEnabled", true);
    public static final BooleanConfig onboardingPending = new BooleanConfig("onboardingPending", false);
    public static final BooleanConfig enterMiniCodeSection = new BooleanConfig("enterMiniCodeSection", true);
    public static final BooleanConfig profileSection = new BooleanConfig("profileSection", true);
    public static final BooleanConfig spaceSection = new BooleanConfig("spaceSection", true);
    public static final BooleanConfig transferSection = new BooleanConfig("transferSection", true);
    public static final BooleanConfig externalCallSection = new BooleanConfig("externalCallSection", true);
    public static final BooleanConfig certifiedRelationSection = new BooleanConfig("certifiedRelationSection", true);
    public static final BooleanConfig miniCodeSection = new BooleanConfig("miniCodeSection", true);
    public static final BooleanConfig remoteCameraSection = new BooleanConfig("remoteCameraSection", true);
    public static final BooleanConfig remoteCameraSettingSection = new BooleanConfig("remoteCameraSettingSection", true);
    public static final BooleanConfig transferCallSection = new BooleanConfig("transferCallSection", true);
    public static final BooleanConfig proxySection = new BooleanConfig("proxySection", true);

    // Dates in seconds since the epoch, counters and versions.
    public static final LongConfig firstLaunchDate = new LongConfig("firstLaunchDate", 0L);
    public static final LongConfig firstRatingDate = new LongConfig("firstRatingDate", 0L);
    public static final LongConfig lastReviewDate = new LongConfig("lastReviewDate", 0L);
    public static final LongConfig lastBannerDate = new LongConfig("lastBannerDate", 0L);
    public static final LongConfig lastReviewRequestDate = new LongConfig("lastReviewRequestDate", 0L);
    public static final IntegerConfig reviewCount = new IntegerConfig("reviewCount", 0);
    public static final LongConfig lastBackupTime = new LongConfig("lastBackupTime", 0L);
    public static final StringConfig lastVersion = new StringConfig("lastVersion", null);

    private AppPreferences() {
    }

    /**
     * Whether the coach mark of the kind is still to be shown; one value for each kind.
     */
    @NonNull
    public static BooleanConfig coachMark(@NonNull CoachMarkConfig.Kind kind) {

        // The key is "coachMark" followed by the constant's name. Each call builds a new object,
        // but the state lives under the string key, so two objects for the same kind see the same
        // value. Renaming a Kind constant orphans its stored flag.
        return new BooleanConfig("coachMark" + kind.name(), true);
    }

    /**
     * Gives the store the preferences are read from and saved to. Changes staged before are
     * dropped.
     */
    public static void init(@NonNull SharedPreferences configService) {

        // Swapping the store and dropping the staged map under one lock keeps get from mixing a
        // new store with values staged for the old one.
        synchronized (pending) {
            preferences = configService;
            pending.clear();
        }
    }

    /**
     * Drops every stored and staged value, so each one reads its default again.
     */
    public static void clear() {

        synchronized (pending) {
            pending.clear();
            if (preferences != null) {
                // apply updates the in-memory SharedPreferences at once and writes to disk in the
                // background.
                preferences.edit().clear().apply();
            }
        }
    }

    /**
     * One stored value under its key, with the value it has when nothing is stored.
     */
    public abstract static class Config<T> {

        /**
         * Shared by the store and by the pending map; two Configs with the same key read and write
         * the same value.
         */
        @NonNull
        private final String key;
        /**
         * Never null for the Boolean, Integer, Long and Float subclasses, because their
         * constructors take primitives; read unboxes it when it passes it to the typed getter.
         */
        private final T defaultValue;

        Config(@NonNull String key, T defaultValue) {

            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * Only called once the store is known to contain key, so defaultValue is never the value
         * actually returned here.
         */
        abstract T read(@NonNull SharedPreferences store, @NonNull String key, T defaultValue);

        /**
         * A staged entry wins even when it equals the stored one. For example, after set(false) on
         * a setting stored as true, get returns false before any save.
         */
        @SuppressWarnings("unchecked")
        public T get() {

            synchronized (pending) {
                if (pending.containsKey(key)) {
                    final Object value = pending.get(key);
                    // A staged null is treated like reset, so set(null) on a StringConfig reads
                    // back as its default, and save removes the key.
                    return value == REMOVED || value == null ? defaultValue : (T) value;
                }
                // Checking contains first returns the default when the key is absent, without
                // calling the typed getter.
                if (preferences == null || !preferences.contains(key)) {
                    return defaultValue;
                }
                return read(preferences, key, defaultValue);
            }
        }

        /**
         * Stages only. The returned Config lets a caller chain save, as in set(value).save().
         */
        public Config<T> set(T value) {

            synchronized (pending) {
                pending.put(key, value);
            }
            return this;
        }

        /**
         * Stages the removal of the stored value, so get returns the default.
         */
        public Config<T> reset() {

            synchronized (pending) {
                pending.put(key, REMOVED);
            }
            return this;
        }

        /**
         * Writes every staged change, of this value and of the others.
         */
        public void save() {

            // Without a store this returns early and keeps pending intact, but a later init clears
            // it, so staged changes never reach a store given afterwards.
            synchronized (pending) {
                if (preferences == null) {
                    return;
                }
                final SharedPreferences.Editor editor = preferences.edit();
                // Every staged entry goes into one editor and one apply, so the changes to
                // different keys land together.
                for (Map.Entry<String, Object> entry : pending.entrySet()) {
                    if (entry.getValue() == REMOVED || entry.getValue() == null) {
                        editor.remove(entry.getKey());
                    } else {
                        write(editor, entry.getKey(), entry.getValue());
                    }
                }
                editor.apply();
                // Clearing under the same lock as the loop means a concurrent set either joins
                // this batch or waits for the next save.
                pending.clear();
            }
        }

        /**
         * Same as get; likewise setValue and apply below simply call set and save.
         */
        public T getValue() {

            return get();
        }

        public Config<T> setValue(T value) {

            return set(value);
        }

        public void apply() {

            save();
        }

        /**
         * The write method is chosen by the value's runtime class, not by the Config's type.
         * Boolean, Integer, Long and Float map to their typed puts; any other value, such as a
         * String, is stored through toString with putString.
         */
        private static void write(@NonNull SharedPreferences.Editor editor, @NonNull String key, @NonNull Object value) {

            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putString(key, value.toString());
            }
        }

        @NonNull
        @Override
        public String toString() {

            // Printing a Config shows only its key, never its value.
            return key;
        }
    }

    public static final class BooleanConfig extends Config<Boolean> {

        BooleanConfig(@NonNull String key, boolean defaultValue) {

            super(key, defaultValue);
        }

        @Override
        Boolean read(@NonNull SharedPreferences store, @NonNull String key, Boolean defaultValue) {

            // The default is unboxed here; the constructor keeps it non-null.
            return store.getBoolean(key, defaultValue);
        }
    }

    public static final class IntegerConfig extends Config<Integer> {

        IntegerConfig(@NonNull String key, int defaultValue) {

            super(key, defaultValue);
        }

        @Override
        Integer read(@NonNull SharedPreferences store, @NonNull String key, Integer defaultValue) {

            return store.getInt(key, defaultValue);
        }
    }

    public static final class LongConfig extends Config<Long> {

        LongConfig(@NonNull String key, long defaultValue) {

            super(key, defaultValue);
        }

        @Override
        Long read(@NonNull SharedPreferences store, @NonNull String key, Long defaultValue) {

            return store.getLong(key, defaultValue);
        }
    }

    public static final class FloatConfig extends Config<Float> {

        FloatConfig(@NonNull String key, float defaultValue) {

            super(key, defaultValue);
        }

        @Override
        Float read(@NonNull SharedPreferences store, @NonNull String key, Float defaultValue) {

            return store.getFloat(key, defaultValue);
        }
    }

    public static final class StringConfig extends Config<String> {

        StringConfig(@NonNull String key, @Nullable String defaultValue) {

            super(key, defaultValue);
        }

        @Override
        String read(@NonNull SharedPreferences store, @NonNull String key, String defaultValue) {

            // This is the only subclass whose default may be null, and the typed getter returns
            // that null when it is the default.
            return store.getString(key, defaultValue);
        }
    }
}
