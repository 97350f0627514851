package app.iq;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.ClearDescriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;

/**
 * A reset of the conversation for both sides, pushed to the peer as the messages are: the
 * descriptors created until its creation time go on both devices.
 */
public class ClearDescriptorImpl extends DescriptorImpl implements ClearDescriptor {

    static final UUID SCHEMA_ID = UUID.fromString("9d2e41c7-6b3a-4f85-a0d9-3c7e15b8f264");

    public ClearDescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence) {

        super(descriptorRef, creationTime, sentSequence, null, null);
    }

    @Override
    @NonNull
    public Type getType() {

        return Type.CLEAR_DESCRIPTOR;
    }

    /**
     * Written as a nested object with no field of its own: its schema id and version 1.
     */
    @Override
    public void writeDetails(@NonNull BinaryWriter writer) {

        writer.writeUUID(SCHEMA_ID);
        writer.writeInt(1);
    }
}
