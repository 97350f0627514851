/*
 * Holds a conversation's chat, call, notification and invite modes plus an optional UUID and
 * label, and converts it to and from a binary stream. The nested serializer writes four mode
 * codes, then a presence flag and value for the UUID and for the label, then a trailing zero. The
 * deserializer reads the same sequence in the same order, so the two methods must change together.
 * The modes can be changed through setters, while the UUID and label are fixed once the object is
 * built.
 */
package app.model;

import java.util.UUID;

import androidx.annotation.NonNull;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

public class ConversationConfig {

    public enum ChatMode {
        CHAT_PUBLIC,
        CHAT_FEEDBACK,
        CHAT_CHANNEL
    }

    public enum CallMode {
        CALL_DISABLED,
        CALL_AUDIO,
        CALL_VIDEO
    }

    public enum NotifyMode {
        QUIET,
        INFORM,
        NOISY
    }

    public enum InviteMode {
        INVITE_PUBLIC,
        INVITE_ADMIN
    }

    /**
     * Has no setter and may be null; serialize then writes only a zero presence flag for it.
     */
    private final UUID uuid;
    /**
     * Has no setter, so changing it means building a new instance; null is allowed and is
     * serialized as an absent flag.
     */
    private String label;
    private CallMode callMode;
    private ChatMode chatMode;
    private NotifyMode notifyMode;
    private InviteMode inviteMode;

    public ConversationConfig(String label, @NonNull ChatMode chatMode, @NonNull CallMode callMode,
                              @NonNull NotifyMode notifyMode, @NonNull InviteMode inviteMode, UUID uuid) {

        this.label = label;
        this.callMode = callMode;
        this.chatMode = chatMode;
        this.notifyMode = notifyMode;
        this.uuid = uuid;
        this.inviteMode = inviteMode;
    }

    @NonNull
    public CallMode getCallMode() {
        return this.callMode;
    }

    @NonNull
    public ChatMode getChatMode() {
        return this.chatMode;
    }

    @NonNull
    public InviteMode getInviteMode() {
        return this.inviteMode;
    }

    /**
     * May return null when the config was built or read without a UUID.
     */
    public UUID getUuid() {
        return this.uuid;
    }

    @NonNull
    public NotifyMode getNotifyMode() {
        return this.notifyMode;
    }

    public String getLabel() {
        return label;
    }

    public void setCallMode(@NonNull CallMode callMode) {
        this.callMode = callMode;
    }

    public void setChatMode(@NonNull ChatMode chatMode) {
        this.chatMode = chatMode;
    }

    public void setInviteMode(@NonNull InviteMode inviteMode) {
        this.inviteMode = inviteMode;
    }

    public void setNotifyMode(@NonNull NotifyMode notifyMode) {
        this.notifyMode = notifyMode;
    }

    /**
     * Holds only static methods and, being abstract, cannot be instantiated directly.
     */
    public static abstract class ConfigSerializer {

