/*
 * Data holder for one micro-interview entry: its title and times, its state, the posting doctor's
 * details and the reader's status flags. Each private field has a plain getter and setter and no
 * logic, so nothing checks values or keeps related fields in step.
 */
package com.hk515.entity;

/**
 * 微语动态
 *
 */
public class Interviews {
	private int microInterviewID;
	private String microInterviewTitle;//微访谈名称
	/**
	 * Send, start and end times are plain strings with no parsing or ordering check.
	 */
	private String sendDate;//发送时间
	private String startTime;//开始时间
	private String endTime;//结束时间
	/**
	 * stateName and state are set separately, so the text and the code can differ if only one is
	 * updated.
	 */
	private String stateName;//状态
	private int state;//状态
	private int doctorUserID;//发表人
	private String face;//发表人头像
	private String doctorName;//发表人名称
	private String departmentsName;//所属科室
	/**
	 * Only stored; values other than 1 and 0 are not rejected.
	 */
	private int permission;//是否是会员(1 标识是0标识否)
	/**
	 * Both booleans start false until set.
	 */
	private boolean microIinterViewRead;//未读的是true 
	private boolean subscibe;// 邀访的是true
	/**
	 * An int that defaults to 0; this class defines no codes for it.
	 */
	private int isNamingPic;//是否实名用户
	private String smallPIcPath;//微语图片

	public String getSmallPIcPath() {
		return smallPIcPath;
	}
	public void setSmallPIcPath(String smallPIcPath) {
		this.smallPIcPath = smallPIcPath;
	}
	public int getIsNamingPic() {
		return isNamingPic;
	}
	public void setIsNamingPic(int isNamingPic) {
		this.isNamingPic = isNamingPic;
	}
	public boolean isMicroIinterViewRead() {
		return microIinterViewRead;
	}
	public void setMicroIinterViewRead(boolean microIinterViewRead) {
		this.microIinterViewRead = microIinterViewRead;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getDepartmentsName() {
		return departmentsName;
	}
	public void setDepartmentsName(String departmentsName) {
		this.departmentsName = departmentsName;
	}
	public int getPermission() {
		return permission;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	public boolean isSubscibe() {
		return subscibe;
	}
	public void setSubscibe(boolean subscibe) {
		this.subscibe = subscibe;
	}
	public int getMicroInterviewID() {
		return microInterviewID;
	}
	public void setMicroInterviewID(int microInterviewID) {
		this.microInterviewID = microInterviewID;
	}
	public String getMicroInterviewTitle() {
		return microInterviewTitle;
	}
	public void setMicroInterviewTitle(String microInterviewTitle) {
		this.microInterviewTitle = microInterviewTitle;
	}
	public int getDoctorUserID() {
		return doctorUserID;
	}
	public void setDoctorUserID(int doctorUserID) {
		this.doctorUserID = doctorUserID;
	}
	public String getFace() {
		return face;
	}
	public void setFace(String face) {
		this.face = face;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
	public String getSendDate() {
		return sendDate;
	}
	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}
	public String getStateName() {
		return stateName;
	}
	public void setStateName(String stateName) {
		this.stateName = stateName;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

}
