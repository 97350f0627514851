/*
 * Turns the asynchronous results and change events of avatarLoader into Observer calls on the UI
 * thread. getContact stores the loaded contact, and onContactDeleted later compares ids against
 * it. search stores a lower-cased filter, which also decides which added or updated contacts are
 * passed on. Every callback is posted through runOnUi and reads the observer field again when it
 * runs, so once dispose has cleared that field, pending notifications are dropped. Failures go to
 * onError with the id of the operation that failed.
 */
package services;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;

import app.contacts.ImageLoader;
import app.model.CallCapabilities;
import app.model.ContactInfo;
import app.model.Group;
import core.AvatarLoader;
import twincode.TwincodeOutbound;

/**
 * Loads one contact and publishes the capabilities I give it: they are the "capabilities"
 * attribute of my twincode in the relation, which the peer reads. For a contact list, it also
 * lists the contacts whose name holds a search text, and tells of contacts added, changed or
 * deleted.
 */
public class ContactService extends ImageLoader {

    // Operation ids.
    private static final int GET_CONTACT = 1;
    private static final int UPDATE_CAPABILITIES = 2;

    public interface Observer extends ImageLoader.Listener {

        default void onContactDeleted(@NonNull Group contact, @Nullable Bitmap avatar) {
        }

        /**
         * There is no contact to show.
         */
        default void onClose() {
        }

        default void onTwincodeUpdated(@NonNull UUID twincodeId) {
        }

        /**
         * The contacts that match the search text.
         */
        default void onContactsLoaded(@NonNull List<Group> contacts) {
        }

        default void onContactAdded(@NonNull Group contact, @Nullable Bitmap avatar) {
        }

        default void onContactUpdated(@NonNull Group contact, @Nullable Bitmap avatar) {
        }

        default void onImageUpdated(@NonNull Group contact, @Nullable Bitmap avatar) {
        }

        default void onEvent(@NonNull ContactInfo event) {
        }

        default void onRefresh() {
        }

        default void onError() {
        }
    }

    @Nullable
    private Observer observer;
    @Nullable
    private Group contact;
    /**
     * Trimmed, lower-cased search text; empty matches every contact, which is the state before any
     * search.
     */
    @NonNull
    private String filter = "";

    public ContactService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer) {
        super("ContactService", activity, avatarLoader, observer);

        this.observer = observer;
        // Set before registration so that the contact events reach ContactObserver.
        this.loaderObserver = new ContactObserver();

        avatarLoader.addObserver(loaderObserver);
    }

    public void getContact(@NonNull UUID contactId) {

        // Three outcomes: a found contact is kept and shown with its avatar, ITEM_NOT_FOUND makes
        // the observer close through onClose, and any other status is reported as a GET_CONTACT
        // error.
        avatarLoader.loadContact(contactId, (status, contact) -> {
            if (contact != null) {
                this.contact = contact;
                notifyContact(observer, contact, fetchAvatar(contact));

            } else if (status == CopyResult.ITEM_NOT_FOUND) {
                runOnUi(() -> {
                    final Observer observer = this.observer;
                    if (observer != null) {
                        observer.onClose();
                    }
                });

            } else {
                onError(GET_CONTACT, status, null);
            }
        });
    }

    /**
     * Publishes the capabilities on my twincode in the relation; onUpdated, when given, runs on
     * the UI thread once they are published.
     */
    public void updateCapabilities(@NonNull Group contact, @NonNull CallCapabilities capabilities, @Nullable Runnable onUpdated) {

        final TwincodeOutbound twincode = contact.getTwincode();
        // A contact without my twincode is reported as ITEM_NOT_FOUND without calling the twincode
        // service, and onUpdated is not run.
        if (twincode == null) {
            onError(UPDATE_CAPABILITIES, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }

        avatarLoader.getTwincodeService().updateTwincode(twincode,
                Collections.singletonList(new AttributeNameValue(CallCapabilities.ATTRIBUTE, capabilities.toString())), null,
                (status, updated) -> {
                    // Any failure, or a success that returns no twincode, ends here, and onUpdated
                    // then never runs.
                    if (status != CopyResult.SUCCESS || updated == null) {
                        onError(UPDATE_CAPABILITIES, status, null);
                        return;
                    }

                    // The contact keeps the returned twincode so that later reads see the new
                    // capabilities attribute.
                    contact.setTwincodeOutbound(updated);
                    // The observer hears of the new twincode before onUpdated runs.
                    runOnUi(() -> {
                        final Observer observer = this.observer;
                        if (observer != null) {
                            observer.onTwincodeUpdated(updated.getId());
                        }
                        if (onUpdated != null) {
                            onUpdated.run();
                        }
                    });
                });
    }

    /**
     * Lists the contacts whose name holds the text, ignoring case: onContactsLoaded.
     */
    public void search(@NonNull String text) {

        // Stored lower-cased in the default locale: "  TEA " becomes "tea", which matches "Steam
        // team".
        filter = text.trim().toLowerCase(Locale.getDefault());
        avatarLoader.getContacts((status, contacts) -> {
            final List<Group> list = new ArrayList<>();
            if (contacts != null) {
                // A null list from the loader gives an empty result, which is still delivered to
                // the observer.
                for (Group contact : contacts) {
                    if (matches(contact)) {
                        list.add(contact);
                    }
                }
            }
            runOnUi(() -> {
                final Observer observer = this.observer;
                if (observer != null) {
                    observer.onContactsLoaded(list);
                }
            });
        });
    }

    private boolean matches(@NonNull Group contact) {

        final String name = contact.getName();
        // A contact with no name matches only the empty filter.
        return filter.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(filter));
    }

    @Override
    public void dispose() {

        // Cleared first, so that runnables already posted find no observer and do nothing.
        this.observer = null;

        super.dispose();
    }

    private class ContactObserver extends ImageObserver {

        /**
         * Once the services are ready, the contacts are listed (a contact list starts with them).
         */
        @Override
        public void onEvrorenReady() {

            // Re-runs the current filter, which is empty until search is called, so the full list
            // loads.
            search(filter);
        }

        @Override
        public void onCreateContact(long requestId, @NonNull Group contact) {

            // Checked at once against the filter in force when the event arrives; added contacts
            // that do not match are not reported.
            if (matches(contact)) {
                runOnUi(() -> {
                    final Observer observer = ContactService.this.observer;
                    if (observer != null) {
                        observer.onContactAdded(contact, null);
                    }
                });
            }
        }

        @Override
        public void onContactUpdated(long requestId, @NonNull Group contact) {

            runOnUi(() -> {
                final Observer observer = ContactService.this.observer;
                // Here the filter is read when the runnable runs, not when the event arrives.
                if (observer != null && matches(contact)) {
                    observer.onContactUpdated(contact, null);
                }
            });
        }

        @Override
        public void onContactDeleted(long requestId, @NonNull UUID contactId) {

            runOnUi(() -> {
                final Observer observer = ContactService.this.observer;
                if (observer != null) {
                    // Every deletion is passed on for lists, whether or not it is the loaded
                    // contact.
                    observer.onContactRemoved(contactId);
                }
            });

            // Read once into a local so that the check and the posted callback use the same
            // contact.
            final Group contact = ContactService.this.contact;
            if (contact == null || !contact.getId().equals(contactId)) {
                return;
            }

            runOnUi(() -> {
                final Observer observer = ContactService.this.observer;
                if (observer != null) {
                    // Only the contact loaded by getContact gets this callback, without an avatar.
                    observer.onContactDeleted(contact, null);
                }
            });
        }
    }
}
