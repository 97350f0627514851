/*
 * Tests RepositoryService on a SQLite file in the app's files directory, with a Runnable::run
 * executor so that each callback has run by the time its call returns. Space is a minimal stored
 * object made of an id and a mutable attribute list. Two schemas with random ids both build Space,
 * so only the schema id keeps spaces and profiles apart. One test stores, updates, closes and
 * reopens the database, then lists, filters and checks capabilities. The other covers deleting a
 * missing object, updating it and storing a value the repository rejects.
 */
package org.evroren.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoryServiceTest {

    /**
     * A stored object with a name and, optionally, capabilities.
     */
    private static final class Space implements RepositoryService.RepositoryObject {
        final UUID id;
        final List<BaseService.AttributeNameValue> attributes;

        Space(UUID id, List<BaseService.AttributeNameValue> attributes) {
            this.id = id;
            this.attributes = attributes;
        }

        @NonNull
        @Override
        public UUID getId() {
            return id;
        }

        @NonNull
        @Override
        public List<BaseService.AttributeNameValue> getAttributes() {
            return attributes;
        }

        /**
         * Returns the value of the first attribute with that name, or null if no attribute has it.
         */
        Object get(String name) {
            for (BaseService.AttributeNameValue attribute : attributes) {
                if (attribute.name.equals(name)) {
                    return attribute.value;
                }
            }
            return null;
        }
    }

    /**
     * The factory copies the attributes into an ArrayList, so the create helper's initializer can
     * add to them.
     */
    private static final RepositoryService.Schema<Space> SPACES = RepositoryService.Schema.of(UUID.randomUUID(), (id, attributes) -> new Space(id, new ArrayList<>(attributes)));
    private static final RepositoryService.Schema<Space> PROFILES = RepositoryService.Schema.of(UUID.randomUUID(), (id, attributes) -> new Space(id, new ArrayList<>(attributes)));

    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "repository.db");
    private final AtomicReference<BaseService.CopyResult> code = new AtomicReference<>();

    private RepositoryService open(SQLiteDatabase database) {
        return new RepositoryService(database, Runnable::run);
    }

    /**
     * The initializer adds "name" and, unless null, a CAPABILITIES attribute; the result code goes
     * to the shared code field, and a failed creation returns null.
     */
    private Space create(RepositoryService service, RepositoryService.Schema<Space> schema, String name, Object capabilities) {
        AtomicReference<Space> created = new AtomicReference<>();
        service.createObject(schema, RepositoryService.AccessMode.PRIVATE, space -> {
            space.attributes.add(new BaseService.AttributeNameValue("name", name));
            if (capabilities != null) {
                space.attributes.add(new BaseService.AttributeNameValue(RepositoryService.CAPABILITIES, capabilities));
            }
        }, (result, space) -> {
            code.set(result);
            created.set(space);
        });
        return created.get();
    }

    /**
     * A null filter lists every object of the schema.
     */
    private List<Space> list(RepositoryService service, RepositoryService.Schema<Space> schema, RepositoryService.Filter filter) {
        AtomicReference<List<Space>> list = new AtomicReference<>();
        service.listObjects(schema, filter, (result, spaces) -> list.set(spaces));
        return list.get();
    }

    @Test
    public void objectsSurviveARestartOnTheSameDatabase() {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        RepositoryService service = open(database);
        // A capabilities value made of two entries separated by a semicolon.
        Space work = create(service, SPACES, "work", "migrate;transfer");
        Space home = create(service, SPACES, "home", null);
        create(service, PROFILES, "me", 3L);
        // The new attribute holds a UUID and reaches the database only through updateObject.
        work.attributes.add(new BaseService.AttributeNameValue("owner", home.getId()));
        service.updateObject(work, (result, space) -> code.set(result));
        assertEquals(BaseService.CopyResult.SUCCESS, code.get());
        // Closed and reopened on the same file, so the reads below come from storage.
        database.close();

        service = open(SQLiteDatabase.openOrCreateDatabase(file, null));
        List<Space> spaces = list(service, SPACES, null);
        // Two spaces, not three: the profile belongs to the other schema.
        assertEquals(2, spaces.size());
        // Index 0 is work, so the listing follows creation order.
        assertEquals(work.getId(), spaces.get(0).getId());
        assertEquals("work", spaces.get(0).get("name"));
        // The UUID value comes back as a UUID, and 3L comes back as a Long on the next line.
        assertEquals(home.getId(), spaces.get(0).get("owner"));
        assertEquals(3L, list(service, PROFILES, null).get(0).get(RepositoryService.CAPABILITIES));
        List<Space> filtered = list(service, SPACES, object -> "home".equals(((Space) object).get("name")));
        assertEquals(home.getId(), filtered.get(0).getId());
        assertEquals(1, filtered.size());
        // A whole entry such as "transfer" matches, but the prefix "migr" of "migrate" does not.
        assertTrue(service.hasCapability("transfer"));
        assertFalse(service.hasCapability("migr"));
    }

    @Test
    public void missingObjectsAndBadValuesAreReported() {
        RepositoryService service = open(SQLiteDatabase.openOrCreateDatabase(file, null));
        Space space = create(service, SPACES, "work", null);
        AtomicReference<UUID> deleted = new AtomicReference<>();
        service.deleteObject(space, (result, id) -> {
            code.set(result);
            deleted.set(id);
        });
        assertEquals(BaseService.CopyResult.SUCCESS, code.get());
        assertEquals(space.getId(), deleted.get());

        // Deleting the same object a second time finds nothing.
        service.deleteObject(space, (result, id) -> code.set(result));
        assertEquals(BaseService.CopyResult.ITEM_NOT_FOUND, code.get());
        service.updateObject(space, (result, object) -> code.set(result));
        assertEquals(BaseService.CopyResult.ITEM_NOT_FOUND, code.get());
        assertTrue(list(service, SPACES, null).isEmpty());

        // A value the repository cannot store fails the creation and stores nothing.
        assertEquals(null, create(service, SPACES, "odd", new Object()));
        assertEquals(BaseService.CopyResult.BAD_REQUEST, code.get());
        assertTrue(list(service, SPACES, null).isEmpty());
    }
}
