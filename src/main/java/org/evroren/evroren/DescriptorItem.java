/*
 * Keeps a notification as named attributes for the repository and rebuilds it from them. The
 * constructor reads a stored attribute list, getAttributes writes the same names back, initialize
 * fills a new item, and setAnnotation records the peer that getUser later rebuilds as a
 * TwincodeOutbound. The Contact subject is never written out, so after a load it stays null until
 * setSubject is called, even though subjectId is restored.
 */
package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;

import app.model.Contact;
import twincode.TwincodeOutbound;

/**
 * A notification kept in the repository: the contact or group it is about, its type, the
 * descriptor it tells of, who annotated it and whether it was read.
 */
public class DescriptorItem implements ServiceContext {

    /**
     * Pairs the schema's UUID with the (id, attributes) constructor, so the repository can rebuild
     * stored items through it.
     */
    public static final RepositoryService.Schema<DescriptorItem> SCHEMA = RepositoryService.Schema.of(UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a10"), DescriptorItem::new);

    @NonNull
    private final UUID id;
    @Nullable
    private UUID subjectId;
    @Nullable
    private DescriptorTypes.DescriptorType type;
    private long timestamp;
    @Nullable
    private DescriptorService.DescriptorRef descriptorRef;
    private int priority;
    private int annotation;
    @Nullable
    private UUID userTwincodeId;
    @Nullable
    private String userName;
    @Nullable
    private UUID userAvatarId;
    private boolean acknowledged;
    /**
     * The subject itself, set once it is loaded (not stored: the repository keeps it).
     */
    @Nullable
    private Contact subject;

    /**
     * Attributes that are missing keep Java defaults (null, 0, false), and unknown names are
     * ignored. A value of another type fails its cast, and an unknown type name makes valueOf
     * throw.
     */
    DescriptorItem(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "subjectId":
                    subjectId = (UUID) attribute.value;
                    break;
                case "type":
                    type = DescriptorTypes.DescriptorType.valueOf((String) attribute.value);
                    break;
                case "timestamp":
                    timestamp = (Long) attribute.value;
                    break;
                case "descriptorId":
                    // The "descriptorId" attribute holds the ref's toString form, twincode then
                    // colon then sequence (for example ending in ":42"). The parsed ref has id 0,
                    // and a value that does not parse leaves it null.
                    descriptorRef = DescriptorService.DescriptorRef.fromString((String) attribute.value);
                    break;
                case "priority":
                    priority = (Integer) attribute.value;
                    break;
                case "annotation":
                    annotation = (Integer) attribute.value;
                    break;
                case "userTwincodeId":
                    userTwincodeId = (UUID) attribute.value;
                    break;
                case "userName":
                    userName = (String) attribute.value;
                    break;
                case "userAvatarId":
                    userAvatarId = (UUID) attribute.value;
                    break;
                case "acknowledged":
                    acknowledged = (Boolean) attribute.value;
                    break;
            }
        }
    }

    /**
     * Fills a new notification, dated now, about the subject; descriptorRef names the message or
     * invitation it tells of.
     */
    public void initialize(@NonNull Contact subject, @NonNull DescriptorTypes.DescriptorType type, @Nullable DescriptorService.DescriptorRef descriptorRef) {

        this.subject = subject;
        this.subjectId = subject.getId();
        this.type = type;
        this.descriptorRef = descriptorRef;
        // Wall-clock milliseconds. Priority, annotation, user and acknowledged keep their current
        // values.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The peer whose annotation (value) the notification tells of.
     */
    public void setAnnotation(@NonNull TwincodeOutbound user, int value) {

        userTwincodeId = user.getId();
        userName = user.getName();
        // Only the avatar's UUID is kept, or null when the twincode has none.
        userAvatarId = user.getAvatarId() == null ? null : user.getAvatarId().getId();
        annotation = value;
    }

    public void setSubject(@Nullable Contact subject) {

        this.subject = subject;
    }

    public void setAcknowledged(boolean acknowledged) {

        this.acknowledged = acknowledged;
    }

    @NonNull
    @Override
    public UUID getId() {

        return id;
    }

    @NonNull
    @Override
    public List<AttributeNameValue> getAttributes() {

        // Nullable fields are written only when set, and the primitive fields always are. This way
        // the constructor restores the same state, with absent names falling back to null.
        List<AttributeNameValue> attributes = new ArrayList<>();
        if (subjectId != null) {
            attributes.add(new AttributeNameValue("subjectId", subjectId));
        }
        if (type != null) {
            // The type is stored by its enum name, not its ordinal, so reordering DescriptorType
            // does not change what stored rows mean. Renaming a constant would make valueOf fail
            // on older rows.
            attributes.add(new AttributeNameValue("type", type.name()));
        }
        attributes.add(new AttributeNameValue("timestamp", timestamp));
        if (descriptorRef != null) {
            attributes.add(new AttributeNameValue("descriptorId", descriptorRef.toString()));
        }
        attributes.add(new AttributeNameValue("priority", priority));
        attributes.add(new AttributeNameValue("annotation", annotation));
        if (userTwincodeId != null) {
            attributes.add(new AttributeNameValue("userTwincodeId", userTwincodeId));
        }
        if (userName != null) {
            attributes.add(new AttributeNameValue("userName", userName));
        }
        if (userAvatarId != null) {
            attributes.add(new AttributeNameValue("userAvatarId", userAvatarId));
        }
        attributes.add(new AttributeNameValue("acknowledged", acknowledged));
        return attributes;
    }

    @Nullable
    @Override
    public UUID getSubjectId() {

        return subjectId;
    }

    /**
     * The value of the annotation the notification tells of.
     */
    @Override
    public int getAnnotation() {

        return annotation;
    }

    @Override
    public long getTimestamp() {

        return timestamp;
    }

    @Nullable
    @Override
    public DescriptorService.DescriptorRef getDescriptorRef() {

        return descriptorRef;
    }

    @Nullable
    @Override
    public DescriptorTypes.DescriptorType getType() {

        return type;
    }

    @Override
    public int getPriority() {

        return priority;
    }

    @Nullable
    @Override
    public Contact getSubject() {

        return subject;
    }

    @Nullable
    @Override
    public TwincodeOutbound getUser() {

        // Without a stored twincode id, setAnnotation never ran for this item, so there is no
        // user.
        if (userTwincodeId == null) {
            return null;
        }
        List<AttributeNameValue> attributes = new ArrayList<>();
        if (userName != null) {
            attributes.add(new AttributeNameValue(TwincodeOutbound.NAME, userName));
        }
        if (userAvatarId != null) {
            attributes.add(new AttributeNameValue(TwincodeOutbound.AVATAR_ID, userAvatarId));
        }
        // A new TwincodeOutbound is built on every call from the stored id, name and avatar id
        // alone. Its other attributes are not available here.
        return new TwincodeOutbound(userTwincodeId, attributes, false);
    }

    /**
     * Whether the notification was read.
     */
    @Override
    public boolean isAcknowledged() {

        return acknowledged;
    }
}
