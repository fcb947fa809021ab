package com.galvitor.fs.jni;

import java.util.LinkedList;

/**
 * Pairs a request with an optional callback queue that receives the request and response lists
 * unchanged.
 */
public class MapRAsyncRpc {
	Object request;

	MapRCallBackQueue cbq;

	Object getAsyncRequest() {
		return request;
	}

	// Runs the callback chain, if one is set, for the given requests and responses
	public void callback(LinkedList<Object> requests,
			LinkedList<Object> responses) {
		if (cbq != null)
			cbq.runCallbackChain(requests, responses);
	}
}
