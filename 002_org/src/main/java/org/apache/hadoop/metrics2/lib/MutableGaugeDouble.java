package org.apache.hadoop.metrics2.lib;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.metrics2.MetricsInfo;
import org.apache.hadoop.metrics2.MetricsRecordBuilder;

/**
 * A mutable gauge double, which
 * allows more fine grained calculations than a gauge long
 */

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class MutableGaugeDouble extends MutableGauge {

  /**
   * Every update reads, changes and stores this field under the instance lock, which keeps those
   * steps atomic.
   */
  private Double value = 0.0;

  MutableGaugeDouble(MetricsInfo info, double initValue) {
    super(info);
    this.value = initValue;
  }

  public synchronized double value() {
    return value;
  }

  /**
   * Increment by 1
   */
  @Override
  public synchronized void incr() {
    value++;
    setChanged();
  }

  /**
   * Increment by delta
   */
  public synchronized void incr(double delta) {
    value += delta;
    setChanged();
  }

  /**
   * decrement by 1
   */
  @Override
  public synchronized void decr() {
    value--;
    setChanged();
  }

  /**
   * decrement by delta
   */
  public synchronized void decr(double delta) {
    value -= delta;
    setChanged();
  }

  /**
   * Set the value to gauge
   * @param value to set
   */
  public synchronized void set(double value) {
    this.value = value;
    setChanged();
  }

  @Override
  public synchronized void snapshot(MetricsRecordBuilder builder, boolean all) {
    // Holding the same lock as the mutators means no update can land between reading the value and
    // clearing the flag, so none goes unreported.
    if (all || changed()) {
      builder.addGauge(info(), value());
      clearChanged();
    }
  }
}
