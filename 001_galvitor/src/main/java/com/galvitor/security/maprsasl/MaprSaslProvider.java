/*
 * Registers the client and server SASL factory classes under the MAPR-SECURITY mechanism name, so
 * that Sasl.createSaslClient and Sasl.createSaslServer can find them once this provider is
 * installed.
 */
package com.galvitor.security.maprsasl;

import java.security.Provider;

/**
 * The MaprSaslProvider
 *
 */
public class MaprSaslProvider extends Provider {

    public MaprSaslProvider() {
        super("MaprSasl", 1.0, "Mapr SASL provider");
        put("SaslClientFactory." + MapRSaslConst.MECHANISM_NAME, MaprSaslClient.SaslMaprClientFactory.class.getName());
        put("SaslServerFactory." + MapRSaslConst.MECHANISM_NAME, MaprSaslServer.SaslMaprServerFactory.class.getName());
    }
}
