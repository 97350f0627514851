/*
 * Item for a voice message from the peer that keeps its audio descriptor for the file path and the
 * sender's twincode; the timestamp is the creation time, and copying follows the descriptor's
 * flag.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.DescriptorService.AudioDescriptor;
import org.evroren.evroren.DescriptorService.Descriptor;

/**
 * Voice message received from a peer.
 */
public class PeerAudioItem extends BaseItem {

    @NonNull
    private final AudioDescriptor audioDescriptor;

    //
    // Constructors
    //

    public PeerAudioItem(@NonNull AudioDescriptor audioDescriptor, @Nullable Descriptor replyTo) {

        this(ConversationFileType.PEER_AUDIO, audioDescriptor, replyTo);
    }

    /**
     * Takes the conversation type from the caller; the public constructor passes PEER_AUDIO.
     */
    PeerAudioItem(@NonNull ConversationFileType type, @NonNull AudioDescriptor audioDescriptor, @Nullable Descriptor replyTo) {

        super(type, audioDescriptor, replyTo);

        this.audioDescriptor = audioDescriptor;
        setCopyAllowed(audioDescriptor.isCopyAllowed());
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

    @Override
    public String getFilePath() {

        return audioDescriptor.getPath();
    }

    @Override
    public UUID getPeerTwincodeId() {

        // isPeer returns true here, so this returns the descriptor's outbound twincode id unless a
        // subclass overrides isPeer.
        return isPeer() ? audioDescriptor.getTwincodeOutboundId() : null;
    }
}
