/*
 * Data holder for one hospital-news feed item, where Source marks whether it is a micro-article or
 * user content. Fields for both kinds sit side by side in this one class, and nothing here checks
 * that only the set matching Source is filled. Fields are public and also have plain getters and
 * setters that read and write the same values.
 */
package com.hk515.entity;

/**
 *   说明 ：医院动态-实体类
 */
public class HosoneInfo {
	public int UserType;//数据来源0标识该信息由运营录入，1标识用户贡献 
	public String CommunityContent;//用户贡献的内容
	public int Source;//数据来源0标识微图文贡献，1标识用户贡献
	public int UserID;//作者ID
	public String UserName;//作者名称
	public String PicPath;//微图文图片路径
	public String ShortContent;//微图文短内容
	/**
	 * The date is stored as a plain string with no parsing.
	 */
	public String CeateDate;//微图文创建日期
	/**
	 * Defaults to 0 until set.
	 */
	public int MedicineContentId;//微图文 id
	public String SmallPicPath;//微图文小图
	public String Title;//微图文标题
	/**
	 * An int that starts at 0; nothing here changes it beyond the setter.
	 */
	public int CommentCount;//评论数

	public int getUserType() {
		return UserType;
	}
	public void setUserType(int userType) {
		UserType = userType;
	}
	public String getCommunityContent() {
		return CommunityContent;
	}
	public void setCommunityContent(String communityContent) {
		CommunityContent = communityContent;
	}
	public int getSource() {
		return Source;
	}
	public void setSource(int source) {
		Source = source;
	}
	public int getUserID() {
		return UserID;
	}
	public void setUserID(int userID) {
		UserID = userID;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public String getPicPath() {
		return PicPath;
	}
	public void setPicPath(String picPath) {
		PicPath = picPath;
	}
	public String getShortContent() {
		return ShortContent;
	}
	public void setShortContent(String shortContent) {
		ShortContent = shortContent;
	}
	public String getCeateDate() {
		return CeateDate;
	}
	public void setCeateDate(String ceateDate) {
		CeateDate = ceateDate;
	}
	public int getMedicineContentId() {
		return MedicineContentId;
	}
	public void setMedicineContentId(int medicineContentId) {
		MedicineContentId = medicineContentId;
	}
	public String getSmallPicPath() {
		return SmallPicPath;
	}
	public void setSmallPicPath(String smallPicPath) {
		SmallPicPath = smallPicPath;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public int getCommentCount() {
		return CommentCount;
	}
	public void setCommentCount(int commentCount) {
		CommentCount = commentCount;
	}

}
