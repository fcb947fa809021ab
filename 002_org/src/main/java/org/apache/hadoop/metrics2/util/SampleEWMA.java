package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;

/**
 * An exponentially weighted moving average of samples, stepped once per whole interval: the first
 * sample sets the value; a later sample is applied with weight alpha once for each whole interval
 * that passed since the last step, and samples within the same interval change nothing.
 */
public class SampleEWMA {
  private static final double MILLIS_PER_MINUTE = 60 * 1000;

  private final long intervalNanos;
  private final double alpha;
  private boolean initialized = false;
  private long lastTickNanos;
  private double value = 0.0;

  public SampleEWMA(long interval, long period, TimeUnit unit) {
    this.intervalNanos = unit.toNanos(interval);
    this.alpha = 1 - Math.exp(-((double) unit.toMillis(interval))
        / unit.toMinutes(period) / MILLIS_PER_MINUTE);
  }

  public synchronized void update(double sample) {
    long now = System.nanoTime();
    if (!initialized) {
      value = sample;
      lastTickNanos = now;
      initialized = true;
      return;
    }
    long intervals = (now - lastTickNanos) / intervalNanos;
    for (long i = 0; i < intervals; i++) {
      value = alpha * sample + (1.0 - alpha) * value;
    }
    lastTickNanos += intervals * intervalNanos;
  }

  public synchronized double getCurrentValue() {
    return value;
  }
}
