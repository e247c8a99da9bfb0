/*
 * Data holder for one question in a business information questionnaire, with its type code and its
 * answer choices. It has no logic.
 */
package com.hk515.entity;

import java.util.List;

/**
 * 说明 ：业务资讯问题实体类
 * 
 */
public class InformationQuestion {
	private int businessInfoID;//业务资讯id
	private int id;//问题id
	private int qType;//问题类型:0标识单选；1标识多选；2标识判断题；3标识填空题
	private String questionsContent;//问题内容
	/**
	 * Stays null until set. The setter keeps the given list itself, so later changes to that list
	 * show through this object.
	 */
	private List<InformationAnswer> informationAnswerInfo;//答案
	public int getBusinessInfoID() {
		return businessInfoID;
	}
	public void setBusinessInfoID(int businessInfoID) {
		this.businessInfoID = businessInfoID;
	}
	public int getqType() {
		return qType;
	}
	public void setqType(int qType) {
		this.qType = qType;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getQuestionsContent() {
		return questionsContent;
	}
	public void setQuestionsContent(String questionsContent) {
		this.questionsContent = questionsContent;
	}
	public List<InformationAnswer> getInformationAnswerInfo() {
		return informationAnswerInfo;
	}
	public void setInformationAnswerInfo(
			List<InformationAnswer> informationAnswerInfo) {
		this.informationAnswerInfo = informationAnswerInfo;
	}
}
