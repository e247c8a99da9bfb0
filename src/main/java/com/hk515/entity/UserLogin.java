/*
 * Keeps a logged-in user's details as strings behind getters and setters, storing each value
 * unchanged; even the id and userType are text, so numeric use needs a parse.
 */
package com.hk515.entity;

/**
 * 登录用户（由 PropertiesManage 从 doc.cfg 读出）
 */
public class UserLogin {
	private String loginName;
	private String password;
	private String isExperienceState;//资格认证状态，"2"标识已通过
	/**
	 * loginState has a setter but no getter, so once set it cannot be read back through this
	 * class.
	 */
	private String loginState;
	private String doctorName;
	private String userType;
	private String id;//用户ID
	private String phone;
	/**
	 * qualificationPic is stored as given; nothing here loads or checks it.
	 */
	private String qualificationPic;
	/**
	 * passwordDecrypt and password are separate fields; setting one never changes the other.
	 */
	private String passwordDecrypt;

	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getIsExperienceState() {
		return isExperienceState;
	}
	public void setIsExperienceState(String isExperienceState) {
		this.isExperienceState = isExperienceState;
	}
	public void setLoginState(String loginState) {
		this.loginState = loginState;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getQualificationPic() {
		return qualificationPic;
	}
	public void setQualificationPic(String qualificationPic) {
		this.qualificationPic = qualificationPic;
	}
	public String getPasswordDecrypt() {
		return passwordDecrypt;
	}
	public void setPasswordDecrypt(String passwordDecrypt) {
		this.passwordDecrypt = passwordDecrypt;
	}
}
