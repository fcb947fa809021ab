/*
 * Caches what is known about one container id: its ContainerInfo, whether that info is valid, and
 * a cursor over its replica servers. Callers must hold rwLock as each method's comment requires.
 * needUpdate decides whether to refetch the info, and UpdateContainerInfo installs new info and
 * resets the cursor. getNextReplicaServer and incNextReplicaServer walk the replicas in order.
 */
package com.galvitor.baseutils.fsrpcutils;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CidInfo {
	
	public enum CidInfoState {
		StateInvalid,
		StateValid,
		StateFilling;
	}
	
	int cid;
	
	CidInfoState state;
	
	/**
	 * Index into cInfo's AServers list, starting at 0 after every update.
	 */
	int nextReplicaServer;
	
	CLDBProto.ContainerInfo cInfo;
	
	ReentrantReadWriteLock rwLock;
	
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String s = "";
		s = s.concat("cid " + cid);
		s = s.concat(" state " + state);

		if (cInfo == null) {
			return s;
		}
		
		s = s.concat(" master server :");
		if (cInfo.hasMServer()) {
			s = s.concat(Utils.PrintServerIpAddress(cInfo.getMServer()));
		}
		
		s = s.concat(" replica servers :");
		
		for (int i = 0; i < cInfo.getAServersCount(); i++) {
			s = s.concat(Utils.PrintServerIpAddress(cInfo.getAServers(i)));
		}
		
		return s;
	}
	
	/**
	 * Starts with no info and StateInvalid, so the first needUpdate returns true.
	 */
	CidInfo(int cid) {
		this.cid = cid;
		this.state = CidInfoState.StateInvalid;
		this.nextReplicaServer = 0;
		this.cInfo = null;
		this.rwLock = new ReentrantReadWriteLock();
	}
	
	/*
	 * return true if we need to reupdate the containerinfo.
	 * 
	 * Callers should take lock.
	 */
	boolean needUpdate(boolean updateMaster) {
		
		if (state != CidInfoState.StateValid) {
			return true;
		}
		
		if (updateMaster) {
			return !cInfo.hasMServer();
		} 
		
		// Example: with 3 replicas, after three incNextReplicaServer calls the cursor is 3, and 3
		// <= 3 asks for a refresh.
		if (cInfo.getAServersCount() <= nextReplicaServer) {
			return true;
		}
		
		return false;
	}
	
	/*
	 * Callers should take WriteLock.
	 */
	void UpdateContainerInfo(CLDBProto.ContainerInfo cInfo) {
		this.cInfo = cInfo;
		this.state = CidInfoState.StateValid;
		this.nextReplicaServer = 0;
	}
	
	/*
	 *  Callers should take ReadLock.
	 */
	public Common.Server getMasterServer() {
		return cInfo.getMServer();
	}
	
	/*
	 *  Callers should take ReadLock.
	 */
	public Common.Server getNextReplicaServer() {
		// The caller should check needUpdate(false) first, since the cursor may already be past
		// the last replica.
		return cInfo.getAServers(nextReplicaServer);
	}
	
	/*
	 *  Callers should take WriteLock.
	 */
	public void incNextReplicaServer() {
		nextReplicaServer++;
	}
}
