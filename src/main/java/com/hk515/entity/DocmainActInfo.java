/*
 * Public fields with getters only: with no setters, whatever fills it assigns the fields directly,
 * and unset ints read 0 and unset strings null.
 */
package com.hk515.entity;

/**
 * 医生圈医生-实体类
 */
public class DocmainActInfo {
	public int UserID;
	public String UserName;
	public String TypeName;//职称
	public String ReName;//医院
	public String PicPath;//头像
	public int FocusOnState;//关注状态
	public int ConcernCount;//关注数

	public int getUserID() {
		return UserID;
	}
	public String getUserName() {
		return UserName;
	}
	public String getTypeName() {
		return TypeName;
	}
	public String getReName() {
		return ReName;
	}
	public String getPicPath() {
		return PicPath;
	}
	public int getFocusOnState() {
		return FocusOnState;
	}
	public int getConcernCount() {
		return ConcernCount;
	}
}
