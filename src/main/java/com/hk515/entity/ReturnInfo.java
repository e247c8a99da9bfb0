/*
 * Carries a success flag, a code, a message and a JSONObject; only returnCode has a getter, so the
 * other three can be set but not read back through this class.
 */
package com.hk515.entity;

import org.json.JSONObject;

public class ReturnInfo {
	private boolean success;
	private String returnCode;
	private String returnMessage;
	private JSONObject returnData;

	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}
	public void setReturnData(JSONObject returnData) {
		this.returnData = returnData;
	}
}
