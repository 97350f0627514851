/*
 * Models an outgoing call entry in a conversation list. The item wraps a call descriptor, reports
 * itself as the local side (isPeer is false) and never allows copying. getCallStatusText turns the
 * descriptor's terminate reason into a localized status line, putting the given title into most of
 * the templates. getSubtitle always gives the outgoing-call label, and the timestamp is the base
 * item's creation timestamp.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import app.resources.ResourceIds2;
import org.evroren.device.android.twinme.R;

import org.evroren.evroren.DescriptorService.CallDescriptor;

public class CallItem extends BaseItem {

    @NonNull
    private final CallDescriptor callDescriptor;

    //
    // Constructors
    //

    public CallItem(@NonNull CallDescriptor callDescriptor) {

        // The item is built without a reply-to descriptor, so a call entry carries no quoted
        // message.
        super(ConversationFileType.CALL, callDescriptor, null);

        this.callDescriptor = callDescriptor;
        // Copying is disabled here whatever the descriptor holds.
        setCopyAllowed(false);
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() { return getCreatedTimestamp(); }

    @Override
    public boolean isPeer() {

        return false;
    }

    @NonNull
    CallDescriptor getCallDescriptor() {

        return callDescriptor;
    }

    @NonNull
    String getCallStatusText(@NonNull Context context, @NonNull String title) {

        // A null terminate reason, or one the switch does not list, falls through to the empty
        // string at the end, so callers get "" rather than null. For example, TIMEOUT with title
        // "Team" gives the timeout template formatted with "Team".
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
                // NOT_AUTHORIZED is the one reason whose text takes no title argument.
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

        return context.getString(R.string.application_outgoing_call);
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CallItem:\n");
        appendTo(stringBuilder);
        stringBuilder.append(" callDescriptor=");
        stringBuilder.append(callDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
