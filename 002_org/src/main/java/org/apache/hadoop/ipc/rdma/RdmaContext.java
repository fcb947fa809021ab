package org.apache.hadoop.ipc.rdma;

/**
 * This class represent the context id of a rdma connection
 *
 */
public class RdmaContext {
	private int contextId = -1;
	
	public int getContextId() {
		return this.contextId;
	}
	
	public void setContextId(int id) {
		contextId  = id;
	}
	
	private RdmaContext() {
		
	}
	
	/**
	 * Returns a new instance on every call, with contextId -1 until set.
	 */
	public static RdmaContext getInstance() {
		return new RdmaContext();
	}
}
