/*
 * Declares native entry points for both sides of an RPC layer; the class has only static members
 * and is never instantiated. Client code obtains a long binding handle from a createBinding method
 * and passes it to sendRequest, doNotTimeout, setAllowImpersonation, getIpPortFromBinding and
 * finally closeBinding. Server code initialises with one of the init methods, registers program
 * ids, takes requests through waitForRequest into an RpcCallContext, and answers or rejects each
 * call by its long uuid.
 */
package com.galvitor.fs.jni;

import com.galvitor.fs.RpcCallContext;

public abstract class RpcNative {
    /**
     * Addresses and ports are plain ints; the returned long is the handle every binding-based
     * method takes.
     */
    public static native long createBindingFor(int address, int port, String sockPath, int flags);
    public static native long createBindingOnServerFor(int address, int port, String sockPath, int flags, int sourceAddress);
    public static native long createBindingForIps(int[] ips, int port,String sockPath, int flags);
    public static native long createBindingForIpsWithSrcPort(int[] ips, int port, int srcPort, String interfaceControlledPorts, int flags);
    /**
     * The methods ending in 2 match their namesakes but add an rpcFlags argument.
     */
    public static native long createBindingFor2(int address, int port, String sockPath, int flags, int rpcFlags);
    public static native long createBindingForIps2(int[] ips, int port,String sockPath, int flags, int rpcFlags);
    public static native long createBindingForIpsWithSrcPort2(int[] ips, int port, int srcPort, String interfaceControlledPorts, int flags, int rpcFlags);
    public static native long getIpPortFromBinding(long binding);
    public static native void shrinkSlabs();
    public static native void copyRpcSlabInfo();
    public static native void doNotTimeout(long binding);
    public static native void setAllowImpersonation(long binding);

    protected static final native int init(int port, String sockPath);
    protected static final native int initServer(int sourceIP, int port, String sockPath);
    protected static final native int initAndExport(int port, String sockPath, int[] reqNums);
    protected static final native int initAndExportServer(String sockPath, int backlogSize, int sourceIP, String gttPath, int[] reqNums, long execFlowHandle, int execFlowLen);
    /**
     * Takes a version and number pair with the encoded request bytes and hands back the bytes
     * returned by the native call.
     */
    protected static final native byte[] sendRequest(long binding, int vers, int nums, byte[] request);
    /**
     * Replies are matched to calls by uuid; the async form can also mark the reply as an error.
     */
    protected static native void sendReply(long binding, long uuid, byte[] reply);
    protected static native void sendReplyAsync(long binding, long uuid, byte[] reply, boolean is_error);
    protected static native void rejectCall(long binding, long uuid);
    protected static native void registerProgramId(int pnum, int version);
    protected static native byte[] waitForRequest(RpcCallContext context, int n);
    protected static native byte[] getTicketFromContext(long uuid);

    protected static native void closeBinding(long binding);

    protected static final native int initializeRpcGuts(long flags);
    public static final native int getIPStatSize();
}
