/*
 * Checks PrettyPrintSpanReceiver in two ways. The first test builds the receiver through
 * SpanReceiverBuilder with a file path, traces a root span with two children, and expects the file
 * to keep its earlier line and then hold one bracketed line per span, children indented four
 * spaces, with the annotation line under its span. The second test closes spans on four threads at
 * once and expects none to be lost.
 */
package org.apache.hadoop.fs.shell.trace.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import org.apache.htrace.HTraceConfiguration;
import org.apache.htrace.Sampler;
import org.apache.htrace.SpanReceiver;
import org.apache.htrace.SpanReceiverBuilder;
import org.apache.htrace.Trace;
import org.apache.htrace.TraceScope;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrettyPrintSpanReceiverTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheSpanTreeToTheConfiguredFile() throws Exception {
    File out = tmp.newFile("trace.txt");
    // A line written before the receiver opens the file must survive, so output has to be appended
    // rather than truncating the file.
    Files.write(out.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
    SpanReceiver receiver = new SpanReceiverBuilder(HTraceConfiguration.fromMap(
        Collections.singletonMap("pretty-print-span-receiver.filepath", out.getPath())))
        .spanReceiverClass(PrettyPrintSpanReceiver.class.getName()).build();
    Trace.addReceiver(receiver);
    // Only the root passes Sampler.ALWAYS; the children are started inside its scope.
    try (TraceScope root = Trace.startSpan("root", Sampler.ALWAYS)) {
      try (TraceScope first = Trace.startSpan("first")) {
        Trace.addTimelineAnnotation("note");
        Thread.sleep(5);
      }
      try (TraceScope second = Trace.startSpan("second")) {
        Thread.sleep(5);
      }
    }
    // The receiver is removed and closed before the file is read, so everything it writes must be
    // on disk by then.
    Trace.removeReceiver(receiver);
    receiver.close();

    List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    assertEquals("earlier", lines.get(0));
    // The root line carries no indentation: three numbers in brackets, separated by a colon and a
    // comma, then the span name.
    assertTrue(lines.get(1), lines.get(1).matches("\\[\\d+:\\d+,\\d+\\]root"));
    assertTrue(lines.get(2), lines.get(2).matches(" {4}\\[\\d+:\\d+,\\d+\\]first"));
    // The timeline annotation appears as its own line, after trimming starting with [", directly
    // after the span it belongs to.
    assertTrue(lines.get(3), lines.get(3).trim().startsWith("[\"") && lines.get(3).contains("note"));
    assertTrue(lines.get(4), lines.get(4).matches(" {4}\\[\\d+:\\d+,\\d+\\]second"));
    // Exactly five lines are expected: the earlier line, three span lines and one annotation line.
    assertEquals(5, lines.size());
  }

  @Test
  public void keepsEverySpanFinishedOnSeveralThreads() throws Exception {
    PrettyPrintSpanReceiver receiver = new PrettyPrintSpanReceiver();
    Trace.addReceiver(receiver);
    Thread[] threads = new Thread[4];
    for (int i = 0; i < threads.length; i++) {
      threads[i] = new Thread(() -> {
        // Four threads times 5000 spans gives the 20000 checked below.
        for (int j = 0; j < 5000; j++) {
          Trace.startSpan("span", Sampler.ALWAYS).close();
        }
      });
      threads[i].start();
    }
    for (Thread t : threads) {
      t.join();
    }
    Trace.removeReceiver(receiver);
    // Every closed span must be kept, so any update lost between threads would show up as a count
    // below 20000.
    assertEquals(20000, receiver.getSpans().size());
  }
}
