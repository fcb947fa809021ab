package org.apache.hadoop.ipc;

import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases to verify QOS configuration and Response Time Thresholds
 */
public class TestRPCQos {


  /*
   * Verify QOS BackOff Response Time default Thresholds for 4 levels
   */
  @Test
  public void testDefaultBackoffResponseThreshold() throws Exception {
    //This Test verify that 4 level qos queue has correct default response time thresholds
    Configuration conf = new Configuration();
    DecayRpcScheduler rpc = new DecayRpcScheduler(4, "ipc.0.", conf); 
    
    long[] responseTimeThresholds = rpc.getResponceTimeThresholds();
    
    Assert.assertTrue("Level1 response time should be 10000" , responseTimeThresholds[0] == 10000L);
    Assert.assertTrue("Level1 response time should be 20000" , responseTimeThresholds[1] == 20000L);
    Assert.assertTrue("Level1 response time should be 30000" , responseTimeThresholds[2] == 30000L);
    Assert.assertTrue("Level1 response time should be 40000" , responseTimeThresholds[3] == 40000L);
  }
   

  /*
   * Verify QOS BackOff Response Time with invalid configuration queue size is not equal to responseTimeThresholds size 
   * 
   */
  @Test
  public void testQosWhenBackoffResponseThresholdNotEqualToNumberOfLevel() throws Exception {
    
    //This Test verify that should throw IllegalArgumentException with incorrect thresholds count
    Configuration conf = new Configuration();
    conf.set("ipc.0.decay-scheduler.backoff.responsetime.thresholds","12,34,54");
      
    try {
      new DecayRpcScheduler(4, "ipc.0", conf);
      Assert.fail("Should throw IllegalArgumentException");
    }
    catch (IllegalArgumentException e) {
      Assert.assertTrue(e.getMessage().contains("responseTimeThresholds must match with the number of priority"));
    }
  }
  
   
  /*
   * Verify QOS BackOff Response Time with invalid value
   * 
   */
  @Test
  public void testResponceTimeThresholdWithInvalidValue() throws Exception {
    
    //This Test verify that should throw NumberFormatException with an invalid threshold value
    Configuration conf = new Configuration();
    conf.set("ipc.0.decay-scheduler.backoff.responsetime.thresholds","12,34,54, invalidThreshold");
      
    try {
      new DecayRpcScheduler(4, "ipc.0", conf);
      Assert.fail("Should throw NumberFormatException");
    }
    catch (NumberFormatException e) {
      Assert.assertTrue(e.getMessage().contains("\"invalidThreshol\""));
    }
  }
}
