/*
 * Checks MutableGaugeDouble's arithmetic and that snapshots report only changed values unless all
 * is requested. The helper snapshots the gauge into a new collector record and returns the values
 * added.
 */
package org.apache.hadoop.metrics2.lib;

import static org.apache.hadoop.metrics2.lib.Interns.info;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.apache.hadoop.metrics2.AbstractMetric;
import org.apache.hadoop.metrics2.MetricsRecord;
import org.apache.hadoop.metrics2.impl.MetricsCollectorImpl;
import org.junit.Test;

public class MutableGaugeDoubleTest {
  /** The values the gauge adds to a fresh record. */
  private static List<Number> snapshot(MutableGaugeDouble gauge, boolean all) {
    // A new collector on each call keeps values from earlier snapshots out of the returned list.
    MetricsCollectorImpl collector = new MetricsCollectorImpl();
    gauge.snapshot(collector.addRecord("r"), all);
    List<Number> values = new ArrayList<>();
    MetricsRecord record = collector.getRecords().get(0);
    for (AbstractMetric m : record.metrics()) {
      values.add(m.value());
    }
    return values;
  }

  @Test
  public void snapshotOnlyWhenChangedOrAll() {
    MutableGaugeDouble gauge = new MutableGaugeDouble(info("Load", "load"), 1.5);
    gauge.incr();
    gauge.incr(2.0);
    gauge.decr(0.25);
    // Traced from 1.5: plus 1 gives 2.5, plus 2.0 gives 4.5, minus 0.25 gives 4.25, minus 1 gives
    // 3.25.
    gauge.decr();
    // The first changed-only snapshot emits one value and marks the gauge unchanged, so the next
    // changed-only snapshot emits nothing.
    assertEquals(1, snapshot(gauge, false).size());
    assertEquals(3.25, gauge.value(), 1e-9);
    assertEquals(0, snapshot(gauge, false).size());
    // Passing true emits the value even when nothing has changed.
    assertEquals(3.25, snapshot(gauge, true).get(0).doubleValue(), 1e-9);
    gauge.set(7.0);
    // set counts as a change, so the gauge reports again.
    assertEquals(7.0, snapshot(gauge, false).get(0).doubleValue(), 1e-9);
  }
}
