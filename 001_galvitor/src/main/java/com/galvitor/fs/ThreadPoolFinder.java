package com.galvitor.fs;

import java.util.concurrent.ExecutorService;

/**
 * Finds the thread pool on which to perform work associated with a
 * particular RPC call context.
 */
public interface ThreadPoolFinder {
    ExecutorService getThreadPool(RpcCallContext context);
}
