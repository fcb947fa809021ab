/*
 * Decides from the Hadoop Configuration whether RPC runs over InfiniBand or RoCE, reading the keys
 * once and caching the results in static fields.
 */
package org.apache.hadoop.ipc.rdma;

import org.apache.hadoop.conf.Configuration;

 public class RdmaUtil {
  private static Boolean isRPCoIBEnabled = null;
  private static Boolean isRPCoRoCEEnabled = null;

  public static boolean isRdmaEnabled(Configuration conf) {
    // Only the first call reads conf; later calls reuse the cached flags. With no keys set, IB is
    // on because hadoop.ib.enabled defaults to true.
    if (isRPCoIBEnabled == null || isRPCoRoCEEnabled == null) {
      isRPCoIBEnabled = conf.getBoolean("hadoop.ib.enabled", true) ||
          conf.getBoolean("rpc.ib.enabled", false);
      isRPCoRoCEEnabled = conf.getBoolean("hadoop.roce.enabled", false) ||
          conf.getBoolean("rpc.roce.enabled", false);
      if (isRPCoIBEnabled && isRPCoRoCEEnabled) {
        throw new RuntimeException("Wrong Configuration! Make sure to enable either IB or RoCE mode.");
      }
    }
    return isRPCoIBEnabled || isRPCoRoCEEnabled;
  }

  public static boolean isRPCoRoCEEnabled(Configuration conf) {
    isRdmaEnabled(conf);
    return isRPCoRoCEEnabled;
  }
}
