/*
 * Models an incoming call entry from a peer. It wraps a call descriptor, keeps the peer's twincode
 * id taken from that descriptor, reports itself as the peer side and never allows copying. Items
 * are grouped by sender through isSameTwincode, which compares this id with the other item's
 * getPeerTwincodeId. getCallStatusText maps the terminate reason to a localized status line, and
 * getSubtitle gives the incoming-call label.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.resources.ResourceIds2;
import org.evroren.device.android.twinme.R;

import org.evroren.evroren.DescriptorService.CallDescriptor;

public class PeerCallItem extends BaseItem {

    @NonNull
    private final CallDescriptor callDescriptor;

    @NonNull
    private final UUID peerTwincodeId;

    //
    // Constructors
    //

    public PeerCallItem(@NonNull CallDescriptor callDescriptor) {

        super(ConversationFileType.PEER_CALL, callDescriptor, null);

        this.callDescriptor = callDescriptor;
        // The id is read once from the descriptor's outbound twincode id; isSameTwincode and
        // getPeerTwincodeId both use this copy.
        this.peerTwincodeId = callDescriptor.getTwincodeOutboundId();
        setCopyAllowed(false);
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() { return getCreatedTimestamp(); }

    @Override
    public boolean isPeer() {

        return true;
    }

    @Override
    public boolean isSameTwincode(BaseItem peerItem) {

        // UUID.equals returns false for a null argument, so an item whose getPeerTwincodeId gives
        // null never matches; the field itself must be non-null, or this line throws.
        return peerTwincodeId.equals(peerItem.getPeerTwincodeId());
    }

    @NonNull
    CallDescriptor getCallDescriptor() {

        return callDescriptor;
    }

    @NonNull
    String getCallStatusText(@NonNull Context context, @NonNull String title) {

        // Returns "" when there is no terminate reason or the reason is not one of the seven
        // listed. For example, GONE with title "Office" formats the gone template with "Office",
        // while NOT_AUTHORIZED ignores the title.
        if (callDescriptor.getTerminateReason() != null) {
            switch (callDescriptor.getTerminateReason()) {
                case BUSY:
                    return String.format(context.getResources().getString(ResourceIds2.call_item_busy), title);
                case GONE:
                    return String.format(context.getResources().getString(ResourceIds2.call_item_gone), title);
                case DECLINE:
                    return String.format(context.getResources().getString(ResourceIds2.call_item_declined), title);
                case REVOKED:
                    return String.format(context.getResources().getString(ResourceIds2.call_item_revoked), title);
                case NOT_AUTHORIZED:
                    return context.getResources().getString(ResourceIds2.call_item_not_authorized);
                case CANCEL:
                    return String.format(context.getResources().getString(ResourceIds2.call_item_canceled), title);
                case TIMEOUT:
                    return String.format(context.getResources().getString(ResourceIds2.call_item_timeout), title);
            }
        }

        return "";
    }

    @Override
    @NonNull
    String getSubtitle(@NonNull Context context) {

        return context.getString(R.string.application_incoming_call);
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PeerCallItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" callDescriptor: ");
        stringBuilder.append(callDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }

    @Override
    public UUID getPeerTwincodeId() {

        return peerTwincodeId;
    }
}
