/*
 * Holds one interview question with the asking user's details, its text, two picture strings, a
 * creation time and a reply count, each private behind a getter and setter.
 * InterviewsQuestionAndReply extends it, so a field added here is carried by every
 * question-and-reply object too.
 */
package com.hk515.entity;

/**
 * 微访谈问题
 */
public class InterviewsQuestion {
	private int id;
	private int userID;
	private String realName;
	private String face;
	private int sex;
	private int questionUserTypeID;//用户类型
	private String questionContent;
	private String questionMinPic;
	/**
	 * questionMinPic and questionMaxPic are set independently; nothing ties one to the other.
	 */
	private String questionMaxPic;
	private String createTime;
	/**
	 * replyCount is stored as given, not counted from any reply objects.
	 */
	private int replyCount;

	/**
	 * The field is id but its accessors are spelled getID and setID.
	 */
	public int getID() {
		return id;
	}
	public void setID(int id) {
		this.id = id;
	}
	public int getUserID() {
		return userID;
	}
	public void setUserID(int userID) {
		this.userID = userID;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getFace() {
		return face;
	}
	public void setFace(String face) {
		this.face = face;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public int getQuestionUserTypeID() {
		return questionUserTypeID;
	}
	public void setQuestionUserTypeID(int questionUserTypeID) {
		this.questionUserTypeID = questionUserTypeID;
	}
	public String getQuestionContent() {
		return questionContent;
	}
	public void setQuestionContent(String questionContent) {
		this.questionContent = questionContent;
	}
	public String getQuestionMinPic() {
		return questionMinPic;
	}
	public void setQuestionMinPic(String questionMinPic) {
		this.questionMinPic = questionMinPic;
	}
	public String getQuestionMaxPic() {
		return questionMaxPic;
	}
	public void setQuestionMaxPic(String questionMaxPic) {
		this.questionMaxPic = questionMaxPic;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getReplyCount() {
		return replyCount;
	}
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}
}
