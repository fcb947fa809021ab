package com.galvitor.security.client.examples;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/*
 * Accept every host name.
 */
public class DefaultHostVerifier implements HostnameVerifier {
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
	
}
