/*
 * Keeps an invitation as a repository object by storing ids rather than the objects themselves.
 * The constructor rebuilds an invitation from named attributes, and getAttributes writes the
 * fields back under the same names, so stored objects round-trip. SCHEMA hands the constructor to
 * the repository as its factory. The setters take the space, factory, twincode and descriptor and
 * keep only their ids or references.
 */
package models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.TwincodeService;

import app.model.ContactInfo;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

/**
 * An invitation I made in a space: the twincode factory whose twincode others use to reach me,
 * the twincode it tells of, the descriptor it was pushed as in a group conversation, and its code
 * with its validity when the server issued one.
 */
public class Invitation implements RepositoryService.RepositoryObject {

    public static final UUID SCHEMA_ID = UUID.fromString("a8c5ab1e-4f3a-4b6e-9d2b-6f1e0c3d7a11");
    /**
     * The repository rebuilds each stored invitation through the package-private constructor under
     * SCHEMA_ID, so the attribute names there must match those written by getAttributes.
     */
    public static final RepositoryService.Schema<Invitation> SCHEMA = RepositoryService.Schema.of(SCHEMA_ID, Invitation::new);

    @NonNull
    private final UUID id;
    /**
     * Defaults to the construction time and is replaced by a stored creationTime attribute when
     * one is present.
     */
    private long creationTime;
    @Nullable
    private UUID spaceId;
    @Nullable
    private UUID factoryId;
    @Nullable
    private UUID twincodeOutboundId;
    @Nullable
    private DescriptorService.DescriptorRef descriptorId;
    @Nullable
    private TwincodeService.InvitationCode invitationCode;

    Invitation(@NonNull UUID id, @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        // Set before the loop so that an object with no creationTime attribute still gets a time.
        this.creationTime = System.currentTimeMillis();
        String code = null;
        int validity = 0;
        long expirationDate = 0;
        // Names the switch does not list are skipped. A value whose type differs from its cast
        // throws ClassCastException.
        for (AttributeNameValue attribute : attributes) {
            switch (attribute.name) {
                case "creationTime":
                    creationTime = (Long) attribute.value;
                    break;
                case "contactInfoId":
                    spaceId = (UUID) attribute.value;
                    break;
                case "factoryId":
                    factoryId = (UUID) attribute.value;
                    break;
                case "twincodeOutboundId":
                    twincodeOutboundId = (UUID) attribute.value;
                    break;
                case "descriptorId":
                    // Read back from the string that getAttributes writes with toString.
                    descriptorId = DescriptorService.DescriptorRef.fromString((String) attribute.value);
                    break;
                case "code":
                    code = (String) attribute.value;
                    break;
                case "validity":
                    validity = (Integer) attribute.value;
                    break;
                case "expirationDate":
                    expirationDate = (Long) attribute.value;
                    break;
            }
        }
        // The code is rebuilt only when a code attribute was stored. A missing validity or
        // expirationDate stays 0; for example, code alone gives InvitationCode(code, 0, 0).
        if (code != null) {
            invitationCode = new TwincodeService.InvitationCode(code, validity, expirationDate);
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
        // creationTime is always written. Each other attribute is written only when set, so a null
        // field reads back as null.
        attributes.add(new AttributeNameValue("creationTime", creationTime));
        if (spaceId != null) {
            // The attribute by which a space tells what it contains.
            attributes.add(new AttributeNameValue("contactInfoId", spaceId));
        }
        if (factoryId != null) {
            attributes.add(new AttributeNameValue("factoryId", factoryId));
        }
        if (twincodeOutboundId != null) {
            attributes.add(new AttributeNameValue("twincodeOutboundId", twincodeOutboundId));
        }
        if (descriptorId != null) {
            attributes.add(new AttributeNameValue("descriptorId", descriptorId.toString()));
        }
        // The three code attributes are written together, so the constructor finds validity and
        // expirationDate whenever it finds the code.
        if (invitationCode != null) {
            attributes.add(new AttributeNameValue("code", invitationCode.getCode()));
            attributes.add(new AttributeNameValue("validity", invitationCode.getValidity()));
            attributes.add(new AttributeNameValue("expirationDate", invitationCode.getExpirationDate()));
        }
        return attributes;
    }

    public long getCreationTime() {

        return creationTime;
    }

    @Nullable
    public TwincodeService.InvitationCode getInvitationCode() {

        return invitationCode;
    }

    /**
     * The code the server issued for the invitation's twincode.
     */
    public void setInvitationCode(@Nullable TwincodeService.InvitationCode invitationCode) {

        this.invitationCode = invitationCode;
    }

    public void setSpace(@NonNull ContactInfo space) {

        this.spaceId = space.getId();
    }

    /**
     * The factory made for the invitation.
     */
    public void setTwincodeFactory(@Nullable TwincodeFactory factory) {

        // Keeps only the factory's id; null clears it, and getAttributes then omits factoryId.
        this.factoryId = factory == null ? null : factory.getId();
    }

    @Nullable
    public UUID getFactoryId() {

        return factoryId;
    }

    /**
     * The twincode the invitation hands out.
     */
    public void setTwincodeOutbound(@Nullable TwincodeOutbound twincode) {

        // Keeps only the twincode's id; null clears it, and getAttributes then omits
        // twincodeOutboundId.
        this.twincodeOutboundId = twincode == null ? null : twincode.getId();
    }

    @Nullable
    public UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    public void setDescriptorId(@Nullable DescriptorService.DescriptorRef descriptorId) {

        this.descriptorId = descriptorId;
    }
}
