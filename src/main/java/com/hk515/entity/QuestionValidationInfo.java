/*
 * Holds one verification record keyed by verificationID, linking userID to a byUserID with that
 * user's name and type, a creation time, two int state fields and text for sex and area. Every
 * field is private behind a getter and setter that store values unchanged, so ints read 0 and
 * strings null until set.
 */
package com.hk515.entity;

/**
 * 患者验证-实体类
 */
public class QuestionValidationInfo {
	private int verificationID;
	private int userID;
	private int byUserID;
	private String byUserName;
	private int byUserTypeID;
	private String createTime;
	/**
	 * isValidation is an int, as in DocgzInfo, and nothing here restricts its values.
	 */
	private int isValidation;
	private int sendValidationType;
	private String sexInfo;
	/**
	 * sexInfo and areaName are text only; unlike DocgzInfo there is no numeric sex field beside
	 * them.
	 */
	private String areaName;

	public int getVerificationID() {
		return verificationID;
	}
	public void setVerificationID(int verificationID) {
		this.verificationID = verificationID;
	}
	public int getUserID() {
		return userID;
	}
	public void setUserID(int userID) {
		this.userID = userID;
	}
	public int getByUserID() {
		return byUserID;
	}
	public void setByUserID(int byUserID) {
		this.byUserID = byUserID;
	}
	public String getByUserName() {
		return byUserName;
	}
	public void setByUserName(String byUserName) {
		this.byUserName = byUserName;
	}
	public int getByUserTypeID() {
		return byUserTypeID;
	}
	public void setByUserTypeID(int byUserTypeID) {
		this.byUserTypeID = byUserTypeID;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getIsValidation() {
		return isValidation;
	}
	public void setIsValidation(int isValidation) {
		this.isValidation = isValidation;
	}
	public int getSendValidationType() {
		return sendValidationType;
	}
	public void setSendValidationType(int sendValidationType) {
		this.sendValidationType = sendValidationType;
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
