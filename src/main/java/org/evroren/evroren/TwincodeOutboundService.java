/*
 * Talks to the server about twincodes through link.send and caches each twincode a reply carries
 * in the twincodeOutbound table. Every reply with a twincode goes through store, which upserts its
 * attributes and refresh time while leaving the privateKey column as it was; load answers
 * getTwincode from that cache while the row is fresh enough. Server callbacks are moved onto the
 * executor, so store and the database writes run there. Whether a returned twincode counts as
 * owned depends only on a private key being stored, which setPrivateKey adds to an existing row.
 */
package org.evroren.evroren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import serialization.SerializationException;
import twincode.TwincodeOutbound;

/**
 * The twincode service: publishes, looks up, updates and deletes twincodes on the server through
 * the link, and keeps a copy of each twincode it has seen, with the private key of those this
 * device owns, in the database. Callbacks run on the executor.
 */
public class TwincodeOutboundService implements TwincodeService {

    @NonNull
    private final ProxyOwner link;
    @NonNull
    private final SQLiteDatabase database;
    @NonNull
    private final Executor executor;
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();

    public TwincodeOutboundService(@NonNull ProxyOwner link, @NonNull SQLiteDatabase database, @NonNull Executor executor) {

        this.link = link;
        this.database = database;
        this.executor = executor;
        // privateKey may be null, as for a peer's twincode; refreshDate holds
        // System.currentTimeMillis() at the last store and drives the freshness test in load.
        database.execSQL("CREATE TABLE IF NOT EXISTS twincodeOutbound (id TEXT PRIMARY KEY, attributes BLOB NOT NULL,"
                + " privateKey BLOB, refreshDate INTEGER NOT NULL)");
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.remove(serviceObserver);
    }

    /**
     * Publishes a new twincode with the attributes; this device owns it.
     */
    public void createTwincode(@NonNull List<AttributeNameValue> attributes, @NonNull ResultCallback<TwincodeOutbound> callback) {

        link.send(new ServerMessage(ServerMessage.Type.CREATE_TWINCODE, null, null, 0, attributes), (result, message) -> {
            // store runs only on SUCCESS; on failure the callback gets the result with a null
            // twincode.
            executor.execute(() -> callback.onResult(result, result == CopyResult.SUCCESS ? store(message) : null));
        });
    }

    @Override
    public void getTwincode(@NonNull UUID twincodeId, long maxAge, @NonNull ResultCallback<TwincodeOutbound> callback) {

        executor.execute(() -> {
            // A fresh cached row answers at once, without a server round trip.
            TwincodeOutbound twincode = load(twincodeId, maxAge);
            if (twincode != null) {
                callback.onResult(CopyResult.SUCCESS, twincode);
                return;
            }
            // On a miss, a stale row or a read error, the twincode is fetched and stored, which
            // also resets its refreshDate.
            link.send(new ServerMessage(ServerMessage.Type.GET_TWINCODE, twincodeId, null, 0, null), (result, message) -> {
                executor.execute(() -> callback.onResult(result, result == CopyResult.SUCCESS ? store(message) : null));
            });
        });
    }

    @Override
    public void updateTwincode(@NonNull TwincodeOutbound twincode, @NonNull List<AttributeNameValue> attributes,
                               @Nullable List<String> deleteAttributeNames, @NonNull ResultCallback<TwincodeOutbound> callback) {

        // Deletions travel in the same list as the new values, appended after them as entries with
        // a null value.
        List<AttributeNameValue> changes = new ArrayList<>(attributes);
        if (deleteAttributeNames != null) {
            for (String name : deleteAttributeNames) {
                // No value: the server removes the attribute.
                changes.add(new AttributeNameValue(name, null));
            }
        }
        // The reply is stored, so the cached attributes become whatever the server returns after
        // applying the changes.
        link.send(new ServerMessage(ServerMessage.Type.UPDATE_TWINCODE, twincode.getId(), null, 0, changes), (result, message) -> {
            executor.execute(() -> callback.onResult(result, result == CopyResult.SUCCESS ? store(message) : null));
        });
    }

    @Override
    public void createInvitationCode(@NonNull TwincodeOutbound twincode, int validity, @NonNull ResultCallback<InvitationCode> callback) {

        // validity is sent with the request and also copied into the InvitationCode built from the
        // reply's name and value.
        link.send(new ServerMessage(ServerMessage.Type.CREATE_INVITATION_CODE, twincode.getId(), null, validity, null), (result, message) -> {
            executor.execute(() -> callback.onResult(result, result == CopyResult.SUCCESS
                    ? new InvitationCode(message.name, validity, message.value) : null));
        });
    }

