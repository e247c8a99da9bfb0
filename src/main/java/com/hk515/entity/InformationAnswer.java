/*
 * Data holder for one answer choice: its id, the question id it belongs to, and its text, with
 * plain accessors.
 */
package com.hk515.entity;

/**
 *  答案
 */
public class InformationAnswer {
	private int answerID;//答案id
	private int bIQuestionID;//问题ID
	private String answerInfo;//答案内容

	public int getAnswerID() {
		return answerID;
	}

	public void setAnswerID(int answerID) {
		this.answerID = answerID;
	}

	public int getbIQuestionID() {
		return bIQuestionID;
	}

	public void setbIQuestionID(int bIQuestionID) {
		this.bIQuestionID = bIQuestionID;
	}

	public String getAnswerInfo() {
		return answerInfo;
	}

	public void setAnswerInfo(String answerInfo) {
		this.answerInfo = answerInfo;
	}

}
