package org.evroren.evroren;

/**
 * The kinds of the app's notifications.
 */
public final class DescriptorTypes {

    /**
     * What a notification tells of. The notifications list dispatches on the ordinal: the
     * contact events first, then the conversation events, then the invitations.
     */
    public enum DescriptorType {
        NEW_CONTACT,
        UPDATED_CONTACT,
        UPDATED_AVATAR_CONTACT,
        DELETED_CONTACT,
        MISSED_AUDIO_CALL,
        MISSED_VIDEO_CALL,
        RESET_CONVERSATION,
        NEW_TEXT_MESSAGE,
        NEW_IMAGE_MESSAGE,
        NEW_AUDIO_MESSAGE,
        NEW_VIDEO_MESSAGE,
        NEW_FILE_MESSAGE,
        DELETED_GROUP,
        NEW_GROUP_INVITATION,
        NEW_GROUP_JOINED,
        NEW_CONTACT_INVITATION,
        UPDATED_ANNOTATION
    }

    private DescriptorTypes() {
    }
}
