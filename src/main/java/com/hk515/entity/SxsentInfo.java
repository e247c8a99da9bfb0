/*
 * One message item in public fields with getters only. ContentType is an int code beside separate
 * text, picture and media fields, and nothing here requires that only the fields matching the code
 * are filled.
 */
package com.hk515.entity;

/**
 * 私信内容-实体类
 */
public class SxsentInfo {
	public int PrivateLetterContentId;
	public int SendUserId;
	public int ContentType;//1文字，2图片，3语音
	public String Content;
	public String MinPathPic;
	public String MaxPathPic;
	public String CreateDate;
	/**
	 * LenTime is a String, so arithmetic on it needs a parse first.
	 */
	public String LenTime;//语音秒数
	public String MediaPath;
	public String Face;

	public int getPrivateLetterContentId() {
		return PrivateLetterContentId;
	}
	public int getSendUserId() {
		return SendUserId;
	}
	public int getContentType() {
		return ContentType;
	}
	public String getContent() {
		return Content;
	}
	public String getMinPathPic() {
		return MinPathPic;
	}
	public String getMaxPathPic() {
		return MaxPathPic;
	}
	public String getCreateDate() {
		return CreateDate;
	}
	public String getLenTime() {
		return LenTime;
	}
	public String getMediaPath() {
		return MediaPath;
	}
	public String getFace() {
		return Face;
	}
}
