package org.evroren.evroren;

import java.util.UUID;

import core.TwincodeFactory;
import core.TwincodeInbound;
import core.TwincodeOutbound;
import core.UserInfo;

/**
 * The create methods take the same factory, inbound and outbound objects, attributes and
 * capability value. createNamedTwincode takes a factory string, while createTwincode takes inbound
 * and outbound id strings.
 */
public interface TwincodeService {
    BaseService.CopyResult createContact(UUID deviceId, UserInfo userInfo, TwincodeFactory peerTwincodeOutbound);

    BaseService.CopyResult createNamedTwincode(UUID deviceId, String factoryString, TwincodeFactory twincodeFactoryObj, TwincodeInbound twincodeInboundObj, TwincodeOutbound twincodeOutboundObj, int attributes, int capabilityInt);

    BaseService.CopyResult createTwincode(UUID deviceId, String inboundId, String outboundId, TwincodeFactory twincodeFactoryObj, TwincodeInbound twincodeInboundObj, TwincodeOutbound twincodeOutboundObj, int attributes, int capabilityInt);

    void deleteTwincode(UUID deviceId);

    BaseService.CopyResult getTwincode(UUID deviceId, TwincodeFactory objectPair);

    void updateTwincode(UUID deviceId, CallTerminateReason reason);
}
