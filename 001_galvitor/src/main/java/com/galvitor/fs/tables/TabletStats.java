/*
 * Lists a table's tablets page by page and fetches statistics for each listed tablet in the
 * background. The tablet scanner is opened lazily on first use and then kept, so getNumTablets and
 * getTablets share it. getTablets picks a page of tablets and submits one stat request per tablet
 * to a thread pool shared by every instance, keeping the futures by tablet. getTabletStatResponse
 * then waits on one of those futures, so it must follow a getTablets call that returned that
 * tablet.
 */
package com.galvitor.fs.tables;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver.TabletDesc;
import com.galvitor.fs.proto.Dbserver.TabletStatResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class TabletStats {
    private final Logger LOG = Logger.getLogger(TabletStats.class);

    /**
     * Static, so all TabletStats instances share these ten threads and at most ten stat requests
     * run at once; each getTablets call queues one task per returned tablet.
     */
    private static ExecutorService tabletStatRpcService = Executors.newFixedThreadPool(10);
    /**
     * Replaced on every getTablets call, so only tablets from the latest page can be looked up.
     */
    private Map<TabletDesc, Future<TabletStatResponse>> futureResponses;
    private final Path path;
    private final String indexFid;
    private final MapRFileSystem fs_;
    private MapRTabletScanner scanner_;

    private boolean isInited() {
        return scanner_ != null;
    }

    public TabletStats(MapRFileSystem fs, Path path) {
        this(fs, path, null);
    }

    public TabletStats(MapRFileSystem fs, Path path, String indexFid) {
        this.fs_ = fs;
        this.path = path;
        this.indexFid = indexFid;
        this.scanner_ = null;
    }

    /**
     * Opens the scanner at most once per instance. After a failure scanner_ stays null, so the
     * next call tries again; the error is logged here and rethrown to the caller.
     */
    private void ensureInitialized() throws IOException {
        if (isInited()) {
            return;
        }
        try {
            this.scanner_ = fs_.getTabletScanner(path, indexFid);
        } catch (IOException e) {
            LOG.error("Failed to load tablets for table " + path + ", error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns 0 when the scanner cannot be opened, the same result as a table with no tablets.
     */
    public long getNumTablets() {
        try {
            ensureInitialized();
        } catch (IOException e) {
            LOG.error("Failed to estimate number of tablets for table " + path + ", error: " + e.getMessage());
            return 0;
        }
        return scanner_.getTotal();
    }

    public List<TabletDesc> getTablets(int start, int limit) {
        List<TabletDesc> tablets = Lists.newArrayList();
        TabletDesc nextTablet;
        try {
            ensureInitialized();
            // skip the first 'start' tablets, then collect up to 'limit' tablets
            while ((nextTablet = scanner_.next()) != null) {
                if (start > 0) {
                    start--;
                    continue;
                }
                if (start == 0 && limit > 0) {
                    tablets.add(nextTablet);
                    limit--;
                }
                // Example: start=2 and limit=3 over tablets A to F skips A and B, adds C, D and E,
                // then stops here without reading F. A limit of 0 stops at the first tablet after
                // the skip without adding anything.
                if (limit == 0) {
                    break;
                }
            }
            futureResponses = Maps.newHashMap();
            for (final TabletDesc tablet : tablets) {
                futureResponses.put(tablet, tabletStatRpcService.submit(new Callable<TabletStatResponse>() {
                    @Override
                    public TabletStatResponse call() {
                        try {
                            return fs_.getTabletStat(path, tablet.getFid());
                        } catch (Exception ioe) {
                            LOG.error("Error fetching tablet stats for fid: " + tablet.getFid(), ioe);
                            return null;
                        }
                    }
                }));
            }
            return tablets;
        } catch (IOException e) {
            // A scanner that cannot be opened yields null rather than an empty list, and
            // futureResponses is left as it was.
            return null;
        }
    }

    public TabletStatResponse getTabletStatResponse(TabletDesc tablet) throws InterruptedException, ExecutionException {
        // Blocks until that tablet's request finishes. The lookup uses TabletDesc equality against
        // the keys stored by the latest getTablets call.
        return futureResponses.get(tablet).get();
    }
}
