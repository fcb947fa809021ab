/*
 * Buffers the spans handed in by the tracing library and, when closed, prints them as an indented
 * tree ordered by start time, either to standard output or appended to the file named by the
 * configuration key. receiveSpan only stores spans under the object lock; close builds a SpanTree
 * from the buffer, sorts its roots, prints each node in preorder with four spaces of indent per
 * depth level, and then closes the file writers. Each node shows its duration, start and stop
 * millis, and description, followed by a bracketed list of its timeline annotations aligned under
 * the description.
 */
package org.apache.hadoop.fs.shell.trace.impl;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.shell.trace.SpanLeaf;
import org.apache.hadoop.fs.shell.trace.SpanTree;
import org.apache.htrace.HTraceConfiguration;
import org.apache.htrace.Span;
import org.apache.htrace.SpanReceiver;
import org.apache.htrace.TimelineAnnotation;

public class PrettyPrintSpanReceiver implements SpanReceiver {
    public static final Log LOG = LogFactory.getLog(PrettyPrintSpanReceiver.class);
    private static final String FILEPATH_KEY = "pretty-print-span-receiver.filepath";
    private final List<Span> spans;
    private String filePath;
    /**
     * Screen output is the default; configure turns it off only when a non-empty file path is set.
     */
    private boolean isScreenOut = true;
    private FileWriter fwriter;
    private BufferedWriter bwriter;

    private static final int SPACE_NUM = 4;
    private static final String SPACE = " ";
    
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public PrettyPrintSpanReceiver() {
        spans = new ArrayList<Span>();
    }

    public PrettyPrintSpanReceiver(HTraceConfiguration conf) {
        spans = new ArrayList<Span>();

        configure(conf);
    }

    /**
     * An IOException from opening the file is rethrown unchecked; the no-argument constructor
     * never calls this, so that receiver prints to the screen.
     */
    public void configure(HTraceConfiguration conf) {
        filePath = conf.get(FILEPATH_KEY);
        if (filePath == null || filePath.isEmpty()) {
            LOG.info("There is no file configuration.");
        } else {
            isScreenOut = false;
            try {
                // Opened in append mode, so text already in the file is kept.
                fwriter = new FileWriter(filePath, true);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            bwriter = new BufferedWriter(fwriter);
        }
    }

    @Override
    public synchronized void receiveSpan(Span span) {
        spans.add(span);
    }

    private String getPrettyPrintSpan(Span span, int currentTabs) {
    	StringBuffer sb = new StringBuffer();
    	long costTimeMillis = span.getStopTimeMillis() - span.getStartTimeMillis();
    	// For a span that starts at 1000 and stops at 1250, this yields "[250:1000,1250]", and the
    	// description follows it with no space.
    	String timeStr = String.format("[%d:%d,%d]", costTimeMillis, 
    							span.getStartTimeMillis(), span.getStopTimeMillis());
    	sb.append(getSpaces(currentTabs)).append(timeStr).append(span.getDescription()).append(LINE_SEPARATOR);
    	
    	List<TimelineAnnotation> timelineAnnotations = span.getTimelineAnnotations();
    	if (timelineAnnotations.size() > 0) {
    		// Indenting by the node indent plus the width of the time prefix puts the bracket
    		// under the first character of the description; each annotation line below it gets one
    		// extra space to clear the bracket.
    		sb.append(getSpaces(timeStr.length() + currentTabs)).append("[");
    		for(TimelineAnnotation tla : timelineAnnotations) {
    			sb.append("\"").append(tla.toString()).append("\"").append(",").append(LINE_SEPARATOR)
    				.append(getSpaces(timeStr.length() + currentTabs + 1));
    		}
    		
    		// drop the trailing comma, line separator and indentation after the last annotation
    		sb = sb.delete(sb.length() - 
    				1 - LINE_SEPARATOR.length() - currentTabs -1 - timeStr.length(), sb.length());
    		sb.append("]").append(LINE_SEPARATOR);
    	}
    	
    	return sb.toString();
    }
    
    private String getSpaces(int spaceNums) {
    	StringBuffer sb = new StringBuffer();
    	for(int i=0; i<spaceNums; i++) {
    		sb.append(SPACE);
    	}
    	
    	return sb.toString();
    }
    
    private void printLeaf(SpanLeaf spanLeaf, int depth) {
    	// The indent is four spaces per depth level, so a node at depth 2 is indented 8 spaces.
    	String ppsStr = getPrettyPrintSpan(spanLeaf.getSpan(), SPACE_NUM * depth);
    	if (isScreenOut) {
            System.out.print(ppsStr);
        } else {
            try {
                bwriter.write(ppsStr);
                // Flushing after each node puts its text in the file at once; a failed write is
                // only logged, and its children are still printed.
                bwriter.flush();
            } catch (IOException e) {
                LOG.error("Error when writing to file: " + filePath, e);
            }
        }
    	
    	if (spanLeaf.getChildren() != null) {
    		// All children print at the same depth, one level deeper than this node.
    		++depth;
    		for(SpanLeaf child : spanLeaf.getChildren()) {
    			printLeaf(child, depth);
    		}
    	}
    }

    @Override
    public synchronized void close() {
        // Spans are written only here, so nothing received before close appears in the output
        // until then.
        printResult();

        if (!isScreenOut) {
            try {
                fwriter.close();
            } catch (IOException e) {
                LOG.error("Error closing filewriter for file: " + filePath, e);
            }
            try {
                bwriter.close();
            } catch (IOException e) {
                LOG.error("Error closing bufferedwriter for file: " + filePath, e);
            }
        }
    }

    private void printResult() {
    	SpanTree spanTree = new SpanTree(spans);
    	spanTree.findRoots();
    	// findRoots sorts only child lists, so the roots are put in start-time order here.
    	SpanLeaf.sortSpanLeaf(spanTree.getRoots());
    	
    	List<SpanLeaf> roots = spanTree.getRoots();
    	for(SpanLeaf leaf : roots) {
    		printLeaf(leaf, 0);
    	}
    }

    /**
     * Returns the same list receiveSpan appends to, not a copy.
     */
    public List<Span> getSpans() {
        return spans;
    }
}
