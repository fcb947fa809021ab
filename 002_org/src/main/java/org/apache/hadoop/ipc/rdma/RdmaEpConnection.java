package org.apache.hadoop.ipc.rdma;

/**
 * This class is used to hold all the information about the RdmaConnection
 */
public class RdmaEpConnection {
	// This is the server side id
	private int epId = -1;
	
	// This is real ClientPort Used
	private int clientPort = -1;
	
	// This is real ClientIP Used
	private String clientIP = "";
	
	/**
	 * Leaves epId and clientPort at -1 and clientIP empty until init or the setters run.
	 */
	public RdmaEpConnection() {
		
	}
	
	public RdmaEpConnection(int id, String ip, int port) {
		this.epId = id;
		this.clientIP = ip;
		this.clientPort = port;
	}
	
	public int getEpId() {
		return epId;
	}

	public void setEpId(int epId) {
		this.epId = epId;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	/**
	 * Overwrites all three fields, matching the three-argument constructor.
	 */
	public void init(int id, String ip, int port) {
		this.epId = id;
		this.clientIP = ip;
		this.clientPort = port;
	}
}
