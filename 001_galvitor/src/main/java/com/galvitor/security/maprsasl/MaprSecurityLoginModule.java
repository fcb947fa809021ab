package com.galvitor.security.maprsasl;

/**
 * How this process logs in to the cluster.
 */
public class MaprSecurityLoginModule {
  /** System property: true makes this process authenticate with the cluster's server ticket. */
  public static final String USE_SERVER_TICKET_PROPERTY = "galvitor.security.useServerTicket";

  public static boolean isUseMaprServerTicket() {
    return Boolean.getBoolean(USE_SERVER_TICKET_PROPERTY);
  }
}
