/*
 * Differs from PeerAudioItem only by returning false from isPeer and passing AUDIO, so BaseItem
 * treats it as sent by me and getReadState reports delivery from the descriptor's read and
 * received times.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.DescriptorService.AudioDescriptor;
import org.evroren.evroren.DescriptorService.Descriptor;

/**
 * Voice message sent from this device.
 */
public class AudioDescriptorItem extends PeerAudioItem {

    //
    // Constructors
    //

    public AudioDescriptorItem(@NonNull AudioDescriptor audioDescriptor, @Nullable Descriptor replyTo) {

        super(ConversationFileType.AUDIO, audioDescriptor, replyTo);
    }

    //
    // Override Methods
    //

    @Override
    public boolean isPeer() {

        return false;
    }
}
