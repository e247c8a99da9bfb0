/*
 * Data holder for a doctor community entry: a question with its author, and the reply to it with
 * the replier. It has no logic. Every field is public and also has a getter and setter, so direct
 * access and the accessors read and write the same value.
 */
package com.hk515.entity;

/**
 *   说明 ：医生社区-实体类
 */
public class DoccentertwInfo {
	/**
	 * Int fields default to 0 and String fields to null until set; no codes for Sex or UserType
	 * are defined here.
	 */
	public int Sex;
	public int UserID;
	public String UserName;
	public String PicPath;
	public int UserType;
	public String QuestionContent;
	/**
	 * Question and reply dates are kept as plain strings, with no parsing or format check.
	 */
	public String QuestionCreateDate;
	/**
	 * The Reply fields mirror the question author's ID, name and picture path for the person who
	 * replied.
	 */
	public int ReplyUserID;
    public String ReplyUserName;
	public String ReplyPicPath;
	public String ReplyContent;
	public String ReplyCreateDate;
	public int getSex() {
		return Sex;
	}
	public void setSex(int sex) {
		Sex = sex;
	}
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
	public String getQuestionContent() {
		return QuestionContent;
	}
	public void setQuestionContent(String questionContent) {
		QuestionContent = questionContent;
	}
	public String getQuestionCreateDate() {
		return QuestionCreateDate;
	}
	public void setQuestionCreateDate(String questionCreateDate) {
		QuestionCreateDate = questionCreateDate;
	}
	public int getReplyUserID() {
		return ReplyUserID;
	}
	public void setReplyUserID(int replyUserID) {
		ReplyUserID = replyUserID;
	}
	public String getReplyUserName() {
		return ReplyUserName;
	}
	public void setReplyUserName(String replyUserName) {
		ReplyUserName = replyUserName;
	}
	public String getReplyPicPath() {
		return ReplyPicPath;
	}
	public void setReplyPicPath(String replyPicPath) {
		ReplyPicPath = replyPicPath;
	}
	public String getReplyContent() {
		return ReplyContent;
	}
	public void setReplyContent(String replyContent) {
		ReplyContent = replyContent;
	}
	public String getReplyCreateDate() {
		return ReplyCreateDate;
	}
	public void setReplyCreateDate(String replyCreateDate) {
		ReplyCreateDate = replyCreateDate;
	}
}
