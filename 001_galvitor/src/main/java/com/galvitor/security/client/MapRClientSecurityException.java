/*
 * Checked IOException subtype for MapR client security failures, built from a message, a cause, or
 * both.
 */
package com.galvitor.security.client;

import java.io.IOException;

public class MapRClientSecurityException extends IOException {
	public MapRClientSecurityException(String msg) {
		super(msg);
	}
	
	public MapRClientSecurityException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public MapRClientSecurityException(Throwable t) {
		super(t);
	}
}
