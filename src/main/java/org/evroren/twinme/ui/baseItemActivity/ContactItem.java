/*
 * Wraps a shared twincode descriptor as a peer row. Its name comes from the descriptor, and
 * getAvatar always returns null. The activity is kept only so that onItemClick can start
 * AcceptInvitationActivity from it with the descriptor's id. Copy permission is taken from the
 * descriptor when the item is built.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.DescriptorService.TwincodeDescriptor;
import org.evroren.twinme.ui.AcceptInvitationActivity;

/**
 * A contact that the peer shared in the conversation (its twincode): a tap opens the invitation to
 * add it.
 */
public class ContactItem extends BaseItem {

    @NonNull
    private final BaseItemActivity activity;
    @NonNull
    private final TwincodeDescriptor twincodeDescriptor;

    //
    // Constructors
    //

    public ContactItem(@NonNull BaseItemActivity activity, @NonNull TwincodeDescriptor twincodeDescriptor) {

        // Both public constructors end here with PEER_TWINCODE, so the row type and the true from
        // isPeer always agree.
        this(ConversationFileType.PEER_TWINCODE, activity, twincodeDescriptor);
    }

    /**
     * The card as the details screen makes it, with the screen's listener.
     */
    public ContactItem(@NonNull BaseItemActivity activity, @NonNull BaseItemActivity.ItemListener listener, @NonNull TwincodeDescriptor twincodeDescriptor) {

        // Delegates to the two-argument form, so this card gets the same PEER_TWINCODE type and
        // the same tap behaviour as one made without a listener.
        this(activity, twincodeDescriptor);
    }

    ContactItem(@NonNull ConversationFileType type, @NonNull BaseItemActivity activity, @NonNull TwincodeDescriptor twincodeDescriptor) {

        super(type, twincodeDescriptor, null);

        this.activity = activity;
        this.twincodeDescriptor = twincodeDescriptor;
        // Whether the card may be copied follows the flag carried on the twincode descriptor, not
        // a local choice.
        setCopyAllowed(twincodeDescriptor.isCopyAllowed());
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() {

        return getCreatedTimestamp();
    }

    @Override
    public boolean isPeer() {

        return true;
    }

    @Nullable
    public String getName() {

        return twincodeDescriptor.getName();
    }

    /**
     * The shared twincode comes without its image.
     */
    @Nullable
    public Bitmap getAvatar() {

        return null;
    }

    public void onItemClick() {

        Intent intent = new Intent(activity, AcceptInvitationActivity.class);
        // The id travels as its string form under this extra key, the same key
        // FileDescriptorViewHolder uses for an image's descriptor id.
        intent.putExtra("org.evroren.device.android.twinme.DescriptorId", getDescriptorId().toString());
        activity.startActivity(intent);
    }

    @Override
    @NonNull
    public String toString() {

        // Writes the class name, then whatever appendTo adds, then the twincode descriptor, each
        // ending in a newline, for logs.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ContactItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" twincodeDescriptor: ");
        stringBuilder.append(twincodeDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
