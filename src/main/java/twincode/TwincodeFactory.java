package twincode;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;

/**
 * What a twincode factory made: the published outbound twincode and the inbound twincode on
 * which this device receives what is sent to it, for objects of one schema.
 */
public class TwincodeFactory {

    @NonNull
    private final UUID id;
    @NonNull
    private final UUID schemaId;
    @NonNull
    private final TwincodeOutbound twincodeOutbound;
    @NonNull
    private final UUID twincodeInboundId;
    @NonNull
    private final List<AttributeNameValue> attributes;

    public TwincodeFactory(@NonNull UUID id, @NonNull UUID schemaId, @NonNull TwincodeOutbound twincodeOutbound, @NonNull UUID twincodeInboundId,
                           @NonNull List<AttributeNameValue> attributes) {

        this.id = id;
        this.schemaId = schemaId;
        this.twincodeOutbound = twincodeOutbound;
        this.twincodeInboundId = twincodeInboundId;
        this.attributes = attributes;
    }

    @NonNull
    public UUID getId() {

        return id;
    }

    @NonNull
    public UUID getSchemaId() {

        return schemaId;
    }

    @NonNull
    public TwincodeOutbound getTwincodeOutbound() {

        return twincodeOutbound;
    }

    @NonNull
    public UUID getTwincodeInboundId() {

        return twincodeInboundId;
    }

    @NonNull
    public List<AttributeNameValue> getAttributes() {

        return attributes;
    }
}
