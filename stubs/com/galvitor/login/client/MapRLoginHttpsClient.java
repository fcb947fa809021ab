/*
 * Stand-in for the login service's client. No login server runs here: it gives the caller's
 * ticket for a cluster from the ticket file that ClusterSetup writes (the file "tickets" in the
 * configuration folder, or the file named by the system property galvitor.ticket.file), and
 * fails when there is none or it has expired.
 */
package com.galvitor.login.client;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtilsException;
import com.galvitor.fs.proto.Security.TicketAndKey;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class MapRLoginHttpsClient implements MapRLoginClient {
  public static File getTicketFile() {
    String file = System.getProperty("galvitor.ticket.file");
    return file != null ? new File(file) : new File(CLDBRpcCommonUtils.getConfDir(), "tickets");
  }

  @Override
  public TicketAndKey authenticateIfNeeded() throws IOException {
    try {
      return authenticateIfNeeded(CLDBRpcCommonUtils.getInstance().getCurrentClusterName());
    } catch (CLDBRpcCommonUtilsException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public TicketAndKey authenticateIfNeeded(String cluster) throws IOException {
    File file = getTicketFile();
    if (file.exists()) {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        if (line.startsWith(cluster + " ")) {
          TicketAndKey ticket = TicketAndKey.parseFrom(Base64.getDecoder().decode(line.substring(cluster.length() + 1)));
          if (ticket.getExpiryTime() * 1000L < System.currentTimeMillis()) {
            throw new IOException("The ticket for cluster " + cluster + " in " + file + " has expired");
          }
          return ticket;
        }
      }
    }
    throw new IOException("No ticket for cluster " + cluster + " in " + file);
  }
}
