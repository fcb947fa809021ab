/*
 * Wraps a trace span as a tree node that gathers child nodes, and orders lists of such nodes by
 * their span's start time.
 */
package org.apache.hadoop.fs.shell.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.htrace.Span;

public class SpanLeaf {
    private Span span = null;
    /**
     * Stays null until the first addChild, so getChildren returns null rather than an empty list
     * for a node without children, and callers must check for that.
     */
    private List<SpanLeaf> children = null;

    public SpanLeaf(Span span) {
        this.span = span;
    }

    public void addChild(SpanLeaf child) {
        if (children == null) {
            children = new ArrayList<SpanLeaf>();
        }

        children.add(child);
    }

    public Span getSpan() {
        return span;
    }

    public List<SpanLeaf> getChildren() {
        return children;
    }

    /**
     * Sorts the given list in place by ascending start time; Collections.sort is stable, so nodes
     * with equal start times keep their insertion order.
     */
    public static void sortSpanLeaf(final List<SpanLeaf> spanLeafs) {
        Collections.sort(spanLeafs, new Comparator<SpanLeaf>() {
            @Override
            public int compare(SpanLeaf o1, SpanLeaf o2) {
                return Long.compare(o1.getSpan().getStartTimeMillis(), o2.getSpan().getStartTimeMillis());
            }
        });
    }
}
