/*
 * Checks the location record for container id 2049. It starts invalid and needs an update. After
 * it gets a master and two replica servers it is valid, and it hands out replicas through a
 * cursor. Once that cursor has been advanced twice, needUpdate(false) reports true again.
 */
package com.galvitor.baseutils.fsrpcutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import org.junit.Test;

public class CidInfoTest {
  private static Common.Server server(int lastOctet) {
    return Common.Server.newBuilder().addIps(Common.IPAddress.newBuilder()
        .setHost((10 << 24) | lastOctet).setPort(5660)).build();
  }

  @Test
  public void replicaCursorAndUpdates() {
    CidInfo info = new CidInfo(2049);
    assertTrue(info.needUpdate(false));
    assertEquals("cid 2049 state StateInvalid", info.toString());
    info.UpdateContainerInfo(CLDBProto.ContainerInfo.newBuilder().setMServer(server(1))
        .addAServers(server(2)).addAServers(server(3)).build());
    assertFalse(info.needUpdate(true));
    assertEquals(server(2), info.getNextReplicaServer());
    info.incNextReplicaServer();
    info.incNextReplicaServer();
    assertTrue(info.needUpdate(false));
    assertEquals("cid 2049 state StateValid master server : 10.0.0.1:5660 replica servers : 10.0.0.2:5660 10.0.0.3:5660",
        info.toString());
  }
}
