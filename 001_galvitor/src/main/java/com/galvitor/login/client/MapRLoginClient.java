package com.galvitor.login.client;

import com.galvitor.fs.proto.Security;
import java.io.IOException;

/**
 * Gives the caller's ticket and user key for a cluster, logging in first where that is needed.
 */
public interface MapRLoginClient {
  /** For the current cluster. */
  Security.TicketAndKey authenticateIfNeeded() throws IOException;

  Security.TicketAndKey authenticateIfNeeded(String cluster) throws IOException;
}
