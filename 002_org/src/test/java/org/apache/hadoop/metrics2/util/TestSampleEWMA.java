package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * This is an unit test class to test {@link SampleEWMA} class
 */
public class TestSampleEWMA {
  private static final double EPSILON = 0.00000001;

  /**
   * Simple test of {@link SampleEWMA}
   * @throws Exception
   */
  @Test
  public void TestSimple() throws Exception {
    long intervalMs = 1000;
    long periodMs = 5*60*1000;
    long milliSecondsPerMinute = 60 * 1000;

    SampleEWMA ewma = new SampleEWMA(intervalMs, periodMs, TimeUnit.MILLISECONDS);
    double alpha = 1 - Math.exp(-((double)intervalMs)
                                / TimeUnit.MILLISECONDS.toMinutes(periodMs)
                                / milliSecondsPerMinute);
    double expected = 0.0;
    double actual = 0.0;

    Assert.assertEquals("rate", expected, ewma.getCurrentValue(), EPSILON);

    // first, we add 20 to the bucket.
    ewma.update(20.0);

    Assert.assertEquals("rate", 20.0, ewma.getCurrentValue(), EPSILON);

    // First timer thread run
    Thread.sleep(1000);

    expected = 20.0;
    Assert.assertEquals("rate", expected, ewma.getCurrentValue(), EPSILON);

    ewma.update(30.0);

    // Second timer thread run
    expected = alpha * 30.0 + (1.0 - alpha) * expected;
    actual = ewma.getCurrentValue();
    Assert.assertEquals("rate", expected, actual, EPSILON);

    // Third timer thread run
    ewma.update(25.0);
    Assert.assertEquals("rate", expected, actual, EPSILON);
    Thread.sleep(1000);

    ewma.update(36.0);
    expected = alpha * 36.0 + (1.0 - alpha) * expected;
    Assert.assertEquals("rate", expected, ewma.getCurrentValue(), EPSILON);

    // Fourth timer thread run
    Thread.sleep(2000);

    ewma.update(27.0);
    // two intervals have passed, so the update is applied twice
    expected = alpha * 27.0 + (1.0 - alpha) * expected;
    expected = alpha * 27.0 + (1.0 - alpha) * expected;
    Assert.assertEquals("rate", expected, ewma.getCurrentValue(), EPSILON);
  }
}
