/*
 * Checks the slide-window counters and stats, and the movers that step them. Windows built with
 * false are stepped by hand so expiry can be traced slice by slice. Windows with their own mover
 * are started, observed through a polling helper, and destroyed. A shared
 * CollectiveSlideWindowsMover must accept only windows whose length matches its own, end its
 * thread when it has nothing to move, and come back when a window is registered again.
 */
package org.apache.hadoop.metrics2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class SlideWindowsTest {
  @Test
  public void counterExpiresSlicesSteppedByHand() {
    // Four slices, stepped by hand: 5 goes in one slice and 2 in the next. The 5 remains counted
    // for two more steps and expires on the third; the 2 expires one step later.
    SlideWindowCounter counter = new SlideWindowCounter(1, TimeUnit.SECONDS, false, 4);
    counter.record(5);
    counter.stepForward();
    counter.record(2);
    // The copy is taken while the total is 7, and later steps on the original do not change it.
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

  /** Polls up to ten seconds for the condition. */
  private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
    // 500 polls spaced 20 ms apart give the ten seconds.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    // The condition is checked once more, so a change during the last sleep still counts.
    return condition.getAsBoolean();
  }

  @Test
  public void movingWindowsWithTheirOwnMovers() throws Exception {
    // The first step overruns its 10 ms interval; the mover goes on stepping after it.
    AtomicBoolean slowed = new AtomicBoolean();
    SlideWindowCounter counter = new SlideWindowCounter(100, TimeUnit.MILLISECONDS, true, 10) {
      @Override
      public void stepForward() {
        // compareAndSet lets only the first step sleep; every later step runs at normal speed.
        if (slowed.compareAndSet(false, true)) {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
          }
        }
        super.stepForward();
      }
    };
    counter.start();
    counter.record(3);
    // The count can reach 0 only if later steps carry the 3 out of all ten slices.
    assertTrue(eventually(() -> counter.getCount() == 0));
    counter.destroy();

    // destroy() stops a stat's mover: a sample then stays in the window.
    SlideWindowStat stat = new SlideWindowStat(100, TimeUnit.MILLISECONDS, true, 10);
    stat.start();
    stat.record(6);
    // record(0) adds a zero and returns the window mean. Once the 6 expires, only zeros remain and
    // the mean drops to 0.
    assertTrue(eventually(() -> stat.record(0) < 1e-9));
    stat.destroy();
    stat.record(6);
    // 300 ms is three window lengths; with the mover stopped, the 6 must still be counted
    // afterwards.
    Thread.sleep(300);
    assertTrue(stat.record(0) > 0.0);
  }

  @Test
  public void simpleCounterSumsTheLastSlices() {
    // 1000 ms divided into 100 ms slices gives 10.
    SimpleSlideWindowCounter counter = new SimpleSlideWindowCounter(1000, 100, TimeUnit.MILLISECONDS);
    assertEquals(10, counter.getSlices());
    for (int i = 0; i < 11; i++) {
      counter.record(1);
    }
    // Eleven records of 1 are expected to sum to 10, so one of them is no longer counted.
    assertEquals(10, counter.getCount());
  }

  @Test
  public void statMeanAsSlicesExpire() {
    SlideWindowStat stat = new SlideWindowStat(1, TimeUnit.SECONDS, false, 3);
    stat.record(2);
    // record returns the mean including the new sample: 2 and 4 give 3.
    assertEquals(3.0, stat.record(4), 1e-9);
    stat.stepForward();
    // 2, 4 and 6 give a mean of 4.
    assertEquals(4.0, stat.record(6), 1e-9);
    stat.stepForward();
    stat.stepForward();
    // The slice with 2 and 4 expired.
    assertEquals(7.0, stat.record(8), 1e-9);
    stat.stepForward();
    stat.stepForward();
    stat.stepForward();
    // Three more steps expire every slice, so the mean is just the new 1.
    assertEquals(1.0, stat.record(1), 1e-9);
  }

  @Test
  public void collectiveMoverTakesMatchingWindowsAndDies() throws Exception {
    CollectiveSlideWindowsMover mover = new CollectiveSlideWindowsMover(100, TimeUnit.MILLISECONDS, 10);
    SlideWindowCounter fits = new SlideWindowCounter(100, TimeUnit.MILLISECONDS, false, 10);
    // The 200 ms window does not match the mover's 100 ms window length, so it is refused, as are
    // null and a second registration of the same window.
    assertFalse(mover.registerSlideWindow(new SlideWindowCounter(200, TimeUnit.MILLISECONDS, false, 10)));
    assertFalse(mover.registerSlideWindow(null));
    assertTrue(mover.registerSlideWindow(fits));
    assertFalse(mover.registerSlideWindow(fits));
    fits.record(4);
    assertTrue(eventually(() -> fits.getCount() == 0));

    // With no window for a window's length, the mover dies; an unregistered window stays still.
    mover.threadAutoDie(100);
    assertTrue(mover.unregisterSlideWindowCounter(fits));
    fits.record(1);
    // The mover's thread lives in a private field, so it is reached by reflection to test whether
    // it is alive.
    Field thread = CollectiveSlideWindowsMover.class.getDeclaredField("windowsMover");
    thread.setAccessible(true);
    assertTrue(eventually(() -> !((Thread) fieldOf(mover, thread)).isAlive()));
    // With the mover gone, nothing steps the window, so the 1 remains counted.
    assertEquals(1, fits.getCount());
    // Registering again revives the mover.
    assertTrue(mover.registerSlideWindow(fits));
    assertTrue(eventually(() -> fits.getCount() == 0));
    mover.destroy();

    // A window registered while a dying mover sleeps its last 1 s round is still moved.
    CollectiveSlideWindowsMover slow = new CollectiveSlideWindowsMover(2, TimeUnit.SECONDS, 2);
    // The limit is set before start, and the test expects the mover to set shouldStop on its own.
    slow.threadAutoDie(0);
    slow.start();
    SlideWindowCounter late = new SlideWindowCounter(2, TimeUnit.SECONDS, false, 2);
    Field stop = CollectiveSlideWindowsMover.class.getDeclaredField("shouldStop");
    stop.setAccessible(true);
    assertTrue(eventually(() -> ((AtomicBoolean) fieldOf(slow, stop)).get()));
    late.record(1);
    // Registration must still succeed after shouldStop is set, and the window must still be
    // carried to 0.
    assertTrue(slow.registerSlideWindow(late));
    assertTrue(eventually(() -> late.getCount() == 0));
    slow.destroy();
  }

  /**
   * A BooleanSupplier cannot throw a checked exception, so IllegalAccessException is rethrown as
   * an AssertionError.
   */
  private static Object fieldOf(CollectiveSlideWindowsMover mover, Field field) {
    try {
      return field.get(mover);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }
}
