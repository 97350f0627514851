package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import twincode.TwincodeOutbound;

/**
 * Twincode inbound service.
 *
 */
public interface TwincodeInboundService extends BaseService {

    /**
     * Configuration of the twincode inbound service.
     */
    class InboundServiceInfo extends BaseServiceConfiguration {

        /**
         * Takes no arguments, so every instance describes the same service with the same settings.
         */
        public InboundServiceInfo() {

            // Ties this configuration to the inbound service id; the version string and flag are
            // fixed here and shared by every instance.
            super(ServiceId.TWINCODE_INBOUND_SERVICE_ID, "3.3.1", false);
        }
    }

    /**
     * Register the factory used for the given namespace.
     *
     * @param namespace the namespace.
     * @param factory the factory.
     */
    public void addServiceFactory(@NonNull String namespace, @NonNull ServiceFactory factory);

    /**
     * Update attributes.
     *
     * @param to the twincode to which the operation is addressed.
     * @param twincodeOutboundIds list of twincode identifiers.
     * @param attributes the new attributes.
     * @param callback the invocation following the execution status.
     */
    void updateAttributes(@NonNull TwincodeOutbound to, @NonNull List twincodeOutboundIds, @NonNull List attributes, @Nullable ResultCallback<UUID> callback);

    /**
     * Observe the given twincode.
     *
     * @param to the twincode to which the operation is addressed.
     * @param callback the invocation following the execution status.
     */
    public void observeTwincode(@NonNull TwincodeOutbound to, @NonNull ResultCallback<UUID> callback);

    /**
     * Update the twincode.
     *
     * @param twincodeId the twincode id to update.
     * @param twincode the twincode to process.
     * @param callback the invocation following the execution status.
     */
    public void updateTwincode(@NonNull UUID twincodeId, @NonNull TwincodeOutbound twincode, @NonNull ResultCallback<UUID> callback);

    /**
     * Listen to the given twincode.
     *
     * @param to the twincode to which the operation is addressed.
     * @param callback the invocation following the execution status.
     */
    void listenTwincode(@NonNull TwincodeOutbound to, @NonNull ResultCallback<UUID> callback);

    /**
     * Send a request for the peer.
     *
     * @param peerId the peer twincode id
     * @param iq the request handler.
     */
    public void sendRequest(@NonNull UUID peerId, @NonNull CopyResult iq);

    /**
     * Execute a runnable for the given action.
     *
     * @param actionId the action id that will be performed.
     * @param action the runnable in charge of launching the action.
     */
    public void executeWithCallback(@NonNull UUID actionId, @NonNull Runnable action);

    /**
     * The runnable must be non-null; unlike executeWithCallback, no action id is passed with it.
     */
    void onReady(@NonNull Runnable ready);

    /**
     * Factory for the inbound IQ handler.
     */
    public interface ServiceFactory {

        /**
         * Create a handler to process the inbound IQ.
         *
         * @param iq the inbound IQ.
         */
        @NonNull
        CopyResult createHandler(@NonNull InboundIq iq);

    }
}
