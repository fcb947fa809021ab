package org.apache.hadoop.metrics2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SlideWindowsTest {
  @Test
  public void counterExpiresSlicesSteppedByHand() {
    SlideWindowCounter counter = new SlideWindowCounter(1, TimeUnit.SECONDS, false, 4);
    counter.record(5);
    counter.stepForward();
    counter.record(2);
    SlideWindowCounter copy = new SlideWindowCounter(counter);
    assertEquals(7, copy.getCount());
    counter.stepForward();
    counter.stepForward();
    assertEquals(7, counter.getCount());
    counter.stepForward();
    assertEquals(2, counter.getCount());
    counter.stepForward();
    assertEquals(0, counter.getCount());
    // The copy keeps its own slices.
    assertEquals(7, copy.getCount());
  }

  @Test
  public void counterWithItsOwnMover() throws Exception {
    SlideWindowCounter counter = new SlideWindowCounter(100, TimeUnit.MILLISECONDS, true, 10);
    counter.start();
    counter.record(3);
    for (int i = 0; i < 100 && counter.getCount() != 0; i++) {
      Thread.sleep(20);
    }
    counter.destroy();
    assertEquals(0, counter.getCount());
  }

  @Test
  public void simpleCounterSumsTheLastSlices() {
    SimpleSlideWindowCounter counter = new SimpleSlideWindowCounter(1000, 100, TimeUnit.MILLISECONDS);
    assertEquals(10, counter.getSlices());
    for (int i = 0; i < 11; i++) {
      counter.record(1);
    }
    assertEquals(10, counter.getCount());
  }

  @Test
  public void statMeanAsSlicesExpire() {
    SlideWindowStat stat = new SlideWindowStat(1, TimeUnit.SECONDS, false, 3);
    stat.record(2);
    assertEquals(3.0, stat.record(4), 1e-9);
    stat.stepForward();
    assertEquals(4.0, stat.record(6), 1e-9);
    stat.stepForward();
    stat.stepForward();
    // The slice with 2 and 4 expired.
    assertEquals(7.0, stat.record(8), 1e-9);
    stat.stepForward();
    stat.stepForward();
    stat.stepForward();
    assertEquals(1.0, stat.record(1), 1e-9);
  }

  @Test
  public void collectiveMoverTakesMatchingWindowsAndDies() throws Exception {
    CollectiveSlideWindowsMover mover = new CollectiveSlideWindowsMover(100, TimeUnit.MILLISECONDS, 10);
    SlideWindowCounter fits = new SlideWindowCounter(100, TimeUnit.MILLISECONDS, false, 10);
    assertFalse(mover.registerSlideWindow(new SlideWindowCounter(200, TimeUnit.MILLISECONDS, false, 10)));
    assertFalse(mover.registerSlideWindow(null));
    assertTrue(mover.registerSlideWindow(fits));
    assertFalse(mover.registerSlideWindow(fits));
    fits.record(4);
    for (int i = 0; i < 100 && fits.getCount() != 0; i++) {
      Thread.sleep(20);
    }
    assertEquals(0, fits.getCount());

    mover.threadAutoDie(0);
    assertTrue(mover.unregisterSlideWindowCounter(fits));
    fits.record(1);
    Thread.sleep(300);
    assertEquals(1, fits.getCount());
    // Registering again revives the mover.
    assertTrue(mover.registerSlideWindow(fits));
    for (int i = 0; i < 100 && fits.getCount() != 0; i++) {
      Thread.sleep(20);
    }
    assertEquals(0, fits.getCount());
    mover.destroy();
  }
}
