/*
 * Holds per-section unread counts and two animation flags for the workstation screen.
 * WorkStationActivity reads isPriLetCircleNotCountBool and isMicrointerviewNotCountBool to start
 * the GIF loops and getBusinessInfoNotCount for the information badge. It has no logic: each field
 * is only stored and returned.
 */
package com.hk515.entity;

public class GetBubblingManager {
	private int newVerCount;
	private int microinterviewNotCount;
	private int priLetCircleNotCount;
	private int questionNotCount;
	/**
	 * Zero hides the information badge on the workstation screen; any other value is shown as its
	 * number.
	 */
	private int businessInfoNotCount;
	private int noticeNotCount;
	/**
	 * A single string; nothing here splits or parses it.
	 */
	private String doctorWorkstationImages;
	/**
	 * The two flags are set on their own and are not derived from the matching counts, so a count
	 * above zero does not by itself start an animation.
	 */
	private boolean microinterviewNotCountBool;
	private boolean priLetCircleNotCountBool;
	public String getDoctorWorkstationImages() {
		return doctorWorkstationImages;
	}
	public void setDoctorWorkstationImages(String doctorWorkstationImages) {
		this.doctorWorkstationImages = doctorWorkstationImages;
	}
	public int getNewVerCount() {
		return newVerCount;
	}
	public void setNewVerCount(int newVerCount) {
		this.newVerCount = newVerCount;
	}
	public int getMicrointerviewNotCount() {
		return microinterviewNotCount;
	}
	public void setMicrointerviewNotCount(int microinterviewNotCount) {
		this.microinterviewNotCount = microinterviewNotCount;
	}
	public int getPriLetCircleNotCount() {
		return priLetCircleNotCount;
	}
	public void setPriLetCircleNotCount(int priLetCircleNotCount) {
		this.priLetCircleNotCount = priLetCircleNotCount;
	}
	public int getQuestionNotCount() {
		return questionNotCount;
	}
	public void setQuestionNotCount(int questionNotCount) {
		this.questionNotCount = questionNotCount;
	}
	public int getBusinessInfoNotCount() {
		return businessInfoNotCount;
	}
	public void setBusinessInfoNotCount(int businessInfoNotCount) {
		this.businessInfoNotCount = businessInfoNotCount;
	}
	public int getNoticeNotCount() {
		return noticeNotCount;
	}
	public void setNoticeNotCount(int noticeNotCount) {
		this.noticeNotCount = noticeNotCount;
	}
	public boolean isMicrointerviewNotCountBool() {
		return microinterviewNotCountBool;
	}
	public void setMicrointerviewNotCountBool(boolean microinterviewNotCountBool) {
		this.microinterviewNotCountBool = microinterviewNotCountBool;
	}
	public boolean isPriLetCircleNotCountBool() {
		return priLetCircleNotCountBool;
	}
	public void setPriLetCircleNotCountBool(boolean priLetCircleNotCountBool) {
		this.priLetCircleNotCountBool = priLetCircleNotCountBool;
	}
	
}
