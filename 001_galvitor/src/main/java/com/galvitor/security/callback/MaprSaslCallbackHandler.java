package com.galvitor.security.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * The MAPR-SECURITY server's callback handler: it accepts the mechanism's own MaprCallback and
 * refuses every other callback.
 */
public class MaprSaslCallbackHandler implements CallbackHandler {
  /**
   * The callback the MAPR-SECURITY server passes before it reads a client's ticket.
   */
  public static class MaprCallback implements Callback {
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    for (Callback callback : callbacks) {
      if (!(callback instanceof MaprCallback)) {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }
}
