package com.galvitor.security.client.examples;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/*
 * HttpsURLConnection asks this only for a host name that the server's certificate does not name:
 * accept none of them.
 */
public class DefaultHostVerifier implements HostnameVerifier {
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return false;
	}
	
}
