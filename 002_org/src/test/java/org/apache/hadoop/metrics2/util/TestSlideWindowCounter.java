package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * This is an unit test class to test {@link SlideWindowCounter} class
 */

public class TestSlideWindowCounter {

  /**
   * This test just adding values from 0 to 9.
   */
  @Test
  public void TestBasicFunction() {
    SlideWindowCounter counter = new SlideWindowCounter(10000, TimeUnit.MILLISECONDS, 10);
    for (int i = 0; i < 10 ; ++i ) {
      counter.record(i);
      counter.stepForward();
    }
    Assert.assertEquals(45L, counter.getCount());

    // the oldest values have left the window,
    // so 11+2+3+4+5+6+7+8+9 = 55
    counter.record(11L);
    counter.stepForward();
    Assert.assertEquals(55L, counter.getCount());
  }

  @Test
  public void TestConstructFromAnotherCounter() {
    SlideWindowCounter counter1 = new SlideWindowCounter(10000, TimeUnit.MILLISECONDS, false, 10);

    counter1.record(100L);
    counter1.stepForward();
    counter1.record(200L);

    // we expect counter2 has same count with counter1
    SlideWindowCounter counter2 = new SlideWindowCounter(counter1);
    Assert.assertEquals(300L, counter2.getCount());

    // counter2 is independent with counter1.
    counter2.record(100L);
    Assert.assertEquals(400L, counter2.getCount());
  }
}
