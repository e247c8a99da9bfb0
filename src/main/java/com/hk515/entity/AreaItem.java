package com.hk515.entity;

/**
 * 下拉框选项（Spinner 显示 toString 即 value）
 */
public class AreaItem {
	private int iD;
	private String value;
	private String pnumber;

	public AreaItem(int iD, String value, String pnumber) {
		this.iD = iD;
		this.value = value;
		this.pnumber = pnumber;
	}
	public int getID() {
		return iD;
	}
	public String getValue() {
		return value;
	}
	public String getPnumber() {
		return pnumber;
	}
	@Override
	public String toString() {
		return value;
	}
}
