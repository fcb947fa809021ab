/*
 * Checks small RDMA helpers: RdmaUtil's refusal of the transport flag setting below, reads from an
 * RdmaInputStream over a wrapped buffer, and FaultDomainParameter.validityCheck, which returns
 * null when valid and a message otherwise.
 */
package org.apache.hadoop.ipc.rdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.FaultDomainParameter;
import org.junit.Test;

public class RdmaHelpersTest {
  @Test
  public void ibAndRoceAreRefusedTogether() {
    // Passing false loads no default resources, so rpc.roce.enabled is the only setting present.
    Configuration conf = new Configuration(false);
    conf.setBoolean("rpc.roce.enabled", true);
    try {
      RdmaUtil.isRdmaEnabled(conf);
      fail();
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage().contains("either IB or RoCE"));
    }
  }

  @Test
  public void inputStreamReadsItsBuffer() throws Exception {
    RdmaInputStream in = new RdmaInputStream(ByteBuffer.wrap(new byte[] {(byte) 0xff, 1, 2}), 3, 4);
    // The byte 0xff is returned as 255, following InputStream's rule that read gives an unsigned
    // value.
    assertEquals(255, in.read());
    byte[] two = new byte[2];
    // The next two bytes fill the array, so its second element holds 2.
    assertEquals(2, in.read(two));
    assertEquals(2, two[1]);
    try {
      // Skipping must throw an IOException.
      in.skip(1);
      fail();
    } catch (java.io.IOException expected) {
    }
    in.close();
    // After close, the context id must read -1.
    assertEquals(-1, in.getContextId());
  }

  @Test
  public void faultDomainValidity() {
    assertNull(FaultDomainParameter.validityCheck(new FaultDomainParameter()));
    assertTrue(FaultDomainParameter.validityCheck(new FaultDomainParameter(0)).contains("smaller than 1"));
    assertTrue(FaultDomainParameter.validityCheck(null).contains("null"));
  }
}
