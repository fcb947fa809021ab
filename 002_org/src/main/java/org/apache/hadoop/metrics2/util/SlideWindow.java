package org.apache.hadoop.metrics2.util;

/**
 * A slide window regulates where the data is counted and when to clear the
 * old data
 */
public interface SlideWindow {
    long getWindowSizeInMillis();

    int getSlices();

    /**
     * Drops the oldest slice. Expected once per window size divided by slices.
     */
    void stepForward();
}
