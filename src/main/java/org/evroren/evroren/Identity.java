package org.evroren.evroren;

import java.util.List;

import core.Contact;
import core.ObjectType;

/**
 * A core service describing an identity.
 */
public interface Identity extends core.CoreService {
    void setAvatar(Contact contact);

    void setSelf(Identity self);

    void setTwincodeOutbound(Contact contact);

    Contact getAvatar();

    String getDescription();

    long getModificationDate();

    String getName();

    Identity getSelf();

    Contact getTwincodeOutbound();

    ObjectType getType();

    void setType(ObjectType type);

    boolean isPublic();

    boolean isDeleted();

    /**
     * Returns a raw List, so callers must cast its elements.
     */
    List listChildren(boolean identityFlag);
}
