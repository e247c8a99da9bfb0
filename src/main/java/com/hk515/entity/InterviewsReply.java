/*
 * Standalone holder for one reply, every field private behind a getter and setter that store
 * values unchanged. It shares field names with InterviewsQuestionAndReply but no type, so moving
 * data between the two must go field by field.
 */
package com.hk515.entity;

/**
 * 微访谈回答
 */
public class InterviewsReply {
	private int replyID;
	private int replyUserID;
	private String replyName;
	private String replyFace;
	private String replyContent;
	/**
	 * replyMinPic and replyMaxPic are independent strings; nothing derives one from the other.
	 */
	private String replyMinPic;
	private String replyMaxPic;
	private String replyDate;
	/**
	 * Unlike InterviewsQuestionAndReply, whose replyCount is inherited from the question, this
	 * replyCount belongs to the reply itself.
	 */
	private int replyCount;

	public int getReplyID() {
		return replyID;
	}
	public void setReplyID(int replyID) {
		this.replyID = replyID;
	}
	public int getReplyUserID() {
		return replyUserID;
	}
	public void setReplyUserID(int replyUserID) {
		this.replyUserID = replyUserID;
	}
	public String getReplyName() {
		return replyName;
	}
	public void setReplyName(String replyName) {
		this.replyName = replyName;
	}
	public String getReplyFace() {
		return replyFace;
	}
	public void setReplyFace(String replyFace) {
		this.replyFace = replyFace;
	}
	public String getReplyContent() {
		return replyContent;
	}
	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}
	public String getReplyMinPic() {
		return replyMinPic;
	}
	public void setReplyMinPic(String replyMinPic) {
		this.replyMinPic = replyMinPic;
	}
	public String getReplyMaxPic() {
		return replyMaxPic;
	}
	public void setReplyMaxPic(String replyMaxPic) {
		this.replyMaxPic = replyMaxPic;
	}
	public String getReplyDate() {
		return replyDate;
	}
	public void setReplyDate(String replyDate) {
		this.replyDate = replyDate;
	}
	public int getReplyCount() {
		return replyCount;
	}
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}
}
