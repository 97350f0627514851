/*
 * Keeps account objects as rows of one SQLite table, each holding its id, schema id, access mode,
 * creation and modification times in milliseconds, and its attributes packed into a blob. The
 * list, create, update and delete calls run on the executor and report a CopyResult through a
 * ResultCallback, while hasCapability runs on the caller's thread and returns its answer directly.
 * A Schema rebuilds an object from its stored id and decoded attributes, and createObject builds
 * an empty object through the schema and lets the Initializer fill it before the insert. encode
 * and decode share the private type tags, so any blob that store writes can be read back by
 * listObjects and hasCapability.
 */
package org.evroren.evroren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

/**
 * Keeps the objects of the account (profiles, contacts, groups, spaces, invitations...) in the
 * database. Each object is a row with its schema and its attributes; the schema rebuilds the
 * object from them.
 */
public class RepositoryService implements BaseService {

    /**
     * Name of the attribute that lists an object's capabilities, separated by ';'.
     */
    public static final String CAPABILITIES = "capabilities";

    /**
     * Who may see a new object.
     */
    public enum AccessMode {
        /**
         * createObject writes this constant's name into the access column, so renaming it changes
         * the text stored in new rows.
         */
        PRIVATE
    }

    /**
     * An object kept in the repository: its id and the attributes that describe it.
     */
    public interface RepositoryObject {

        @NonNull
        UUID getId();

        @NonNull
        List<AttributeNameValue> getAttributes();
    }

    /**
     * A kind of object: its id, and how an object of that kind is made from its attributes.
     */
    public interface Schema<T extends RepositoryObject> {

        @NonNull
        UUID getId();

        @NonNull
        T createObject(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes);

        /**
         * The schema with this id whose objects the factory makes, e.g. Schema.of(id, Profile::new).
         */
        @NonNull
        static <T extends RepositoryObject> Schema<T> of(@NonNull UUID schemaId, @NonNull BiFunction<UUID, List<AttributeNameValue>, T> factory) {

            // The anonymous schema captures schemaId and factory, so one instance can serve both
            // reading rows and creating new objects.
            return new Schema<T>() {

                @NonNull
                @Override
                public UUID getId() {

                    return schemaId;
                }

                @NonNull
                @Override
                public T createObject(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

                    // listObjects calls the factory with the decoded attributes of a row, and
                    // createObject calls it with an empty list that the initializer then fills.
                    return factory.apply(id, attributes);
                }
            };
        }
    }

    /**
     * Selects the objects that listObjects returns.
     */
    public interface Filter {

        boolean accept(@NonNull RepositoryObject object);
    }

    /**
     * Fills a new object before it is stored.
     */
    public interface Initializer<T> {

        void initialize(@NonNull T object);
    }

    // Attribute value types in the stored attributes.
    private static final int TYPE_STRING = 1;
    /**
     * Each tag is written as a single byte before its value, and blobs already in the database
     * contain these numbers, so changing one makes decode misread older rows or reject them.
     */
    private static final int TYPE_LONG = 2;
    private static final int TYPE_INTEGER = 3;
    private static final int TYPE_BOOLEAN = 4;
    private static final int TYPE_UUID = 5;
    private static final int TYPE_DOUBLE = 6;

    @NonNull
    private final SQLiteDatabase database;
    @NonNull
    private final Executor executor;
    /**
     * addIfAbsent keeps each listener at most once, and a loop over the list walks a snapshot that
     * later adds or removes do not change.
     */
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();

