/*
 * Three public fields with getters only, filled by direct assignment: an int Score and two
 * strings.
 */
package com.hk515.entity;

/**
 * 积分来源-实体类
 */
public class LaiyuanInfo {
	public int Score;
	public String CreateDate;
	public String Source;

	public int getScore() {
		return Score;
	}
	public String getCreateDate() {
		return CreateDate;
	}
	public String getSource() {
		return Source;
	}
}
