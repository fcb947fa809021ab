package com.galvitor.baseutils.fsrpcutils;

import com.galvitor.fs.proto.Common;

/**
 * Helpers for printing file-server RPC messages.
 */
public class Utils {
  /**
   * Each address of the server as " a.b.c.d:port", so several servers can be concatenated.
   */
  public static String PrintServerIpAddress(Common.Server server) {
    StringBuilder sb = new StringBuilder();
    for (Common.IPAddress ip : server.getIpsList()) {
      int host = ip.getHost();
      sb.append(' ').append(host >>> 24).append('.').append((host >>> 16) & 0xff).append('.')
          .append((host >>> 8) & 0xff).append('.').append(host & 0xff).append(':').append(ip.getPort());
    }
    return sb.toString();
  }
}
