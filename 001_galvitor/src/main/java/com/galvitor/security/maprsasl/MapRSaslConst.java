/*
 * Holds the SASL mechanism name, a send-buffer property key, and the 65536-byte default receive
 * buffer.
 */
package com.galvitor.security.maprsasl;

public class MapRSaslConst {

    public static final String MECHANISM_NAME = "MAPR-SECURITY";

    public static final String SEND_MAX_BUFFER = "javax.security.sasl.sendmaxbuffer";

    public static final int DEFAULT_BUFFER_SIZE = 65536;
}
