/*
 * Five public fields with getters only; State has no setter or named constants, so callers assign
 * and compare the raw int.
 */
package com.hk515.entity;

/**
 * 通告-实体类
 */
public class TonggaoInfo {
	public int NoticeID;
	public String NoticeName;
	public String Content;
	public String SendTime;
	public int State;//1标识已读

	public int getNoticeID() {
		return NoticeID;
	}
	public String getNoticeName() {
		return NoticeName;
	}
	public String getContent() {
		return Content;
	}
	public String getSendTime() {
		return SendTime;
	}
	public int getState() {
		return State;
	}
}
