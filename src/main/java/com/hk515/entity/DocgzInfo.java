/*
 * Plain holder for one user row whose fields are all public, so code may write them directly or
 * through the setters, and both routes reach the same field. Until assigned, the int fields read 0
 * and the strings null, which callers must allow for.
 */
package com.hk515.entity;

/**
 * 关注/粉丝医生-实体类
 */
public class DocgzInfo {
	public int UserID;
	public String UserName;
	public String TypeName;//职称
	public String ReName;//医院
	public String PicPath;//头像
	public int UserType;
	public int FocusOnState;//关注状态
	/**
	 * IsValidation is an int, and nothing here limits which values it may take.
	 */
	public int IsValidation;
	/**
	 * Sex and SexInfo are separate; setting one never updates the other.
	 */
	public int Sex;
	public String SexInfo;
	public String AreaName;

	public int getUserID() {
		return UserID;
	}
	public void setUserID(int userID) {
		UserID = userID;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public String getTypeName() {
		return TypeName;
	}
	public void setTypeName(String typeName) {
		TypeName = typeName;
	}
	public String getReName() {
		return ReName;
	}
	public void setReName(String reName) {
		ReName = reName;
	}
	public String getPicPath() {
		return PicPath;
	}
	public void setPicPath(String picPath) {
		PicPath = picPath;
	}
	public int getUserType() {
		return UserType;
	}
	public void setUserType(int userType) {
		UserType = userType;
	}
	public int getFocusOnState() {
		return FocusOnState;
	}
	public void setFocusOnState(int focusOnState) {
		FocusOnState = focusOnState;
	}
	public int getIsValidation() {
		return IsValidation;
	}
	public void setIsValidation(int isValidation) {
		IsValidation = isValidation;
	}
	public int getSex() {
		return Sex;
	}
	public void setSex(int sex) {
		Sex = sex;
	}
	public String getSexInfo() {
		return SexInfo;
	}
	public void setSexInfo(String sexInfo) {
		SexInfo = sexInfo;
	}
	public String getAreaName() {
		return AreaName;
	}
	public void setAreaName(String areaName) {
		AreaName = areaName;
	}
}
