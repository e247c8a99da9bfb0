/*
 * Four public fields with getters only; they are filled by direct assignment, and unset strings
 * stay null.
 */
package com.hk515.entity;

/**
 * 邀请的医生-实体类
 */
public class DocseasonsActInfo {
	public int UserID;
	public String UserName;
	public String InviteContent;//邀请内容
	public String PicPath;

	public int getUserID() {
		return UserID;
	}
	public String getUserName() {
		return UserName;
	}
	public String getInviteContent() {
		return InviteContent;
	}
	public String getPicPath() {
		return PicPath;
	}
}
