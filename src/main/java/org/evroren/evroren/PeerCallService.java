/*
 * Declares the peer call service contract. Its configuration ties the peer call service id to a
 * fixed version marked serializable. Listeners receive accept, decline, group invite, member
 * change, termination, transfer progress and status events. The service's own on* methods take
 * session start, reset, message, group update and attribute update notifications, keyed by request
 * and contact ids. Group membership travels as GroupMember records, whose change field tells how
 * each member is to be handled.
 */
package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface PeerCallService extends BaseService {

    enum MemberChange {
        NEW_MEMBER,
        NEW_MEMBER_NEED_SESSION,
        DEL_MEMBER
    }

    class GroupMember {
        public String memberName;
        public UUID memberId;
        public PeerCallService.MemberChange change;

        /**
         * With only a name, memberId stays null and the member is marked NEW_MEMBER_NEED_SESSION,
         * so readers must check memberId before they use it.
         */
        public GroupMember(@NonNull String memberName) {
            this.memberName = memberName;
            this.memberId = null;
            this.change = MemberChange.NEW_MEMBER_NEED_SESSION;
        }

        /**
         * When the member's id is already known, the member is marked NEW_MEMBER instead.
         */
        public GroupMember(@NonNull String memberName, @NonNull UUID memberId) {
            this.memberName = memberName;
            this.memberId = memberId;
            this.change = MemberChange.NEW_MEMBER;
        }
    }

    class PeerCallServiceConfiguration extends BaseServiceConfiguration {

        @NonNull
        public static final String VERSION = "1.4.2";
        public static final boolean SERIALIZABLE = true;

        public PeerCallServiceConfiguration() {

            super(ServiceId.PEER_CALL_SERVICE_ID, VERSION, SERIALIZABLE);
        }
    }

    interface PeerCallServiceListener extends BaseServiceListener {

        void onAccept(long requestId, @NonNull UUID contactId);

        void onGroupInvite(long requestId, @NonNull UUID contactId, @NonNull String subject, @NonNull List<GroupMember> memebers);

        void onMemberChange(@NonNull UUID contactId, @NonNull String name, @NonNull UUID invitedContactId, @NonNull MemberChange change);

        void onDecline(long requestId, @NonNull UUID contactId);

        void onTerminate();

        void onTransferProgress(@NonNull UUID contactId, @NonNull UUID twincodeOutboundId, @NonNull UUID transferId, int progress);

        void onStatus(long requestId, @NonNull UUID twincodeOutboundId, @NonNull String status, int progress);
    }

    void onSessionStart(long requestId, @NonNull UUID contactId, @NonNull UUID twincodeOutboundId, @NonNull UUID twincodeInboundId);

    void onReset();

    void onMessageReceived(long requestId, @NonNull UUID contactId, @NonNull String message);

    /**
     * The member list may be null here, unlike in onGroupInvite, where it is required.
     */
    void onGroupUpdate(long requestId, @NonNull UUID contactId, @NonNull UUID invitedContactId, @Nullable List<GroupMember> memebers);

    void onAttributesUpdate(long requestId, @NonNull UUID contactId, @NonNull Map attributes);
}