    /**
     * The table is created in the database when it is not there yet; callbacks run on executor.
     */
    public RepositoryService(@NonNull SQLiteDatabase database, @NonNull Executor executor) {

        this.database = database;
        this.executor = executor;
        // IF NOT EXISTS makes this a no-op when the table already exists, so a changed column list
        // here is not applied to an existing database.
        database.execSQL("CREATE TABLE IF NOT EXISTS repositoryObject (id TEXT PRIMARY KEY, schemaId TEXT NOT NULL,"
                + " access TEXT NOT NULL, creationDate INTEGER NOT NULL, modificationDate INTEGER NOT NULL, attributes BLOB)");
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
     * Objects of the schema, oldest first; a null filter keeps them all.
     */
    public <T extends RepositoryObject> void listObjects(@NonNull Schema<T> schema, @Nullable Filter filter, @NonNull ResultCallback<List<T>> callback) {

        executor.execute(() -> {
            List<T> objects = new ArrayList<>();
            // rowid settles ties between objects created in the same millisecond, keeping them in
            // insertion order.
            try (Cursor cursor = database.rawQuery("SELECT id, attributes FROM repositoryObject WHERE schemaId = ? ORDER BY creationDate, rowid",
                    new String[] { schema.getId().toString() })) {
                while (cursor.moveToNext()) {
                    // A single undecodable blob throws an IOException that ends the whole query,
                    // so the callback gets DATABASE_ERROR and no partial list.
                    T object = schema.createObject(UUID.fromString(cursor.getString(0)), decode(cursor.getBlob(1)));
                    // The filter runs on a fully built object, so every row of the schema is
                    // decoded even when the filter rejects it.
                    if (filter == null || filter.accept(object)) {
                        objects.add(object);
                    }
                }
            } catch (SQLiteException | IOException exception) {
                callback.onResult(CopyResult.DATABASE_ERROR, null);
                return;
            }
            callback.onResult(CopyResult.SUCCESS, objects);
        });
    }

    /**
     * Makes a new object of the schema, lets initializer fill it, and stores it.
     */
    public <T extends RepositoryObject> void createObject(@NonNull Schema<T> schema, @NonNull AccessMode accessMode, @NonNull Initializer<T> initializer,
                                                          @NonNull ResultCallback<T> callback) {

        createObject(schema, UUID.randomUUID(), accessMode, initializer, callback);
    }

    /**
     * The same, for an object whose id is given (a group I joined is known by its owner's twincode).
     */
    public <T extends RepositoryObject> void createObject(@NonNull Schema<T> schema, @NonNull UUID id, @NonNull AccessMode accessMode,
                                                          @NonNull Initializer<T> initializer, @NonNull ResultCallback<T> callback) {

        executor.execute(() -> {
            // The schema builds the object from an empty attribute list, so whatever getAttributes
            // returns after the initializer runs is all that gets stored.
            T object = schema.createObject(id, new ArrayList<>());
            initializer.initialize(object);
            // The same timestamp goes into both date columns, so a new row starts with equal
            // creation and modification dates.
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("id", object.getId().toString());
            values.put("schemaId", schema.getId().toString());
            values.put("access", accessMode.name());
            values.put("creationDate", now);
            values.put("modificationDate", now);
            // Because the insert uses insertOrThrow, a second object with an id already in the
            // table (for example, joining the same group twice under its owner's twincode) hits
            // the primary key and comes back as DATABASE_ERROR with a null object.
            CopyResult result = store(object, values, true);
            callback.onResult(result, result == CopyResult.SUCCESS ? object : null);
        });
    }

    /**
     * Stores the object's current attributes; ITEM_NOT_FOUND when it is not in the repository.
     */
    public <T extends RepositoryObject> void updateObject(@NonNull T object, @NonNull ResultCallback<T> callback) {

        executor.execute(() -> {
            ContentValues values = new ContentValues();
            // Only modificationDate and the attributes added by store are written, so the creation
            // date, schema and access mode stay as they were inserted.
            values.put("modificationDate", System.currentTimeMillis());
            CopyResult result = store(object, values, false);
            callback.onResult(result, result == CopyResult.SUCCESS ? object : null);
        });
    }

    /**
     * Removes the object; the callback gets its id, with ITEM_NOT_FOUND when it was not stored.
     */
    public void deleteObject(@NonNull RepositoryObject object, @NonNull ResultCallback<UUID> callback) {

        executor.execute(() -> {
            CopyResult result;
            try {
                // delete returns the number of rows removed, so 0 maps to ITEM_NOT_FOUND, and the
                // callback receives the id whatever the result.
                result = database.delete("repositoryObject", "id = ?", new String[] { object.getId().toString() }) > 0
                        ? CopyResult.SUCCESS : CopyResult.ITEM_NOT_FOUND;
            } catch (SQLiteException exception) {
                result = CopyResult.DATABASE_ERROR;
            }
            callback.onResult(result, object.getId());
        });
    }

    /**
     * Whether a stored object has the capability in its capabilities attribute.
     */
    public boolean hasCapability(@NonNull String capability) {

        // The query scans every row of every schema on the caller's thread, with no filter on the
        // schema.
        try (Cursor cursor = database.rawQuery("SELECT attributes FROM repositoryObject", null)) {
            while (cursor.moveToNext()) {
                for (AttributeNameValue attribute : decode(cursor.getBlob(0))) {
                    if (CAPABILITIES.equals(attribute.name)) {
                        // The value is split on ';' and each item must match exactly, so
                        // "voice;video" matches "video" but "videos" matches nothing.
                        for (String item : attribute.value.toString().split(";")) {
                            if (item.equals(capability)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (SQLiteException | IOException exception) {
            // A decode failure on any row ends the scan with false, even when a later row holds
            // the capability.
            return false;
        }
        return false;
    }

    //
    // Private methods
    //

    @NonNull
    private CopyResult store(@NonNull RepositoryObject object, @NonNull ContentValues values, boolean insert) {

        try {
            // Encoding inside the try turns an unsupported value's IllegalArgumentException into
            // BAD_REQUEST before the database is touched.
            values.put("attributes", encode(object.getAttributes()));
            if (insert) {
                database.insertOrThrow("repositoryObject", null, values);
                return CopyResult.SUCCESS;
            }
            // The update matches rows by id alone, so a count of 0 means the object was never
            // stored or has already been deleted.
            return database.update("repositoryObject", values, "id = ?", new String[] { object.getId().toString() }) > 0
                    ? CopyResult.SUCCESS : CopyResult.ITEM_NOT_FOUND;
        } catch (IllegalArgumentException exception) {
            return CopyResult.BAD_REQUEST;
        } catch (SQLiteFullException exception) {
            // SQLiteFullException is a subclass of SQLiteException, so it has to be caught first
            // to report a full disk as NO_STORAGE_SPACE.
            return CopyResult.NO_STORAGE_SPACE;
        } catch (SQLiteException exception) {
            return CopyResult.DATABASE_ERROR;
        }
    }

    /**
     * Attributes as a count then, for each, its name, value type and value.
     */
    @NonNull
    private static byte[] encode(@NonNull List<AttributeNameValue> attributes) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // As an example, one attribute "n" with value 7L encodes to 16 bytes: a 4-byte count,
            // a 2-byte name length, the byte 'n', the tag byte 2 and an 8-byte long.
            out.writeInt(attributes.size());
            for (AttributeNameValue attribute : attributes) {
                // writeUTF prefixes the string with a 2-byte length, so a name or string value
                // over 65535 encoded bytes throws, which ends up as BAD_REQUEST.
                out.writeUTF(attribute.name);
                Object value = attribute.value;
                if (value instanceof String) {
                    out.writeByte(TYPE_STRING);
                    out.writeUTF((String) value);
                } else if (value instanceof Long) {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                } else if (value instanceof Integer) {
                    out.writeByte(TYPE_INTEGER);
                    out.writeInt((Integer) value);
                } else if (value instanceof Boolean) {
                    out.writeByte(TYPE_BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof UUID) {
                    out.writeByte(TYPE_UUID);
                    // A UUID takes 16 bytes, most significant half first, which is the order
                    // decode reads it back.
                    out.writeLong(((UUID) value).getMostSignificantBits());
                    out.writeLong(((UUID) value).getLeastSignificantBits());
                } else if (value instanceof Double) {
                    out.writeByte(TYPE_DOUBLE);
                    out.writeDouble((Double) value);
                } else {
                    // A null value also lands here, since instanceof is false for null, so objects
                    // cannot store attributes without a value.
                    throw new IllegalArgumentException("attribute " + attribute.name + " has an unsupported value");
                }
            }
        } catch (IOException exception) {
            // Writes to a ByteArrayOutputStream only fail on encoding limits such as the writeUTF
            // length, and wrapping the IOException keeps store's single BAD_REQUEST path.
            throw new IllegalArgumentException(exception);
        }
        return bytes.toByteArray();
    }

    @NonNull
    private static List<AttributeNameValue> decode(@Nullable byte[] data) throws IOException {

        List<AttributeNameValue> attributes = new ArrayList<>();
        // The attributes column allows NULL, and such a row decodes to an object with no
        // attributes.
        if (data == null) {
            return attributes;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A zero or negative count yields an empty list, and a blob that ends early throws
        // EOFException, which callers handle as an IOException.
        for (int count = in.readInt(); count > 0; count--) {
            String name = in.readUTF();
            int type = in.readByte();
            Object value;
            switch (type) {
                case TYPE_STRING:
                    value = in.readUTF();
                    break;
                case TYPE_LONG:
                    value = in.readLong();
                    break;
                case TYPE_INTEGER:
                    value = in.readInt();
                    break;
                case TYPE_BOOLEAN:
                    value = in.readBoolean();
                    break;
                case TYPE_UUID:
                    // Java evaluates arguments left to right, so the first long read becomes the
                    // most significant bits, matching encode.
                    value = new UUID(in.readLong(), in.readLong());
                    break;
                case TYPE_DOUBLE:
                    value = in.readDouble();
                    break;
                default:
                    // An unknown tag ends the decode, and callers turn it into DATABASE_ERROR or a
                    // false capability check.
                    throw new IOException("bad attribute type " + type);
            }
            // Each value comes back with the Java type it was written with, so an Integer stays an
            // Integer and a Long stays a Long.
            attributes.add(new AttributeNameValue(name, value));
        }
        return attributes;
    }
}
