/*
 * Holds an interview's introduction text, its date and state, and a doctor's details, each private
 * behind a getter and setter that store the value unchanged. Nothing is parsed or validated, so
 * unset strings read null and unset ints 0.
 */
package com.hk515.entity;

/**
 * 微访谈介绍
 */
public class InterviewsIntroduce {
	private String title;
	private String content;
	/**
	 * dateInfo is a ready-made string; no date type or format is enforced.
	 */
	private String dateInfo;
	private int state;
	/**
	 * stateInfo is set on its own and never derived from state, so the two agree only if the
	 * caller sets both.
	 */
	private String stateInfo;
	private int doctorUserID;
	private String doctorName;
	private String typeName;
	private String reName;
	private String face;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDateInfo() {
		return dateInfo;
	}
	public void setDateInfo(String dateInfo) {
		this.dateInfo = dateInfo;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getStateInfo() {
		return stateInfo;
	}
	public void setStateInfo(String stateInfo) {
		this.stateInfo = stateInfo;
	}
	public int getDoctorUserID() {
		return doctorUserID;
	}
	public void setDoctorUserID(int doctorUserID) {
		this.doctorUserID = doctorUserID;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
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
	public String getFace() {
		return face;
	}
	public void setFace(String face) {
		this.face = face;
	}
}
