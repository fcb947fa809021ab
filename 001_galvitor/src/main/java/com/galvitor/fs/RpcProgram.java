package com.galvitor.fs;

/**
 * Handler for incoming RPC requests; receives the call context together with the raw request
 * bytes.
 */
public interface RpcProgram {
    /**
     * Called when an RPC request has been received.
     */
    void requestArrived(RpcCallContext context, byte[] rpcRequestData);
}
