/*
 * Declares two version-check operations on an IJsonLoading source, one returning an int result and
 * one returning nothing.
 */
package com.hk515.upgrade;

import com.hk515.http.IJsonLoading;

public interface IVersion {

	//检查更新版本
	/**
	 * @param json 传参数
	 * @param number 返回判断更新版本初始值
	 * @return number-1or0
	 */
	int validateUpdate(IJsonLoading json,int number);
	/**
	 *@param json 传参数
	 */
	void validateUpdate(IJsonLoading json);
	
}
