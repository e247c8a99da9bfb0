/*
 * A plain holder for one blacklist entry, with one getter and one setter per field and no checks
 * or conversions.
 */
package com.hk515.entity;

/**
 * 黑名单-实体类
 */
public class BlackInfo {
	/**
	 * There is only the default constructor, so the int fields read 0 and the String fields read
	 * null until their setters are called.
	 */
	private int userID;
	private String userName;
	private String typeName;
	private String reName;
	private String picPath;
	private int userType;
	/**
	 * sex and sexInfo are separate fields, and setting one never updates the other, so whatever
	 * fills an entry must set both for them to agree.
	 */
	private int sex;
	private String sexInfo;
	private String areaName;

	public int getUserID() {
		return userID;
	}
	public void setUserID(int userID) {
		this.userID = userID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public String getReName() {
		return reName;
	}
	public void setReName(String reName) {
		this.reName = reName;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public String getSexInfo() {
		return sexInfo;
	}
	public void setSexInfo(String sexInfo) {
		this.sexInfo = sexInfo;
	}
	public String getAreaName() {
		return areaName;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
