/*
 * Wraps one HttpClient bound to a base service URI and offers GET and POST helpers. Each helper
 * appends a method path, lets the subclass add headers, executes the request, and returns either
 * the raw body or a JsonResultInfo pairing the HTTP status with a ReturnInfo parsed from the body.
 * The client and URI are set once in the constructor and shared by every call on the instance.
 */
package com.hk515.http;

import android.util.Log;

import com.hk515.common.ClientHelper;
import com.hk515.entity.JsonResultInfo;
import com.hk515.entity.ReturnInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RestClientBase {

	/* rest service uri */
	protected String serviceUri;
	protected DefaultHttpClient httpClient ;
	/**
	 * HttpClient reads these timeouts in milliseconds, so both the socket read wait and the
	 * connect wait are 500 seconds.
	 */
	protected final static int TIME_OUT_DELAY = 500000;

	public RestClientBase(String serviceUri) {
		this.httpClient = new DefaultHttpClient();
		this.httpClient.getParams()
				.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
						TIME_OUT_DELAY);
		this.httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
		this.serviceUri = serviceUri;
	}

	/*
	 * getJsonResult by HttpGet
	 */
	public JsonResultInfo getJsonResultInfo(String methodUri) throws IOException {
		HttpGet httpGet = new HttpGet(generateFullMethodUri(methodUri));
		return getRequestResultReturnInfo(httpGet);

	}
	/*
	 * getString by HttpGet
	 */
	public String getString(String methodUri) throws IOException {
		HttpGet httpGet = new HttpGet(generateFullMethodUri(methodUri));
		Log.i("methodUri",methodUri+"1111");
		Log.i("httpGet",httpGet.toString()+"222");
		return getRequestResultStr(httpGet);

	}
	/**
	 * 子类实现
	 * @param request
	 */
	public abstract void buildRequestHeader(HttpRequestBase request);

	protected JsonResultInfo getRequestResultReturnInfo(HttpRequestBase request)
			throws IOException {
		// Every request path calls buildRequestHeader right before execute, so subclass headers
		// apply to GET and POST alike.
		buildRequestHeader(request);
		HttpResponse response = this.httpClient.execute(request);
		int code = response.getStatusLine().getStatusCode();
		JsonResultInfo info = new JsonResultInfo();
		
		// The body is parsed whatever the status code is; the caller checks getStateCode, and
		// Version, for example, treats only 200 as usable.
		info.setReturnInfo(buildReturnInfo(ClientHelper
				.getResponseString(response)));
		info.setStateCode(code);
		return info;
	}

	/*
	 * httpResponse Result To String
	 */
	protected String getRequestResultStr(HttpRequestBase request)
			throws IOException {
		buildRequestHeader(request);
		HttpResponse response = this.httpClient.execute(request);
		String requestString =ClientHelper
				.getResponseString(response);
		Log.d("RequestResult",requestString);
		System.out.print(requestString);
		return requestString;
		
	}

	protected String generateFullMethodUri(String methodUrl) {

		// This is plain concatenation with no separator added, so a base ending in a slash plus
		// UserService/GetVersionCode gives base/UserService/GetVersionCode.
		return this.serviceUri + methodUrl;
	}
	
	/*
	 * getJsonResultInfoUsePost by HttpPost
	 */
	public JsonResultInfo getJsonResultInfoUsePost(String methodUri, String postData)
			throws IOException {

		// The string is sent as a UTF-8 encoded entity.
		return getJsonResultInfoUsePost(methodUri, new StringEntity(postData, "utf-8"));

	}

	/*
	 * getStringUsePost by HttpPost
	 */
	public String getStringUsePost(String methodUri, String postData)
			throws IOException {

		return getStringUsePost(methodUri, new StringEntity(postData, "utf-8"));

	}
	/*
	 * getStringUsePost by HttpPost
	 */
	public String getStringUsePost(String methodUri, StringEntity postEntity)
			throws IOException {

		HttpPost httpPost = new HttpPost(generateFullMethodUri(methodUri));
		// A null entity yields a POST with no body.
		if (postEntity != null) {
			httpPost.setEntity(postEntity);
		}

		return getRequestResultStr(httpPost);

	}
	
	public JsonResultInfo getJsonResultInfoUsePost(String methodUri,
			StringEntity postEntity) throws IOException {

		HttpPost httpPost = new HttpPost(generateFullMethodUri(methodUri));
		if (postEntity != null) {
			httpPost.setEntity(postEntity);
		}

		return getRequestResultReturnInfo(httpPost);

	}
	
	
	public ReturnInfo buildReturnInfo(String jsonstr) {
		ReturnInfo retInfo = new ReturnInfo();
		try {
			JSONObject jsonObject = new JSONObject(jsonstr);
			retInfo.setReturnCode(jsonObject.getString("ReturnCode"));
			try {
				// ReturnData is optional: if it is absent or is not a JSON object, the inner catch
				// leaves it null and parsing continues.
				retInfo.setReturnData(jsonObject.getJSONObject("ReturnData"));
			} catch (Exception ex) {

				retInfo.setReturnData(null);
			}
			retInfo.setReturnMessage(jsonObject.getString("ReturnMessage"));
			retInfo.setSuccess(jsonObject.getBoolean("IsSuccess"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retInfo;
	}
}
