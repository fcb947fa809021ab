package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A slide-window counter count the value that occurs in last certain period of time.
 *
 * The granularity and the maximum length of the time window depend on the number of slices
 * used in the constructor.
 *
 * It is a simple synchronized version that moves the window forward on every record.
 */
public class SimpleSlideWindowCounter implements SlideWindow {

    /**
     * One slice of the ring. Its count is the part of the total recorded while it was head.
     */
    private static class Element {
        AtomicLong count = new AtomicLong(0);
        Element next = null;
    }

    private Element head;

    private AtomicLong count = new AtomicLong(0);

    private long windowSize;

    private int slices;

    /**
     * A sliding-window counter, which counts the total of a value used.
     *
     *
     * @param windowSize Lengths of sliding window. The window size should large enough. After a time of this
     *                   windowSize + an interval, all elements in the windows will be removed. Which means that
     *                   the sum in the window will never be refresh, because all the counts has been removed.
     * @param interval   The time interval between two slices. A slice normally contains a small sum.
     *                   A large number of slices means the size of a slice decreases.
     * @param unit       TimeUnit used for the window size,
     *                   should larger than milliseconds. Otherwise an {@link java.lang.IllegalArgumentException}
     *                   will be thrown.
     */
    public SimpleSlideWindowCounter(int windowSize, int interval, TimeUnit unit) {
        if (unit.toMillis(interval) < 1)
            throw new IllegalArgumentException("The interval should be at least one millisecond.");
        // This is integer division. A 1000 ms window with a 30 ms interval gives 33 slices, and
        // the leftover 10 ms is dropped.
        slices = (int)(unit.toMillis(windowSize) / unit.toMillis(interval));

        // This happens when interval is larger than windowSize.
        if (slices < 1) {
            throw new RuntimeException("interval can not less than windowSize.");
        }

        if(unit == TimeUnit.NANOSECONDS || (unit == TimeUnit.MILLISECONDS && windowSize < slices))
            throw new IllegalArgumentException("The time window should larger than " + slices + " milliseconds.");

        this.windowSize = unit.toMillis(windowSize);

        // Builds a ring of exactly slices elements, with the last element linking back to head.
        head = new Element();
        Element p = head;
        for (int i = 0; i < slices - 1; i ++) {
            p.next = new Element();
            p = p.next;
        }
        p.next = head;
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
    public synchronized void stepForward() {
        // Head moves onto the oldest slice, whose share is taken out of the total before the slice
        // is cleared for reuse.
        head = head.next;

        count.addAndGet(- head.count.get());
        head.count.set(0);
    }

    /**
     * Move the window forward one step, then record the count.
     *
     */
    public synchronized long record(long delta) {
        // Without another caller of stepForward, the total covers only the last slices records.
        // With 10 slices it sums the last 10 deltas.
        stepForward();

        head.count.addAndGet(delta);
        return count.addAndGet(delta);
    }

    public long getCount() {
        return count.get();
    }
}
