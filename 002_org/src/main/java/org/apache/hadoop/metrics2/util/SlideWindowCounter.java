package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A slide-window counter count the value that occurs in last certain period of time.
 *
 * The granularity and the maximum length of the time window depend on the number of slices
 * used in the constructor.
 *
 * It is a simple thread-safe version, suitable for parallel threading.
 */
public class SlideWindowCounter implements SlideWindow {

    /**
     * One slice of the ring. Its count is the part of the total recorded while it was head.
     */
    private static class Element {
        AtomicLong count = new AtomicLong(0);
        Element next = null;
    }

    private Lock lock = new ReentrantLock();

    private Element head;

    private AtomicLong count = new AtomicLong(0);

    private long windowSize, intervalMills;

    private int slices;

    private final static int defaultSlices = 100;

    private Thread windowMover;

    private AtomicBoolean shouldStop = new AtomicBoolean(false);

    /**
     * See {@link #SlideWindowCounter(int, java.util.concurrent.TimeUnit, boolean, int) SlideWindowCounter}
     * @param windowSize
     * @param unit
     */
    public SlideWindowCounter(int windowSize, TimeUnit unit) {
        this(windowSize, unit, true, defaultSlices);
    }

    /**
     * See {@link #SlideWindowCounter(int, java.util.concurrent.TimeUnit, boolean, int) SlideWindowCounter}
     * @param windowSize
     * @param unit
     * @param slices
     */
    public SlideWindowCounter(int windowSize, TimeUnit unit, int slices) {
        this(windowSize, unit, true, slices);
    }

    /**
     * See {@link #SlideWindowCounter(int, java.util.concurrent.TimeUnit, boolean, int) SlideWindowCounter}
     * @param windowSize
     * @param unit
     * @param useStandAlongMover
     */
    public SlideWindowCounter(int windowSize, TimeUnit unit, boolean useStandAlongMover) {
        this(windowSize, unit, useStandAlongMover, defaultSlices);
    }

    /**
     * A sliding-window counter, which counts the total of a value used.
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
     * @param useStandAlongMover Whether to use a stand along thread to move the count windows, or not use.
     *                           Note that the function of adding count also depends on this thread. So the
     *                           average adding time can not estimate until experiment.
     *                           It is suggested that use one mover for several window counter using
     *                           {@link CollectiveSlideWindowsMover CollectiveSlideWindowsMover}.
     */
    public SlideWindowCounter(int windowSize, TimeUnit unit, boolean useStandAlongMover, int slices) {
        this.slices = slices;

        // Only 1 ms per slice is required here. With MILLISECONDS, 100 slices need a windowSize of
        // at least 100.
        if(unit == TimeUnit.NANOSECONDS || (unit == TimeUnit.MILLISECONDS && windowSize < slices))
            throw new IllegalArgumentException("The time window should larger than " + slices + " milliseconds.");

        this.windowSize = unit.toMillis(windowSize);
        // This is integer division: 1000 ms over 100 slices steps every 10 ms.
        intervalMills = this.windowSize / slices;

        head = new Element();
        Element p = head;
        // Builds a ring of exactly slices elements, with the last element linking back to head.
        for (int i = 0; i < slices - 1; i ++) {
            p.next = new Element();
            p = p.next;
        }
        p.next = head;

        // Without this thread, something else must call stepForward, such as a
        // CollectiveSlideWindowsMover, or counts never expire.
        if (useStandAlongMover) {
            windowMover = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Catching InterruptedException clears the interrupt flag, so the loop ends
                    // through shouldStop, which destroy() sets.
                    while (!Thread.currentThread().isInterrupted() && ! shouldStop.get()) {
                        long start = System.currentTimeMillis();
                        stepForward();
                        try {
                            // Elapsed time is subtracted so that steps stay intervalMills apart;
                            // after a step that overran its interval, the next one starts at once.
                            Thread.sleep(Math.max(0, intervalMills - System.currentTimeMillis() + start));
                        } catch (InterruptedException e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies a snapshot of another counter's slices into a new ring and rebuilds the total from
     * the copied slice counts.
     */
    public SlideWindowCounter(SlideWindowCounter another) {
        this.windowSize = another.getWindowSizeInMillis();
        this.slices = another.getSlices();
        this.intervalMills = windowSize / slices;

        // The copy starts at the other counter's head, so new records land in the same relative
        // slice.
        head = another.getWindowShot();
        Element p = head;
        Element tail = null;
        do {
            count.addAndGet(p.count.get());
            // Only the last element of the snapshot chain has a null next.
            if(p.next == null)
                tail = p;
            p = p.next;
        } while (p != null);
        // Closing the chain restores the ring of slices elements.
        tail.next = head;
    }

    @Override
    public long getWindowSizeInMillis() {
        return windowSize;
    }

    @Override
    public int getSlices() {
        return slices;
    }

    /**
     * Move the window forward one step. Subtract history data from counter.
     */
    @Override
    public void stepForward() {
        try {
            lock.lock();
            // The lock keeps a concurrent record from landing in this slice between subtracting
            // its count and clearing it.
            head = head.next;

            count.addAndGet(-head.count.get());
            head.count.set(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Record the count.
     *
     */
    public long record(long delta) {
        try {
            lock.lock();
            // Slice and total are updated under one lock, so the total stays equal to the sum of
            // the slices.
            head.count.addAndGet(delta);
            return count.addAndGet(delta);
        } finally {
            lock.unlock();
        }
    }

    public long getCount() {
        return count.get();
    }

    public synchronized void start() {
        // Only the thread built by the constructor is started. A thread that already ran is not
        // restarted.
        if (windowMover != null && windowMover.getState() == Thread.State.NEW) {
            windowMover.setDaemon(true);
            windowMover.start();
            shouldStop.set(false);
        }
    }

    public synchronized void destroy() {
        if (windowMover != null && windowMover.isAlive()) {
            windowMover.interrupt();
            shouldStop.set(true);
        }
    }

    /**
     * Copy the slices starting at head into a new, non-circular chain.
     */
    Element getWindowShot() {

        // Head is read once without the lock. Slices are copied one by one, so concurrent records
        // may be partly included.
        Element first = head;

        Element copy = new Element();
        copy.count.set(first.count.get());

        Element p = first.next;
        Element qPre = copy;
        // This copies the remaining slices - 1 elements until it is back at first. The last copy's
        // next stays null.
        while (p != first) {
            Element q = new Element();
            long record = p.count.get();
            q.count.set(record);
            qPre.next = q;
            qPre = qPre.next;

            p = p.next;
        }
        return copy;
    }
}
