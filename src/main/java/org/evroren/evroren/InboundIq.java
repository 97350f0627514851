/*
 * Immutable record of one inbound request: the addressed twincode, request id, optional sender
 * identity and label, version, optional payload with its descriptor, and optional id list. All
 * fields are set once in the constructor, and TwincodeInboundService.ServiceFactory.createHandler
 * takes an instance to build its handler.
 */
package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.DescriptorService.Descriptor;

public class InboundIq {

    @NonNull
    public final String name;
    @NonNull
    public final UUID twincodeId;
    @NonNull
    public final UUID requestId;
    @Nullable
    public final String label;
    @Nullable
    public final Identity peer;
    public final int version;
    @Nullable
    public final byte[] content;
    @NonNull
    public final Descriptor descriptor;
    @Nullable
    public final List ids;

    /**
     * Parameter order differs from field declaration order, so callers must match this signature.
     * The content array reference is stored as given, not copied.
     */
    public InboundIq(@NonNull UUID twincodeId, @Nullable Identity peer, @NonNull String name,
              @Nullable List ids, @NonNull UUID requestId, int version, @Nullable byte[] content,
              @Nullable String label, @NonNull Descriptor descriptor) {

        this.twincodeId = twincodeId;
        this.peer = peer;
        this.name = name;
        this.ids = ids;
        this.requestId = requestId;
        this.version = version;
        this.content = content;
        this.label = label;
        this.descriptor = descriptor;
    }

    @NonNull
    @Override
    public String toString() {

        // Only three fields are printed, and a missing peer appears as "null".
        return twincodeId + " " + name + " " + peer;
    }
}
