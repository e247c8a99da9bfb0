/*
 * Data holder for one business information article, with its reward settings and questionnaire
 * details. It has no logic: each private field has a plain getter and setter. Codes in pridedType
 * and isQuestionType are only stored, not checked against the listed values.
 */
package com.hk515.entity;

/**
 * 业务资讯
 */
public class Information {
	private int id;//id
	private String title;//标题
	private String content;//内容
	private String createDate;//创建时间
	private int integral;//最大积分
	/**
	 * Nothing ties this to isQuestionType, so a reward type of 1 does not set that field on its
	 * own.
	 */
	private int pridedType;//0标识无奖励，1标识奖励问卷，2标识奖励积分
	private int isQuestionType;//是否是问卷类型0标识否；1标识 是
	private String questionsTitle;//问卷的标题
	/**
	 * An int that stays 0 until set; this class gives it no meaning.
	 */
	private int isObtainState;
	/**
	 * The two booleans start false until set.
	 */
	private boolean btnflag;
	private String minPic;
	private boolean state;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public int getIntegral() {
		return integral;
	}
	public void setIntegral(int integral) {
		this.integral = integral;
	}
	public int getPridedType() {
		return pridedType;
	}
	public void setPridedType(int pridedType) {
		this.pridedType = pridedType;
	}
	public int getIsQuestionType() {
		return isQuestionType;
	}
	public void setIsQuestionType(int isQuestionType) {
		this.isQuestionType = isQuestionType;
	}
	public String getQuestionsTitle() {
		return questionsTitle;
	}
	public void setQuestionsTitle(String questionsTitle) {
		this.questionsTitle = questionsTitle;
	}
	public int getIsObtainState() {
		return isObtainState;
	}
	public void setIsObtainState(int isObtainState) {
		this.isObtainState = isObtainState;
	}
	public boolean isBtnflag() {
		return btnflag;
	}
	public void setBtnflag(boolean btnflag) {
		this.btnflag = btnflag;
	}
	public String getMinPic() {
		return minPic;
	}
	public void setMinPic(String minPic) {
		this.minPic = minPic;
	}
	public boolean isState() {
		return state;
	}
	public void setState(boolean state) {
		this.state = state;
	}
}
