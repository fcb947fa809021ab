/*
 * Turns a flat list of spans into a forest of SpanLeaf nodes, linking each span to the spans whose
 * parent id equals its span id. getRoots is empty until findRoots runs, which makes a root of each
 * span whose parent id matches no span in the list and then attaches its descendants by a
 * recursive scan, sorting each node's children by start time.
 */
package org.apache.hadoop.fs.shell.trace;

import java.util.ArrayList;
import java.util.List;

import org.apache.htrace.Span;

public class SpanTree {
    private List<SpanLeaf> roots = null;
    private List<Span> spans = null;

    public SpanTree(List<Span> spans) {
        this.spans = spans;
        roots = new ArrayList<SpanLeaf>();
    }

    /**
     * Calling this again appends the same roots a second time.
     */
    public void findRoots() {
        for(Span span : spans) {
            Span fatherSpan = findSpan(span.getParentId());
            if (fatherSpan == null) {
                SpanLeaf root = new SpanLeaf(span);
                roots.add(root);
                findSon(root);
            }
        }
    }

    private void findSon(SpanLeaf spanLeaf) {
        // Each call scans the whole list, so building the tree costs time quadratic in the number
        // of spans.
        for(Span span : spans) {
            if (span.getParentId() == spanLeaf.getSpan().getSpanId()) {
                SpanLeaf child = new SpanLeaf(span);
                spanLeaf.addChild(child);
                findSon(child);
            }
        }

        if (spanLeaf.getChildren() != null) {
            SpanLeaf.sortSpanLeaf(spanLeaf.getChildren());
        }
    }

    private Span findSpan(long spanID) {
        for(Span span : spans) {
            if (span.getSpanId() == spanID) {
                return span;
            }
        }

        return null;
    }

    public List<SpanLeaf> getRoots() {
        return roots;
    }
}
