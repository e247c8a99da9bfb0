/*
 * Carries one question record together with its reply, if any, as plain fields with getters and
 * setters; nothing is validated or derived, so each value reads back exactly as it was last set.
 */
package com.hk515.entity;

public class QuestionOrReply {
	private String areaName;
	/**
	 * The reply date accessors sit above the field list, but they read and write the same
	 * replyCreateDate field declared below.
	 */
	public String getReplyCreateDate() {
		return replyCreateDate;
	}
	public void setReplyCreateDate(String replyCreateDate) {
		this.replyCreateDate = replyCreateDate;
	}

	private String questionUserName;
	private String questionContent;
	/**
	 * Both dates are kept as strings, so whatever format the source supplies is stored unparsed
	 * and handled as text.
	 */
	private String questionCreateDate;
	private String replyCreateDate;
	/**
	 * Int fields such as questiontype stay at 0 until a setter runs, so an unset value cannot be
	 * told apart from a real 0.
	 */
	private int questiontype;
	private String replyUserName;
	private String replyContent;
	/**
	 * isReply is an int rather than a boolean, so any integer can be stored; no range is enforced
	 * here.
	 */
	private int isReply;
	private String questionSexInfo;
	private int questionUserID;
	private int questionID;
	/**
	 * Each side has a pair of picture strings, Max and Min, stored independently; setting one
	 * never fills in the other.
	 */
	private String questionMaxPic;
	private String questionMinPic;
	private String replyMaxPic;
	private String replyMinPic;
	/**
	 * Asker and replier each carry a user ID and a user type ID, kept as separate ints with no
	 * link checked between them.
	 */
	private int questionUserTypeID;
	private int replyUserID;
	private int replyUserTypeID;
	

	public int getReplyUserID() {
		return replyUserID;
	}
	public void setReplyUserID(int replyUserID) {
		this.replyUserID = replyUserID;
	}
	public int getQuestionUserTypeID() {
		return questionUserTypeID;
	}
	public void setQuestionUserTypeID(int questionUserTypeID) {
		this.questionUserTypeID = questionUserTypeID;
	}
	public int getReplyUserTypeID() {
		return replyUserTypeID;
	}
	public void setReplyUserTypeID(int replyUserTypeID) {
		this.replyUserTypeID = replyUserTypeID;
	}
	public String getReplyMaxPic() {
		return replyMaxPic;
	}
	public void setReplyMaxPic(String replyMaxPic) {
		this.replyMaxPic = replyMaxPic;
	}
	public String getReplyMinPic() {
		return replyMinPic;
	}
	public void setReplyMinPic(String replyMinPic) {
		this.replyMinPic = replyMinPic;
	}
	public String getQuestionMaxPic() {
		return questionMaxPic;
	}
	public void setQuestionMaxPic(String questionMaxPic) {
		this.questionMaxPic = questionMaxPic;
	}
	public String getQuestionMinPic() {
		return questionMinPic;
	}
	public void setQuestionMinPic(String questionMinPic) {
		this.questionMinPic = questionMinPic;
	}
	public int getQuestionID() {
		return questionID;
	}
	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}
	public int getQuestionUserID() {
		return questionUserID;
	}
	public void setQuestionUserID(int questionUserID) {
		this.questionUserID = questionUserID;
	}
	public String getQuestionSexInfo() {
		return questionSexInfo;
	}
	public void setQuestionSexInfo(String questionSexInfo) {
		this.questionSexInfo = questionSexInfo;
	}
	public int getIsReply() {
		return isReply;
	}
	public void setIsReply(int isReply) {
		this.isReply = isReply;
	}
	public String getAreaName() {
		return areaName;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public String getQuestionUserName() {
		return questionUserName;
	}
	public void setQuestionUserName(String questionUserName) {
		this.questionUserName = questionUserName;
	}
	public String getQuestionContent() {
		return questionContent;
	}
	public void setQuestionContent(String questionContent) {
		this.questionContent = questionContent;
	}
	public String getQuestionCreateDate() {
		return questionCreateDate;
	}
	public void setQuestionCreateDate(String questionCreateDate) {
		this.questionCreateDate = questionCreateDate;
	}
	public int getQuestiontype() {
		return questiontype;
	}
	public void setQuestiontype(int questiontype) {
		this.questiontype = questiontype;
	}
	public String getReplyUserName() {
		return replyUserName;
	}
	public void setReplyUserName(String replyUserName) {
		this.replyUserName = replyUserName;
	}
	public String getReplyContent() {
		return replyContent;
	}
	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	
}
