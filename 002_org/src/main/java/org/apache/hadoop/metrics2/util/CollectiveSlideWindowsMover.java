package org.apache.hadoop.metrics2.util;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A mover to move many sliding-window counters at one time.
 */
public class CollectiveSlideWindowsMover {

    private final static Log LOG = LogFactory.getLog(CollectiveSlideWindowsMover.class);

    private long windowSize, intervalMills;

    private int slices;

    private final static int defaultSlices = 100;

    private List<SlideWindow> windows = new LinkedList<SlideWindow>();

    private Thread windowsMover;

    /** When the remaining sleep interval of a move round drops to this many milliseconds or less,
     * registration is marked as stopped.
     */
    private final static int STOP_REG_THRESHOLD = 2;

    private boolean stopRegistration;

    private AtomicBoolean shouldStop = new AtomicBoolean(false);

    private boolean threadAutoDie = false;

    private long waitToDieMills = 0;

    /**
     * See {@link #CollectiveSlideWindowsMover(int, java.util.concurrent.TimeUnit, int) CollectiveSlideWindowsMover}
     * @param windowSize
     * @param unit
     */
    public CollectiveSlideWindowsMover(int windowSize, TimeUnit unit) {
        this(windowSize, unit, defaultSlices);
    }

    /**
     * A mover for sliding windows of the given window size and number of slices.
     *
     *
     * @param windowSize Lengths of sliding window. The window size should large enough (5ms * slices for
     *                   presume). After a time of this windowSize + an interval, all elements in the windows
     *                   will be removed. Which means that the sum in the window can never be refresh. Because
     *                   all the counts has been removed.
     * @param slices     Number of slices that truncated a sliding window. A slice normally contains a small sum.
     *                   A large number of slices means the size of a slice decreases.
     *                   The size of a slice normally larger than 5 milliseconds, for the presume of time to
     *                   archive all instructions to remove a counter.
     * @param unit       TimeUnit used for the window size,
     *                   should larger than milliseconds. Otherwise an {@link java.lang.IllegalArgumentException}
     *                   will be thrown.
     */
    public CollectiveSlideWindowsMover(int windowSize, TimeUnit unit, int slices) {
        this.slices = slices;

        // The per-slice floor is checked only for MILLISECONDS, at 5 ms per slice. For example,
        // 100 slices need a windowSize of at least 500.
        if(unit == TimeUnit.NANOSECONDS || (unit == TimeUnit.MILLISECONDS && windowSize < 5 * slices))
            throw new IllegalArgumentException("The time window should larger than " + (5 * slices) + " milliseconds.");

        this.windowSize = unit.toMillis(windowSize);
        // This is integer division. A 1000 ms window with 100 slices steps every 10 ms, and 1001
        // ms also steps every 10 ms because the remainder is dropped.
        intervalMills = this.windowSize / slices;

        windowsMover = newMoverThread();
    }

