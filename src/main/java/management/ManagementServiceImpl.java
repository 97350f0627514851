/*
 * Keeps the device's management data in one concurrent string map. registerDevice and
 * updateProfile store the profile fields under fixed keys, sendAttributes adds entries keyed by
 * document type and attribute name, and the getters read the map back. Listeners from
 * addServiceObserver go into a copy-on-write list, and each addition also passes linkObserver to
 * the link. When the link reports CONNECTED, linkObserver sends a tick with the current time to
 * the listeners that are ManagementServiceListener. The device id and the connection state are not
 * stored but read from the link on each call.
 */
package management;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ManagementService;
import org.evroren.evroren.ProxyOwner;
import org.evroren.evroren.ResultCallback;

import core.ConnectionStatus;

/**
 * The device's management: its id is the link's, its name, description, system and version are
 * those it registered, and the attributes it sent are kept with them as its properties. Observers
 * hear a tick each time the device's session opens.
 */
public class ManagementServiceImpl implements ManagementService {

    /**
     * Keys of the profile fields in properties. Keys from sendAttributes always contain a dot and
     * these keys contain none, so the two never collide.
     */
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String OS = "os";
    private static final String VERSION = "version";

    @NonNull
    private final ProxyOwner link;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why put removes a key instead of
     * storing a null.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the link's callback can iterate while observers are added or removed
     * without a ConcurrentModificationException; addIfAbsent keeps each listener only once.
     */
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();
    private final ProxyOwner.ServiceObserver linkObserver = new ProxyOwner.ServiceObserver() {

        @Override
        public void onConnectionStatusChange(@NonNull ConnectionStatus status) {

            // Only CONNECTED produces a tick and other statuses are ignored. The time is read once
            // before the loop, so every listener of one event gets the same timestamp.
            if (status == ConnectionStatus.CONNECTED) {
                long now = System.currentTimeMillis();
                for (BaseServiceListener observer : observers) {
                    // Listeners that are only BaseServiceListener stay in the list but get no
                    // tick.
                    if (observer instanceof ManagementServiceListener) {
                        ((ManagementServiceListener) observer).onTick(now);
                    }
                }
            }
        }
    };

    public ManagementServiceImpl(@NonNull ProxyOwner link) {

        this.link = link;
    }

    @Nullable
    public String getDeviceName() {

        return properties.get(NAME);
    }

    @NonNull
    public Map<String, String> getProperties() {

        // Returns the map itself, so callers see later updates as they happen.
        return properties;
    }

    @NonNull
    @Override
    public String getDeviceId() {

        return link.getDeviceId().toString();
    }

    /**
     * Registered while the device's session is open; offline the callback gets EVROREN_OFFLINE.
     */
    @Override
    public void registerDevice(@Nullable String name, @Nullable String description, @NonNull String os, @Nullable String version, @NonNull ResultCallback<Boolean> callback) {

        // Checked first, so nothing is stored while signed out and the callback gets false.
        if (!link.isSignedIn()) {
            callback.onResult(BaseService.CopyResult.EVROREN_OFFLINE, false);
            return;
        }
        // Name and description go through put, so a null value removes an earlier one; os is
        // required and stored directly; version is cleared the same way when null.
        updateProfile(name, description);
        properties.put(OS, os);
        put(VERSION, version);
        callback.onResult(BaseService.CopyResult.SUCCESS, true);
    }

    @Override
    public void updateProfile(@Nullable String name, @Nullable String description) {

        put(NAME, name);
        put(DESCRIPTION, description);
    }

    @Override
    public boolean isConnected() {

        return link.isConnected();
    }

    @Override
    public void sendAttributes(@NonNull String documentType, @NonNull Map attributes, boolean high) {

        // The map is raw, so each entry is cast and its key and value turned into text, and a null
        // value becomes "null" through String.valueOf. Example: documentType "battery" with
        // {level=80} stores "battery.level" as "80". Existing keys are overwritten and none are
        // removed.
        for (Object entry : attributes.entrySet()) {
            Map.Entry<?, ?> attribute = (Map.Entry<?, ?>) entry;
            properties.put(documentType + "." + attribute.getKey(), String.valueOf(attribute.getValue()));
        }
    }

    /**
     * The link is observed from the first observer on, so the tick comes after what the link's
     * earlier observers hear.
     */
    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.addIfAbsent(serviceObserver);
        // Passed to the link on every call, whether or not addIfAbsent added the listener.
        link.addServiceObserver(linkObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        // Only the list changes; the link keeps linkObserver, which then has fewer listeners or
        // none to tick.
        observers.remove(serviceObserver);
    }

    /**
     * A null value clears the key, so a later getDeviceName returns null rather than an old name.
     */
    private void put(@NonNull String key, @Nullable String value) {

        if (value != null) {
            properties.put(key, value);
        } else {
            properties.remove(key);
        }
    }
}
