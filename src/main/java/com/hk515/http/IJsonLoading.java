package com.hk515.http;

import com.hk515.entity.JsonResultInfo;

import org.json.JSONObject;

/**
 * 调用后台接口
 */
public interface IJsonLoading {

	/**
	 * POST提交JSON数据
	 * @param methodPath 接口路径
	 * @param jsonData JSON数据
	 * @return 返回的JSON对象，网络失败时为null
	 */
	JSONObject postLoading(String methodPath, String jsonData);

	/**
	 * GET请求
	 * @param methodPath 接口路径（含参数）
	 * @return 请求结果，网络失败时状态码为0
	 */
	JsonResultInfo getJsonResultInfoLoading(String methodPath);
}