    /**
     * A Java Thread cannot be started twice, so start() asks for a fresh one whenever the previous
     * mover is dead.
     */
    private Thread newMoverThread() {
       return new Thread(new Runnable() {
           long sleepInterval;
           // This mover's own stop flag, so a mover replaced while it stops still stops.
           final AtomicBoolean stop = shouldStop;
           @Override
           public void run() {
               // -1 means no countdown is running. The countdown is cleared whenever a window is
               // registered again.
               long countdownStart = -1;
               while (!Thread.currentThread().isInterrupted() && ! stop.get()) {
                   long start = System.currentTimeMillis();
                   if (threadAutoDie) {
                       /** Count down while no window is registered */
                       if (windows.size() == 0) {

                           if (countdownStart < 0)
                                countdownStart = System.currentTimeMillis();

                           // Auto-die only sets the stop flag. The loop leaves at its next check,
                           // after this round's move and sleep; a registration meanwhile starts a
                           // new mover.
                           if (System.currentTimeMillis() - countdownStart > waitToDieMills)
                               stop.set(true);

                       } else {
                           countdownStart = -1;
                       }
                   }
                   // Every registered window steps once per round, so each one advances by one
                   // slice per intervalMills.
                   moveAllWindows();
                   // Catching InterruptedException clears the interrupt flag, so the loop only
                   // ends through the stop flag. destroy() sets it.
                   try {
                       // Elapsed time is subtracted to keep rounds on an intervalMills cadence.
                       // With a 10 ms interval and a 3 ms move, the thread sleeps 7 ms.
                       sleepInterval = intervalMills - System.currentTimeMillis() + start;

                       // stopRegistration is set once here and never cleared in this class.
                       if (! stopRegistration && sleepInterval <= STOP_REG_THRESHOLD) {
                           stopRegistration = true;
                       }

                       if (sleepInterval < 0) {
                            LOG.warn("The slide-window mover meets a hiccup and uses excessive time to finish " +
                                    "all the moving." +

                                    " The excess is " + (-sleepInterval) + "ms.");
                           // Thread.sleep rejects negative values, so after an overrun the next
                           // round starts at once.
                           sleepInterval = 0;
                       }
                       Thread.sleep(sleepInterval);
                   } catch (InterruptedException e) {
                   }
               }
           }
       });
    }

    /**
     * This is synchronized on the mover, so register and unregister cannot change the list while
     * it is being iterated.
     */
    private synchronized void moveAllWindows() {
        for (SlideWindow w : windows) {
           w.stepForward();
        }
    }

    /**
     * Let the mover automatically die once no window has been registered for the given time.
     * A negative value turns this off.
     *
     * @param wait threshold for mover to die. (be equal to the window size as optional)
     */
    public void threadAutoDie(long wait) {
        if (wait >= 0) {
            threadAutoDie = true;
            waitToDieMills = wait;
        } else {
            threadAutoDie = false;
        }
    }

    /**
     * Start the internal thread, let counters move.
     */
    public synchronized void start() {
        // This also replaces a mover that auto-died or was destroyed, since a dead thread cannot
        // be restarted, and one that is stopping but still in its last round.
        if (windowsMover == null || !windowsMover.isAlive() || shouldStop.get()) {
            // A new flag, so the new thread cannot read the stop of a mover that died.
            shouldStop = new AtomicBoolean(false);
            windowsMover = newMoverThread();
            windowsMover.setDaemon(true);
            windowsMover.start();
        }
    }

    public synchronized void destroy() {
        if (windowsMover != null && windowsMover.isAlive()) {
            windowsMover.interrupt();
            shouldStop.set(true);
        }
    }

    /**
     * Register a sliding counter. A thread will be start automatically to move all of the registered sliding window
     * counters.
     *
     * Note that the counter to register should has the same size of sliding window and slices. Or the method will
     * do nothing and return false.
     *
     * @param counter counter to be moved
     * @return true if the counter has been registered.
     */
    public synchronized boolean registerSlideWindow(SlideWindow counter) {

        // Registering starts the mover if it is not running, even when the counter is then
        // rejected.
        if (windowsMover == null) {
            windowsMover = newMoverThread();
        }

        if (!windowsMover.isAlive() || shouldStop.get())
            start();

        if (counter == null) {
            LOG.warn("Null counter intended to register.");
            return false;
        } else if (!(counter.getWindowSizeInMillis() == windowSize && counter.getSlices() == slices)) {
            LOG.warn("The size of the slide-window does not fit the windows mover.");
            return false;
        } else if (windows.contains(counter)) {
            LOG.warn("The window has been registered before!");
            return false;
        } else {
            windows.add(counter);
            return true;
        }
    }

    public synchronized boolean unregisterSlideWindowCounter(SlideWindow counter) {
        if (counter != null) {
            // This returns true for any non-null counter, whether or not it was registered.
            windows.remove(counter);
            return true;
        }
        return false;
    }
}
