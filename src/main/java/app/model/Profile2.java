/*
 * Records one account migration as repository attributes: the factory and twincode ids on this
 * device, the peer's twincode id once paired, and a migrating flag. setTwincodeFactory fills this
 * side's two ids, setPeerTwincodeOutbound pairs the migration, and setMigrating marks that one
 * runs. Only ids are kept, so the TwincodeOutbound getters build a fresh object from an id on each
 * call. isPaired depends only on the peer id and isActive only on the flag.
 */
package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

/**
 * An account migration: the twincode this device shows (as a QR code) or scanned to pair with
 * the other device, the other device's twincode once paired, and whether a migration runs on it.
 */
public class Profile2 implements RepositoryService.RepositoryObject {

    /**
     * The same id that SCHEMA registers, also available on its own.
     */
    public static final UUID TYPE = UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a09");
    public static final RepositoryService.Schema<Profile2> SCHEMA = RepositoryService.Schema.of(TYPE, Profile2::new);

    @NonNull
    private final UUID id;
    @Nullable
    private UUID twincodeFactoryId;
    @Nullable
    private UUID twincodeOutboundId;
    @Nullable
    private UUID peerTwincodeOutboundId;
    private boolean migrating;

    /**
     * A missing migrating attribute leaves the flag false, missing ids stay null, and unknown
     * names are skipped.
     */
    Profile2(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "twincodeFactoryId":
                    twincodeFactoryId = (UUID) attribute.value;
                    break;
                case "twincodeOutboundId":
                    twincodeOutboundId = (UUID) attribute.value;
                    break;
                case "peerTwincodeOutboundId":
                    peerTwincodeOutboundId = (UUID) attribute.value;
                    break;
                case "migrating":
                    // The stored value is unboxed from Boolean, so it must have been written as a
                    // boolean, as getAttributes writes it.
                    migrating = (Boolean) attribute.value;
                    break;
            }
        }
    }

    @NonNull
    @Override
    public UUID getId() {

        return id;
    }

    @NonNull
    @Override
    public List<AttributeNameValue> getAttributes() {

        List<AttributeNameValue> attributes = new ArrayList<>();
        if (twincodeFactoryId != null) {
            attributes.add(new AttributeNameValue("twincodeFactoryId", twincodeFactoryId));
        }
        if (twincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("twincodeOutboundId", twincodeOutboundId));
        }
        if (peerTwincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("peerTwincodeOutboundId", peerTwincodeOutboundId));
        }
        // Unlike the ids, the flag is written even when it is false, so every stored record
        // carries it.
        attributes.add(new AttributeNameValue("migrating", migrating));
        return attributes;
    }

    /**
     * The factory made for the migration, with its twincode.
     */
    public void setTwincodeFactory(@NonNull TwincodeFactory accountInfo) {

        // Both ids come from the same factory: the factory's own id first, then its twincode's id
        // through setTwincodeOutbound.
        twincodeFactoryId = accountInfo.getId();
        setTwincodeOutbound(accountInfo.getTwincodeOutbound());
    }

    @Nullable
    public UUID getTwincodeFactoryId() {

        return twincodeFactoryId;
    }

    @Nullable
    public UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    /**
     * My twincode, as the peer knows me (by its id: what an invocation needs).
     */
    @Nullable
    public TwincodeOutbound getTwincodeOutbound() {

        // Builds a new TwincodeOutbound on each call from the stored id alone, with an empty list
        // and false. It returns null while no id is stored.
        return twincodeOutboundId == null ? null : new TwincodeOutbound(twincodeOutboundId, new ArrayList<>(), false);
    }

    public void setTwincodeOutbound(@NonNull TwincodeOutbound twincodeOutbound) {

        this.twincodeOutboundId = twincodeOutbound.getId();
    }

    @Nullable
    public UUID getPeerTwincodeOutboundId() {

        return peerTwincodeOutboundId;
    }

    @Nullable
    public TwincodeOutbound getPeerTwincodeOutbound() {

        // Same construction as getTwincodeOutbound, applied to the peer's id.
        return peerTwincodeOutboundId == null ? null : new TwincodeOutbound(peerTwincodeOutboundId, new ArrayList<>(), false);
    }

    /**
     * The peer's twincode: the migration is paired.
     */
    public void setPeerTwincodeOutbound(@NonNull TwincodeOutbound peerTwincodeOutbound) {

        this.peerTwincodeOutboundId = peerTwincodeOutbound.getId();
    }

    public boolean isPaired() {

        // Pairing has no flag of its own: storing the peer twincode id is what makes this true,
        // and it does not depend on isActive.
        return peerTwincodeOutboundId != null;
    }

    /**
     * A migration runs on it.
     */
    public boolean isActive() {

        return migrating;
    }

    public void setMigrating(boolean migrating) {

        this.migrating = migrating;
    }
}
