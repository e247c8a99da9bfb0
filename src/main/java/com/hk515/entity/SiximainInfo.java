/*
 * Holds one message entry as public fields that are also wrapped by getters and setters; both
 * routes reach the same storage, so a direct field write is seen by the matching getter.
 */
package com.hk515.entity;

public class SiximainInfo {
	public int ID;
	public int ContentType;
	public int QuestionID;
	public int SendUserID;
	public int ReceiveUserID;
	/**
	 * CircleOrletter is a plain int whose values are not interpreted anywhere in this class.
	 */
	public int CircleOrletter;
	public String TitleName;
	public String Face;
	/**
	 * CreateDate is a string stored as given, without parsing.
	 */
	public String CreateDate;
	public String Content;
	public String MinPathPic;
	public String MaxPathPic;
	/**
	 * NotReadCount starts at 0 and changes only when something assigns it; nothing here counts or
	 * decrements it.
	 */
	public int NotReadCount;

	public int getNotReadCount() {
		return NotReadCount;
	}
	public void setNotReadCount(int notReadCount) {
		NotReadCount = notReadCount;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getContentType() {
		return ContentType;
	}
	public void setContentType(int contentType) {
		ContentType = contentType;
	}
	public String getMinPathPic() {
		return MinPathPic;
	}
	public void setMinPathPic(String minPathPic) {
		MinPathPic = minPathPic;
	}
	public String getMaxPathPic() {
		return MaxPathPic;
	}
	public void setMaxPathPic(String maxPathPic) {
		MaxPathPic = maxPathPic;
	}
	public int getQuestionID() {
		return QuestionID;
	}
	public void setQuestionID(int questionID) {
		QuestionID = questionID;
	}
	public int getSendUserID() {
		return SendUserID;
	}
	public void setSendUserID(int sendUserID) {
		SendUserID = sendUserID;
	}
	public int getReceiveUserID() {
		return ReceiveUserID;
	}
	public void setReceiveUserID(int receiveUserID) {
		ReceiveUserID = receiveUserID;
	}
	public String getTitleName() {
		return TitleName;
	}
	public void setTitleName(String titleName) {
		TitleName = titleName;
	}

	public String getFace() {
		return Face;
	}
	public void setFace(String face) {
		Face = face;
	}
	public String getCreateDate() {
		return CreateDate;
	}
	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}
	public String getContent() {
		return Content;
	}
	/**
	 * The parameter is named sendContent, but it sets the same Content field that getContent
	 * returns.
	 */
	public void setContent(String sendContent) {
		Content = sendContent;
	}
	public int getCircleOrletter() {
		return CircleOrletter;
	}
	public void setCircleOrletter(int circleOrletter) {
		CircleOrletter = circleOrletter;
	}

	
}
