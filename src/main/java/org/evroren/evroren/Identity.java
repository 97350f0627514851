package org.evroren.evroren;

import java.util.List;

import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * A core service describing an identity.
 */
public interface Identity extends RepositoryService.RepositoryObject {
    void setAvatar(Image2 contact);

    void setSelf(Identity self);

    void setTwincodeOutbound(TwincodeOutbound contact);

    Image2 getAvatar();

    String getDescription();

    long getModificationDate();

    String getName();

    Identity getSelf();

    TwincodeOutbound getTwincodeOutbound();

    RepositoryService.Schema<?> getType();

    void setType(RepositoryService.Schema<?> type);

    boolean isPublic();

    boolean isDeleted();

    /**
     * Returns a raw List, so callers must cast its elements.
     */
    List listChildren(boolean identityFlag);
}
