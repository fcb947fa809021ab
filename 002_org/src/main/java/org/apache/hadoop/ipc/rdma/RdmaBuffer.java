/*
 * Holds a ByteBuffer tagged with three int ids, each -1 until a constructor, setter or init
 * assigns it; init refills all four fields of an existing instance in one call.
 */
package org.apache.hadoop.ipc.rdma;

import java.nio.ByteBuffer;

public class RdmaBuffer {
	private int id = -1;
	private int ctxId = -1;
	private int epId = -1;
	private ByteBuffer buffer;
	
	public RdmaBuffer() {
		
	}
	
	public RdmaBuffer(int id, int ctxId, int epId, ByteBuffer bb, boolean isUsed) {
		this.id = id;
		this.ctxId = ctxId;
		this.epId = epId;
		buffer = bb;
	}
	
	public void setEpId(int epId) {
		this.epId = epId;
	}
	
	public int getEpId() {
		return epId;
	}

	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getCtxId() {
		return ctxId;
	}
	
	public void setCtxId(int ctxId) {
		this.ctxId = ctxId;
	}
	
	/**
	 * Overwrites every field, so a reused instance keeps nothing from its previous assignment.
	 */
	public void init(int id, int ctxId, int epId, ByteBuffer bb) {
		this.id = id;
		this.ctxId = ctxId;
		this.epId  = epId;
		this.buffer = bb;
	}
}
