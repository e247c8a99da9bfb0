/*
 * Implements IJsonLoading with a new HKRestClient per call and turns failures into return values:
 * a POST gives null on any IO or JSON failure, a GET gives a JsonResultInfo with state code 0 on
 * IO failure.
 */
package com.hk515.http;

import com.hk515.common.ErrorLog;
import com.hk515.entity.JsonResultInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过HKRestClient调用后台接口
 */
public class JsonLoading implements IJsonLoading {

	@Override
	public JSONObject postLoading(String methodPath, String jsonData) {
		HKRestClient client = new HKRestClient();
		try {
			String data = client.getStringUsePost(methodPath, jsonData);
			// A body that is not a JSON object throws JSONException here.
			return new JSONObject(data);
		} catch (IOException e) {
			ErrorLog.W("JsonLoading", e);
		} catch (JSONException e) {
			ErrorLog.W("JsonLoading", e);
		}
		return null;
	}

	@Override
	public JsonResultInfo getJsonResultInfoLoading(String methodPath) {
		HKRestClient client = new HKRestClient();
		try {
			return client.getJsonResultInfo(methodPath);
		} catch (IOException e) {
			ErrorLog.W("JsonLoading", e);
			JsonResultInfo info = new JsonResultInfo();
			info.setStateCode(0);
			return info;
		}
	}
}
