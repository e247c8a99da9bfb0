/*
 * Pairs a status code with a ReturnInfo; JsonLoading returns one with code 0 and no ReturnInfo
 * when a GET throws IOException.
 */
package com.hk515.entity;

public class JsonResultInfo {
	private int stateCode;//HTTP 状态码
	private ReturnInfo returnInfo;

	public int getStateCode() {
		return stateCode;
	}
	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}
	public ReturnInfo getReturnInfo() {
		return returnInfo;
	}
	public void setReturnInfo(ReturnInfo returnInfo) {
		this.returnInfo = returnInfo;
	}
}
