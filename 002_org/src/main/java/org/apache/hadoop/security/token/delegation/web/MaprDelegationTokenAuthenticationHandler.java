/*
 * Adds a delegation-token authentication handler whose no-argument constructor wraps a
 * multi-mechanism authentication handler.
 */
package org.apache.hadoop.security.token.delegation.web;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.security.authentication.server.MultiMechsAuthenticationHandler;

@InterfaceAudience.Private
@InterfaceStability.Evolving
public class MaprDelegationTokenAuthenticationHandler
  extends DelegationTokenAuthenticationHandler {

  public MaprDelegationTokenAuthenticationHandler() {
    // Each instance builds its own new MultiMechsAuthenticationHandler and passes it to the
    // superclass constructor.
    super(new MultiMechsAuthenticationHandler());
  }
}
