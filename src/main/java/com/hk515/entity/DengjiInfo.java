/*
 * Plain holder of two public strings, with getters and no setters.
 */
package com.hk515.entity;

/**
 * 积分等级-实体类
 */
public class DengjiInfo {
	public String LevelSting;
	public String LevelDcr;

	public String getLevelSting() {
		return LevelSting;
	}
	public String getLevelDcr() {
		return LevelDcr;
	}
}
