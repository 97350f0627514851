/*
 * Creates and deletes twincode factories on top of TwincodeOutboundService. Creation publishes an
 * outbound twincode, pairs it with a freshly generated inbound id and writes one twincodeFactory
 * row holding both ids and the merged attributes. Deletion reads that row back on the executor,
 * deletes the outbound twincode on the server, then drops the row. The table is created in the
 * constructor, so every method can rely on it existing.
 */
package org.evroren.evroren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

/**
 * Makes twincode factories: publishes an outbound twincode with the given attributes and gives it
 * an inbound twincode on this device; the factory is kept in the database.
 */
public class TwincodeFactoryService implements BaseService {

    @NonNull
    private final TwincodeOutboundService twincodeService;
    @NonNull
    private final SQLiteDatabase database;
    @NonNull
    private final Executor executor;
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();

    public TwincodeFactoryService(@NonNull TwincodeOutboundService twincodeService, @NonNull SQLiteDatabase database, @NonNull Executor executor) {

        this.twincodeService = twincodeService;
        this.database = database;
        this.executor = executor;
        // IF NOT EXISTS lets the service be built again on a database that already has the table;
        // attributes holds the merged list as encoded by ServerMessage.encodeAttributes.
        database.execSQL("CREATE TABLE IF NOT EXISTS twincodeFactory (id TEXT PRIMARY KEY, schemaId TEXT NOT NULL,"
                + " outboundId TEXT NOT NULL, inboundId TEXT NOT NULL, attributes BLOB NOT NULL)");
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        // addIfAbsent keeps a single entry when the same observer registers twice, and the
        // copy-on-write list can be iterated while others add or remove.
        observers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.remove(serviceObserver);
    }

    /**
     * The inbound and switch attributes are kept with the factory's own attributes.
     */
    public void createTwincodeFactory(@NonNull List<AttributeNameValue> factoryAttributes, @Nullable List<AttributeNameValue> inboundAttributes,
                                      @NonNull List<AttributeNameValue> outboundAttributes, @Nullable List<AttributeNameValue> switchAttributes,
                                      @NonNull UUID schemaId, @NonNull ResultCallback<TwincodeFactory> callback) {

        // Works on a copy so the caller's list is left untouched; the order is factory, then
        // inbound, then switch attributes, e.g. 2 factory, 1 inbound and null switch give 3
        // entries.
        List<AttributeNameValue> attributes = new ArrayList<>(factoryAttributes);
        if (inboundAttributes != null) {
            attributes.addAll(inboundAttributes);
        }
        if (switchAttributes != null) {
            attributes.addAll(switchAttributes);
        }
        // Only the outbound attributes go to the server; the merged list is kept locally in the
        // factory row.
        twincodeService.createTwincode(outboundAttributes, (result, twincode) -> {
            // On any failure, or a success without a twincode, the result is passed on with a null
            // factory and nothing is written.
            if (result != CopyResult.SUCCESS || twincode == null) {
                callback.onResult(result, null);
                return;
            }
            // Both the factory id and the inbound id are new random UUIDs; no server call is made
            // for the inbound side here.
            TwincodeFactory factory = new TwincodeFactory(UUID.randomUUID(), schemaId, twincode, UUID.randomUUID(), attributes);
            ContentValues values = new ContentValues();
            values.put("id", factory.getId().toString());
            values.put("schemaId", schemaId.toString());
            values.put("outboundId", twincode.getId().toString());
            values.put("inboundId", factory.getTwincodeInboundId().toString());
            values.put("attributes", ServerMessage.encodeAttributes(attributes));
            // The row is written before the callback, so a deleteTwincodeFactory started from the
            // callback finds it.
            database.insert("twincodeFactory", null, values);
            callback.onResult(CopyResult.SUCCESS, factory);
        });
    }

    /**
     * Deletes the factory's twincode on the server, then the factory; the value is the factory id.
     */
    public void deleteTwincodeFactory(@NonNull UUID factoryId, @NonNull ResultCallback<UUID> callback) {

        // The lookup runs on the executor, off the caller's thread.
        executor.execute(() -> {
            UUID outboundId;
            try (Cursor cursor = database.rawQuery("SELECT outboundId FROM twincodeFactory WHERE id = ?", new String[] { factoryId.toString() })) {
                // An unknown factory id ends here with ITEM_NOT_FOUND and the server is not
                // contacted.
                if (!cursor.moveToFirst()) {
                    callback.onResult(CopyResult.ITEM_NOT_FOUND, null);
                    return;
                }
                outboundId = UUID.fromString(cursor.getString(0));
            }
            // Only the id matters for the delete request, so the twincode is rebuilt with no
            // attributes and the not-owned flag.
            twincodeService.deleteTwincode(new TwincodeOutbound(outboundId, new ArrayList<>(), false), (result, id) -> {
                // ITEM_NOT_FOUND means the server no longer has the twincode, so the row is
                // dropped anyway and the caller sees SUCCESS; any other failure keeps the row so
                // the delete can be retried.
                if (result == CopyResult.SUCCESS || result == CopyResult.ITEM_NOT_FOUND) {
                    database.delete("twincodeFactory", "id = ?", new String[] { factoryId.toString() });
                    result = CopyResult.SUCCESS;
                }
                // The id handed back is the factory id, not the twincode id.
                callback.onResult(result, factoryId);
            });
        });
    }
}