        @NonNull
        public static ConversationConfig deserialize(@NonNull StreamSource source) {

            ChatMode chatMode;
            int existChat = source.readEnum();
            // Code 1 maps to CHAT_CHANNEL and 2 to CHAT_FEEDBACK, the reverse of the declaration
            // order. Any other value falls back to CHAT_PUBLIC rather than failing, so a stray 7
            // yields CHAT_PUBLIC.
            switch (existChat) {
                case 1:
                    chatMode = ChatMode.CHAT_CHANNEL;
                    break;
                case 2:
                    chatMode = ChatMode.CHAT_FEEDBACK;
                    break;
                case 0:
                default:
                    chatMode = ChatMode.CHAT_PUBLIC;
            }

            CallMode callMode;
            int existCall = source.readEnum();
            // Codes follow declaration order here, and any unknown value quietly becomes
            // CALL_DISABLED.
            switch (existCall) {
                case 1:
                    callMode = CallMode.CALL_AUDIO;
                    break;
                case 2:
                    callMode = CallMode.CALL_VIDEO;
                    break;
                case 0:
                default:
                    callMode = CallMode.CALL_DISABLED;
            }

            NotifyMode notifyMode;
            int existNotifyMode = source.readEnum();
            switch (existNotifyMode) {
                case 1:
                    notifyMode = NotifyMode.INFORM;
                    break;
                case 2:
                    notifyMode = NotifyMode.NOISY;
                    break;
                case 0:
                default:
                    notifyMode = NotifyMode.QUIET;
            }

            InviteMode inviteMode;
            int existInviteMode = source.readEnum();
            // Only 1 selects INVITE_ADMIN, so a value such as 2 reads as INVITE_PUBLIC.
            switch (existInviteMode) {
                case 1:
                    inviteMode = InviteMode.INVITE_ADMIN;
                    break;
                case 0:
                default:
                    inviteMode = InviteMode.INVITE_PUBLIC;
            }

            UUID uuid = null;
            int existUuid = source.readEnum();
            // Any nonzero flag, not just 1, means a UUID follows. With flag 0 no UUID is read, and
            // reading one anyway would misalign every later field.
            if (existUuid != 0) {
                uuid = source.readUUID();
            }

            String label = null;
            int existLabel = source.readEnum();
            // Same presence rule as the UUID: a flag of 0 leaves label null and consumes nothing
            // further.
            if (existLabel != 0) {
                label = source.readString();
            }

            // Trailing field, read and ignored
            source.readEnum();

            return new ConversationConfig(label, chatMode, callMode, notifyMode, inviteMode, uuid);

        }

        public static void serialize(@NonNull BinaryWriter writer, @NonNull ConversationConfig conversationConfig) {

            // Codes must mirror deserialize: CHAT_FEEDBACK writes 2 and CHAT_CHANNEL writes 1, so
            // a feedback chat round-trips as 2 back to CHAT_FEEDBACK.
            switch (conversationConfig.getChatMode()) {
                case CHAT_PUBLIC:
                    writer.writeInt(0);
                    break;
                case CHAT_FEEDBACK:
                    writer.writeInt(2);
                    break;
                case CHAT_CHANNEL:
                    writer.writeInt(1);
                    break;
            }

            // The explicit mapping keeps the written codes tied to these cases rather than to enum
            // ordinals, so reordering the enum does not change the stream.
            switch (conversationConfig.getCallMode()) {
                case CALL_DISABLED:
                    writer.writeInt(0);
                    break;
                case CALL_AUDIO:
                    writer.writeInt(1);
                    break;
                case CALL_VIDEO:
                    writer.writeInt(2);
                    break;
            }

            switch (conversationConfig.getNotifyMode()) {
                case QUIET:
                    writer.writeInt(0);
                    break;
                case INFORM:
                    writer.writeInt(1);
                    break;
                case NOISY:
                    writer.writeInt(2);
                    break;
            }

            // INVITE_ADMIN writes 1, the only code the reader treats as admin.
            switch (conversationConfig.getInviteMode()) {
                case INVITE_PUBLIC:
                    writer.writeInt(0);
                    break;
                case INVITE_ADMIN:
                    writer.writeInt(1);
                    break;
            }

            // A null UUID writes flag 0 with no value; otherwise flag 1 precedes the UUID,
            // matching the reader's nonzero check.
            if (conversationConfig.getUuid() == null) {
                writer.writeInt(0);
            } else {
                writer.writeInt(1);
                writer.writeUUID(conversationConfig.getUuid());
            }

            // Same flag-then-value layout as the UUID, and it must stay after the UUID to keep
            // field order aligned with deserialize.
            if (conversationConfig.getLabel() == null) {
                writer.writeInt(0);
            } else {
                writer.writeInt(1);
                writer.writeString(conversationConfig.getLabel());
            }

            // Trailing field, always written as zero
            writer.writeInt(0);
        }

    }
}
