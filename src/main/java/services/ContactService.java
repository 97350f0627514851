package services;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;

import app.contacts.ImageLoader;
import app.model.CallCapabilities;
import app.model.Group;
import core.AvatarLoader;
import twincode.TwincodeOutbound;

/**
 * Loads one contact and publishes the capabilities I give it: they are the "capabilities"
 * attribute of my twincode in the relation, which the peer reads.
 */
public class ContactService extends ImageLoader {

    // Operation ids.
    private static final int GET_CONTACT = 1;
    private static final int UPDATE_CAPABILITIES = 2;

    public interface Observer extends ImageLoader.Listener {

        void onContactDeleted(@NonNull Group contact, @Nullable Bitmap avatar);

        /**
         * There is no contact to show.
         */
        void onClose();

        void onTwincodeUpdated(@NonNull UUID twincodeId);
    }

    @Nullable
    private Observer observer;
    @Nullable
    private Group contact;

    public ContactService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer) {
        super("ContactService", activity, avatarLoader, observer);

        this.observer = observer;
        this.loaderObserver = new ContactObserver();

        avatarLoader.addObserver(loaderObserver);
    }

    public void getContact(@NonNull UUID contactId) {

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
        if (twincode == null) {
            onError(UPDATE_CAPABILITIES, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }

        avatarLoader.getTwincodeService().updateTwincode(twincode,
                Collections.singletonList(new AttributeNameValue(CallCapabilities.ATTRIBUTE, capabilities.toString())), null,
                (status, updated) -> {
                    if (status != CopyResult.SUCCESS || updated == null) {
                        onError(UPDATE_CAPABILITIES, status, null);
                        return;
                    }

                    contact.setTwincodeOutbound(updated);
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

    @Override
    public void dispose() {

        this.observer = null;

        super.dispose();
    }

    private class ContactObserver extends ImageObserver {

        @Override
        public void onContactDeleted(long requestId, @NonNull UUID contactId) {

            final Group contact = ContactService.this.contact;
            if (contact == null || !contact.getId().equals(contactId)) {
                return;
            }

            runOnUi(() -> {
                final Observer observer = ContactService.this.observer;
                if (observer != null) {
                    observer.onContactDeleted(contact, null);
                }
            });
        }
    }
}
