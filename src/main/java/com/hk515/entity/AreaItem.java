/*
 * A selectable option holding an id, a display value and pnumber. toString returns value, so a
 * Spinner fed these items shows that text.
 */
package com.hk515.entity;

/**
 * 下拉框选项（Spinner 显示 toString 即 value）
 */
public class AreaItem {
	private int id;
	private String value;
	private String pnumber;

	public AreaItem(int id, String value, String pnumber) {
		this.id = id;
		this.value = value;
		this.pnumber = pnumber;
	}
	public int getID() {
		return id;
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
