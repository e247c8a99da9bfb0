/*
 * Mutable holder for the inputs of a new interview, all private and reached only through getter
 * and setter pairs. Each time is kept as two strings, startTime with startTimePick and endTime
 * with endTimePick, set independently, so nothing here keeps a pair in step or checks that the end
 * comes after the start.
 */
package com.hk515.entity;

/**
 * 创建微访谈
 */
public class InterviewsCreate {
	private String title;
	private String content;
	private String promptContent;
	private String startTime;
	private String startTimePick;
	private String endTime;
	private String endTimePick;
	/**
	 * scope is an int but minSocpe a String; neither setter checks a range or converts between
	 * them.
	 */
	private int scope;
	private String minSocpe;
	private int state;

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
	public String getPromptContent() {
		return promptContent;
	}
	public void setPromptContent(String promptContent) {
		this.promptContent = promptContent;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getStartTimePick() {
		return startTimePick;
	}
	public void setStartTimePick(String startTimePick) {
		this.startTimePick = startTimePick;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getEndTimePick() {
		return endTimePick;
	}
	public void setEndTimePick(String endTimePick) {
		this.endTimePick = endTimePick;
	}
	public int getScope() {
		return scope;
	}
	public void setScope(int scope) {
		this.scope = scope;
	}
	public String getMinSocpe() {
		return minSocpe;
	}
	public void setMinSocpe(String minSocpe) {
		this.minSocpe = minSocpe;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
