package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A slide-window stat stats the value that occurs in last certain period of time.
 *
 * The granularity and the maximum length of the time window depend on the number of slices
 * used in the constructor.
 *
 * It is a simple thread-safe version, suitable for parallel threading.
 */
public class SlideWindowStat implements SlideWindow {

    /**
     * Each slice keeps its own sample stat, so its mean and sample count can be taken out of the
     * window total when it expires.
     */
    private static class Element {
        SampleStat stat = new SampleStat();
        Element next = null;
    }

    private Lock lock = new ReentrantLock();

    private Element head;

    /**
     * Running mean and sample count over all slices, updated incrementally instead of being summed
     * over the ring.
     */
    private SimpleStat stat = new SimpleStat();

    private long windowSize, intervalMills;

    private int slices;

    private final static int defaultSlices = 100;

    private Thread windowMover;

    private AtomicBoolean shouldStop = new AtomicBoolean(false);

    /**
     * See {@link #SlideWindowStat(int, java.util.concurrent.TimeUnit, boolean, int)}
     *
     * @param windowSize
     * @param unit
     */
    public SlideWindowStat(int windowSize, TimeUnit unit) {
        this(windowSize, unit, true, defaultSlices);
    }

    /**
     * See {@link #SlideWindowStat(int, java.util.concurrent.TimeUnit, boolean, int)}
     *
     * @param windowSize
     * @param unit
     * @param useStandAlongMover
     */
    public SlideWindowStat(int windowSize, TimeUnit unit, boolean useStandAlongMover) {
        this(windowSize, unit, useStandAlongMover, defaultSlices);
    }

    /**
     * See {@link #SlideWindowStat(int, java.util.concurrent.TimeUnit, boolean, int)}
     *
     * @param windowSize
     * @param unit
     * @param slices
     */
    public SlideWindowStat(int windowSize, TimeUnit unit, int slices) {
        this(windowSize, unit, true, slices);
    }

    /**
     * A sliding-window stat, which stats the average value.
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
     * @param useStandAlongMover Whether to use a stand along thread to move the stat windows, or not use.
     *                           Note that the function of adding stat also depends on this thread. So the
     *                           average adding time can not estimate until experiment.
     *                           It is suggested that use one mover for several window stat using
     *                           {@link CollectiveSlideWindowsMover CollectiveSlideWindowsMover}.
     */
    public SlideWindowStat(int windowSize, TimeUnit unit, boolean useStandAlongMover, int slices) {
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
        // CollectiveSlideWindowsMover, or samples never expire.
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

    private static class SimpleStat {
        double mean = 0.0;
        long numSample = 0;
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
     * Move the window forward one step. Subtract history data from stat.
     */
    @Override
    public void stepForward() {
        try {
            lock.lock();
            head = head.next;

            // Equal sample counts mean the window becomes empty, so the mean is set to 0 instead
            // of dividing by zero. Otherwise the expiring slice is removed from the weighted mean.
            // A mean of 4 over 10 samples minus a slice with mean 2 over 4 gives (40 - 8) / 6 ≈
            // 5.33.
            if(stat.numSample == head.stat.numSamples())
                stat.mean = 0.0;
            else
                stat.mean = (stat.mean * stat.numSample - head.stat.mean() * head.stat.numSamples()) /
                            (stat.numSample - head.stat.numSamples());
            stat.numSample -= head.stat.numSamples();
            // The cleared slice is now head and collects the next records.
            head.stat.reset();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Record a value and return the current mean of the window.
     *
     */
    public double record(double delta) {
        try {
            lock.lock();
            head.stat.add(delta);
            // Incremental mean: a mean of 4 over 10 samples plus a value of 15 gives (40 + 15) /
            // 11 = 5.
            stat.mean = (stat.mean * stat.numSample + delta ) / (stat.numSample + 1);
            stat.numSample ++;
            return stat.mean;
        } finally {
            lock.unlock();
        }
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
}
