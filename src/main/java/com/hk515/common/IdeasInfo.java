/*
 * Holds one complaint or suggestion as filled from JSON, with getters only.
 */
package com.hk515.common;

/**
 * 投诉建议（Gson按字段名填充）
 */
public class IdeasInfo {
	/**
	 * Field names keep their capitals because Gson matches them to JSON keys by name.
	 */
	private String UserName;
	private String ComplaintsContent;
	private String CreateDate;
	private String MinFace;
	private String MinImage;
	private String MaxImage;
	/**
	 * A nested record of the same type, for replies that wrap their data under an Info key.
	 */
	private IdeasInfo Info;

	public String getUserName() {
		return UserName;
	}
	public String getComplaintsContent() {
		return ComplaintsContent;
	}
	public String getCreateDate() {
		return CreateDate;
	}
	public String getMinFace() {
		return MinFace;
	}
	public String getMinImage() {
		return MinImage;
	}
	public String getMaxImage() {
		return MaxImage;
	}
	public IdeasInfo getInfo() {
		return Info;
	}
}
