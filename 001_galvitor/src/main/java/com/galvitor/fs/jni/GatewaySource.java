package com.galvitor.fs.jni;

/**
 * JNI object to get gateway information
 *
 */

public class GatewaySource {
	/**
	 * Public so that native code can set it directly.
	 */
	public int source;
}
