/*
 * Declares a factory that creates identities and relations from schema types, twincode ids, a
 * notification date and attributes, and updates existing identities. It also reports a count, a
 * capacity, an id, a root factory and an enabled flag.
 */
package org.evroren.evroren;

import java.util.List;
import java.util.UUID;

public interface IdentityFactory {
    Identity createIdentity(RepositoryService.Schema<?> identityType, UUID twincodeInbound, long notificationDate, String name, String description, List attributes, long flags);

    Identity createRelation(RepositoryService.Schema<?> type, RepositoryService.Schema<?> identityType, UUID twincodeInbound, UUID twincodeOutbound, long notificationDate, List attributes);

    int getCount();

    int getCapacity();

    UUID getId();

    IdentityFactory getRoot();

    boolean isEnabled();

    void updateIdentity(Identity identity, String name, String description, List attributes, long flags);
}
