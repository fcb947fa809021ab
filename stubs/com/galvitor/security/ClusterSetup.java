/*
 * Stand-in for the cluster's key-and-ticket setup, which this machine lacks. It writes into the
 * configuration folder (system property galvitor.conf.dir, default ~/.galvitor):
 *   clusters.conf            the cluster, added on a line of its own (the first line is current)
 *   CLUSTER.serverkey        the cluster's server key, made once
 *   CLUSTER.serverticket     the cluster's server ticket
 *   tickets                  the user's ticket for the cluster, one line a cluster
 * Usage: ClusterSetup CLUSTER USER UID GID[,GID...] LIFETIME_SECONDS
 */
package com.galvitor.security;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.google.protobuf.ByteString;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ClusterSetup {
  public static void main(String[] args) throws IOException {
    if (args.length != 5) {
      System.err.println("Usage: ClusterSetup CLUSTER USER UID GID[,GID...] LIFETIME_SECONDS");
      System.exit(1);
    }
    CredentialsMsg.Builder creds = CredentialsMsg.newBuilder().setUserName(args[1])
        .setUid(Integer.parseInt(args[2]));
    for (String gid : args[3].split(",")) {
      creds.addGids(Integer.parseInt(gid));
    }
    File ticketFile = writeCluster(args[0], creds.build(), Long.parseLong(args[4]));
    System.out.println("Wrote a ticket for " + args[1] + " on " + args[0] + " to " + ticketFile);
  }

  /**
   * Makes the cluster's server key if it has none, then writes the server ticket and the user's
   * ticket, valid for lifetimeSeconds from now; gives the user's ticket file.
   */
  public static File writeCluster(String cluster, CredentialsMsg creds, long lifetimeSeconds) throws IOException {
    File dir = CLDBRpcCommonUtils.getConfDir();
    dir.mkdirs();
    File keyFile = new File(dir, cluster + ".serverkey");
    if (!keyFile.exists()) {
      writeBase64(keyFile, Security.GenerateRandomKey().getKey().toByteArray());
      Files.write(new File(dir, "clusters.conf").toPath(), (cluster + "\n").getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    TicketAndKey ticket = makeTicket(Security.readServerKey(cluster), creds,
        System.currentTimeMillis() / 1000 + lifetimeSeconds);
    writeBase64(new File(dir, cluster + ".serverticket"), ticket.toByteArray());

    File ticketFile = MapRLoginHttpsClient.getTicketFile();
    List<String> lines = new ArrayList<>();
    if (ticketFile.exists()) {
      for (String line : Files.readAllLines(ticketFile.toPath(), StandardCharsets.UTF_8)) {
        if (!line.startsWith(cluster + " ")) {
          lines.add(line);
        }
      }
    }
    lines.add(cluster + " " + Base64.getEncoder().encodeToString(ticket.toByteArray()));
    Files.write(ticketFile.toPath(), lines, StandardCharsets.UTF_8);
    return ticketFile;
  }

  /**
   * A ticket for creds with a fresh user key, sealed with serverKey.
   */
  public static TicketAndKey makeTicket(Key serverKey, CredentialsMsg creds, long expiryTime) {
    Key userKey = Security.GenerateRandomKey();
    Ticket ticket = Ticket.newBuilder().setUserCreds(creds).setUserKey(userKey).setExpiryTime(expiryTime).build();
    byte[] sealed = Security.Encrypt(serverKey, ticket.toByteArray(), new MutableInt());
    return TicketAndKey.newBuilder().setEncryptedTicket(ByteString.copyFrom(sealed)).setUserKey(userKey)
        .setExpiryTime(expiryTime).build();
  }

  private static void writeBase64(File file, byte[] data) throws IOException {
    Files.write(file.toPath(), Base64.getEncoder().encode(data));
  }
}
