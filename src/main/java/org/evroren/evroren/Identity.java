/*
 * Defines a repository object for an identity: its name, description, avatar, outbound twincode,
 * schema type and modification date, a link to another Identity through getSelf() and setSelf(),
 * public and deleted flags, and a listing of children. The nested ConnectionListener turns one
 * connection status callback into four abstract handlers, so subclasses implement those handlers
 * instead of the switch.
 */
package org.evroren.evroren;

import androidx.annotation.NonNull;

import java.util.List;

import core.ConnectionStatus;
import p8.Image2;
import twincode.TwincodeOutbound;

public interface Identity extends RepositoryService.RepositoryObject {

    /**
     * Hears the link's connection status, one callback for each status.
     */
    abstract class ConnectionListener extends ProxyOwner.ServiceObserver {

        @Override
        public void onConnectionStatusChange(@NonNull ConnectionStatus status) {

            // Any status other than CONNECTED, CONNECTING or NO_INTERNET goes to onDisconnected().
            switch (status) {
                case CONNECTED:
                    onConnected();
                    break;
                case CONNECTING:
                    onConnecting();
                    break;
                case NO_INTERNET:
                    onNoInternet();
                    break;
                default:
                    onDisconnected();
                    break;
            }
        }

        public abstract void onConnected();

        public abstract void onConnecting();

        public abstract void onNoInternet();

        public abstract void onDisconnected();
    }

    void setAvatar(Image2 contact);

    void setSelf(Identity self);

    void setTwincodeOutbound(TwincodeOutbound contact);

    Image2 getAvatar();

    String getDescription();

    long getModificationDate();

    String getName();

    Identity getSelf();

    TwincodeOutbound getTwincodeOutbound();

    RepositoryService.Schema<?> getType();

    void setType(RepositoryService.Schema<?> type);

    boolean isPublic();

    boolean isDeleted();

    List listChildren(boolean identityFlag);
}