    @Override
    public void getInvitationCode(@NonNull String code, @NonNull ResultCallback<Pair<TwincodeOutbound, String>> callback) {

        link.send(new ServerMessage(ServerMessage.Type.GET_INVITATION_CODE, null, code, 0, null), (result, message) -> {
            // The twincode named by the code is cached through store, and the reply's name is
            // returned beside it.
            executor.execute(() -> callback.onResult(result, result == CopyResult.SUCCESS
                    ? new Pair<>(store(message), message.name) : null));
        });
    }

    @Override
    public void deleteTwincode(@NonNull TwincodeOutbound twincode) {

        // The outcome is ignored here; the local copy is still removed on SUCCESS or
        // ITEM_NOT_FOUND.
        deleteTwincode(twincode, (result, id) -> { });
    }

    /**
     * Removes the twincode from the server, then the local copy; the value is the twincode id.
     */
    public void deleteTwincode(@NonNull TwincodeOutbound twincode, @NonNull ResultCallback<UUID> callback) {

        link.send(new ServerMessage(ServerMessage.Type.DELETE_TWINCODE, twincode.getId(), null, 0, null), (result, message) -> {
            executor.execute(() -> {
                // ITEM_NOT_FOUND also drops the local copy since the server has none; other
                // failures keep it.
                if (result == CopyResult.SUCCESS || result == CopyResult.ITEM_NOT_FOUND) {
                    database.delete("twincodeOutbound", "id = ?", new String[] { twincode.getId().toString() });
                }
                // The twincode id is reported whatever the result.
                callback.onResult(result, twincode.getId());
            });
        });
    }

    /**
     * Drops the local copy of a peer's twincode, which only its owner deletes on the server.
     */
    public void evictTwincode(@NonNull UUID twincodeId) {

        // Only the cached row goes, on the executor; the server is not asked.
        executor.execute(() -> database.delete("twincodeOutbound", "id = ?", new String[] { twincodeId.toString() }));
    }

    /**
     * The private key (PKCS#8) kept for a twincode of this device, or null.
     */
    @Nullable
    byte[] getPrivateKey(@NonNull UUID twincodeId) {

        // Runs on the caller's thread; a twincode without a row gives null.
        try (Cursor cursor = database.rawQuery("SELECT privateKey FROM twincodeOutbound WHERE id = ?", new String[] { twincodeId.toString() })) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    void setPrivateKey(@NonNull UUID twincodeId, @NonNull byte[] privateKey) {

        ContentValues values = new ContentValues();
        values.put("privateKey", privateKey);
        // An update only: with no row yet nothing is written, so the twincode must have been
        // stored first.
        database.update("twincodeOutbound", values, "id = ?", new String[] { twincodeId.toString() });
    }

    /**
     * The local copy, when it was refreshed less than maxAge ms ago.
     */
    @Nullable
    private TwincodeOutbound load(@NonNull UUID twincodeId, long maxAge) {

        try (Cursor cursor = database.rawQuery("SELECT attributes, privateKey, refreshDate FROM twincodeOutbound WHERE id = ?",
                new String[] { twincodeId.toString() })) {
            // Stale when refreshDate + maxAge is before now, e.g. refreshDate 10000, maxAge 5000,
            // now 16000 gives 15000 < 16000 and a server fetch, while at now 15000 the copy is
            // still used.
            if (!cursor.moveToFirst() || cursor.getLong(2) + maxAge < System.currentTimeMillis()) {
                return null;
            }
            // The twincode counts as owned exactly when a private key is stored.
            return new TwincodeOutbound(twincodeId, ServerMessage.decodeAttributes(cursor.getBlob(0)), !cursor.isNull(1));

        } catch (SQLiteException | SerializationException exception) {
            // Read or decode errors count as a miss, so getTwincode falls back to the server.
            return null;
        }
    }

    /**
     * Keeps the twincode of a server result (its id and attributes), keeping its private key.
     */
    @NonNull
    private TwincodeOutbound store(@NonNull ServerMessage message) {

        UUID id = message.twincodeId;
        ContentValues values = new ContentValues();
        values.put("attributes", ServerMessage.encodeAttributes(message.attributes));
        values.put("refreshDate", System.currentTimeMillis());
        // Updating first leaves privateKey untouched because it is not among the values; an insert
        // happens only when no row matched.
        if (database.update("twincodeOutbound", values, "id = ?", new String[] { id.toString() }) == 0) {
            // The id is needed only for the insert path.
            values.put("id", id.toString());
            database.insert("twincodeOutbound", null, values);
        }
        // A newly created twincode comes back not owned until setPrivateKey has stored its key.
        return new TwincodeOutbound(id, message.attributes, getPrivateKey(id) != null);
    }
}
