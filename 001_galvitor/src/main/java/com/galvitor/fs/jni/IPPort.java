package com.galvitor.fs.jni;

/**
 * JNI object to hold ip addresses and port information
 */

public class IPPort {
	/**
	 * Each address is held in one int, and all of them share the single port below.
	 */
	public int[] ips;
	public int port;
}
