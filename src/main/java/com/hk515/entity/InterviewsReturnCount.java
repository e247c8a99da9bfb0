/*
 * Three int counters behind getters and setters; each starts at 0 and keeps the last value set,
 * and nothing sums them or checks one against another.
 */
package com.hk515.entity;

/**
 * 微访谈问题数
 */
public class InterviewsReturnCount {
	private int myQuestionCount;
	private int questionCount;
	private int replyQuestionCount;

	public int getMyQuestionCount() {
		return myQuestionCount;
	}
	public void setMyQuestionCount(int myQuestionCount) {
		this.myQuestionCount = myQuestionCount;
	}
	public int getQuestionCount() {
		return questionCount;
	}
	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}
	public int getReplyQuestionCount() {
		return replyQuestionCount;
	}
	public void setReplyQuestionCount(int replyQuestionCount) {
		this.replyQuestionCount = replyQuestionCount;
	}
}
