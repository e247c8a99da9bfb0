/*
 * Turns an Apache HttpResponse body into a string, giving "" when the response has no entity.
 */
package com.hk515.common;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 读取请求返回的内容
 */
public class ClientHelper {

	public static String getResponseString(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return "";
		}
		// UTF-8 is only the fallback charset, used when the entity declares none.
		return EntityUtils.toString(entity, "UTF-8");
	}
}
