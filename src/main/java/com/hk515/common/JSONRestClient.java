/*
 * A RestClientBase that sends and expects JSON.
 */
package com.hk515.common;

import com.hk515.http.RestClientBase;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 以JSON格式收发的rest客户端
 */
public class JSONRestClient extends RestClientBase {

	public JSONRestClient(String serviceUri) {
		super(serviceUri);
	}

	@Override
	public void buildRequestHeader(HttpRequestBase request) {
		// Replaces the base class header hook with UTF-8 JSON for the body and JSON for the reply.
		request.setHeader("Content-Type", "application/json; charset=utf-8");
		request.setHeader("Accept", "application/json");
	}
}
