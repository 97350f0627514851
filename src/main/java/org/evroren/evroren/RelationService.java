package org.evroren.evroren;

import androidx.annotation.NonNull;

/**
 * The relations of the account with its groups: whether it joined them, and what the group lets
 * it do.
 */
public interface RelationService extends DescriptorService {

    /**
     * What a member may do in a group; a permission is the bit 1 << ordinal of a permission set.
     */
    enum Permission {
        INVITE_MEMBER,
        UPDATE_MEMBER,
        REMOVE_MEMBER,
        SEND_MESSAGE,
        SEND_IMAGE,
        SEND_AUDIO,
        SEND_VIDEO,
        SEND_FILE,
        SEND_TWINCODE,
        RESET_CONVERSATION
    }

    /**
     * Where the account stands in a group, with the permissions it has there.
     */
    class DescriptorState {

        public enum State {
            CREATED,
            JOINED
        }

        @NonNull
        private final State state;
        private final long permissions;

        public DescriptorState(@NonNull State state, long permissions) {

            this.state = state;
            this.permissions = permissions;
        }

        @NonNull
        public State getState() {

            return state;
        }

        public long getPermissions() {

            return permissions;
        }

        public boolean hasPermission(@NonNull Permission permission) {

            return (permissions & (1L << permission.ordinal())) != 0;
        }
    }
}
