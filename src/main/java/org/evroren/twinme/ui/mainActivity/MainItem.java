/*
 * Row model for the main list that pairs a twincode id with a DescriptorSource and an optional
 * last Descriptor. Title, avatar, contact, progress and read state always come from the source.
 * The display label, timestamp text and deletability come from the descriptor when one is set,
 * with the source or an empty string as fallback. setDescriptor is the only place that updates the
 * text field, so the descriptor and its formatted time change together.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.evroren.conversation.CallDescriptor;
import org.evroren.evroren.conversation.Descriptor;
import org.evroren.evroren.conversation.ObjectDescriptor;

import app.model.Contact;

import org.evroren.device.android.twinme.R;

import items.DescriptorSource;

import app.util2.ClipboardUtils;

public class MainItem {

    /**
     * Shared by all instances: each construction takes the current value and then increments it,
     * so the first item gets id 0 and the second gets id 1.
     */
    private static int instanceCount = 0;

    private final long uniqueId;
    private final UUID twincodeId;
    private String text;
    private Descriptor descriptor;
    private DescriptorSource source;

    MainItem(UUID twincodeId, DescriptorSource source) {

        this.uniqueId = instanceCount++;
        this.twincodeId = twincodeId;
        this.source = source;
        // Starts empty until setDescriptor stores a formatted timestamp.
        this.text = "";
    }

    public Bitmap getAvatar() {

        return this.source.getAvatar();
    }

    public Contact getImage() {

        return this.source.getContact();
    }

    public UUID getTwincodeId() {

        return this.twincodeId;
    }

    long getUniqueId() {

        return this.uniqueId;
    }

    public Descriptor getDescriptor() {

        return this.descriptor;
    }

    public String getDisplayText(@NonNull Context context) {

        final Descriptor messageDescriptor = this.descriptor;
        if (messageDescriptor != null) {
            // Object descriptors show their own content, while other listed types map to a fixed
            // string resource. Any type not listed, or a null descriptor, falls through to the
            // empty string at the end.
            switch (messageDescriptor.getType()) {

                case OBJECT_DESCRIPTOR:
                    ObjectDescriptor objectDescriptor = (ObjectDescriptor) descriptor;
                    return objectDescriptor.getContent();

                case IMAGE_DESCRIPTOR:
                    return context.getResources().getString(R.string.application_image);

                case AUDIO_DESCRIPTOR:
                    return context.getResources().getString(R.string.application_audio);

                case VIDEO_DESCRIPTOR:
                    return context.getResources().getString(R.string.application_video);

                case NAMED_FILE_DESCRIPTOR:
                    return context.getResources().getString(R.string.application_file);

                case INVITATION_DESCRIPTOR:
                    return context.getResources().getString(R.string.application_invitation);

                case TWINCODE_DESCRIPTOR:
                    return context.getResources().getString(R.string.application_twincode);

                case CLEAR_DESCRIPTOR:
                    return context.getResources().getString(R.string.application_clear);

                case CALL_DESCRIPTOR:
                    CallDescriptor callDescriptor = (CallDescriptor) descriptor;
                    // An incoming call that was not accepted and has a terminate reason is checked
                    // first, so it gets the incoming video call string instead of the general
                    // incoming one.
                    if (!callDescriptor.isAccepted() && callDescriptor.isIncoming() && callDescriptor.getTerminateReason() != null) {
                        return context.getResources().getString(R.string.application_incoming_video_call);
                    }

                    if (callDescriptor.isIncoming()) {
                        return context.getResources().getString(R.string.application_incoming_call);
                    }

                    return context.getResources().getString(R.string.application_outgoing_call);
            }
        }

        return "";
    }

    long getTimestamp() {

        // Uses the descriptor's creation time when there is one; otherwise it uses the source's
        // own timestamp.
        if (this.descriptor != null) {
            return this.descriptor.getCreatedTimestamp();
        }

        return this.source.getTimestamp();
    }

    public String getText() { return this.text;

    }

    public String getTitle() { return this.source.getName();

    }

    public DescriptorSource getSource() {

        return this.source;
    }

    double getProgress() {

        return this.source.getProgress();
    }

    boolean isRead() {

        return this.source.isRead();
    }

    boolean isDeletable() {

        // True only when a descriptor exists, it has no read timestamp (0), and its sender is not
        // the contact. The null check must come first because isSenderOwner dereferences the
        // descriptor.
        return (this.descriptor != null) && (this.descriptor.getReadTimestamp() == 0) && !isSenderOwner();
    }

    public boolean isSenderOwner() {

        // Compares the descriptor's outbound twincode with the contact's, so a descriptor must be
        // set before this is called.
        return this.descriptor.getTwincodeOutboundId().equals(this.source.getContact().getTwincodeOutboundId());
    }

    void clearSource() {

        // Clears the last descriptor held by the source; this item's own descriptor field keeps
        // its value.
        this.source.setLastDescriptor(null);
    }

    void setDescriptor(@NonNull Context context, Descriptor descriptor) {

        this.descriptor = descriptor;
        if (descriptor != null) {
            // The creation time is formatted once here, and MainViewHolder shows the result in its
            // message view through getText.
            this.text = ClipboardUtils.formatTimestamp(context, descriptor.getCreatedTimestamp());
        } else {
            this.text = "";
        }
    }

    void setSource(DescriptorSource source)  {

        this.source = source;
    }
}
