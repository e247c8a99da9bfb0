/*
 * Persists the logged-in user in two places tied to the current activity: a properties file
 * doc.cfg in app-private storage holding the full login record, and the SharedPreferences file
 * docyy holding login name, password and an auto-login flag. Save writes the file from a login
 * JSON object and GetUser reads it back into a UserLogin; IsLogin only checks that the file opens
 * and logoff deletes it. Every method reaches storage through BaseActivity.getCurrentActivity(),
 * so an activity must be current when they are called.
 */
package com.hk515.common;

import android.content.SharedPreferences;

import com.hk515.doctor.BaseActivity;
import com.hk515.entity.UserLogin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置文件读写
 * */
public class PropertiesManage {

	public UserLogin GetUser(){
    	Properties p=new Properties();
    	UserLogin user=null;
    	try{
	        FileInputStream s = BaseActivity.getCurrentActivity().openFileInput("doc.cfg");
	        p.load(s);
	        // Any failure, such as a missing file, lands in the catch and yields null; a key
	        // absent from the file only leaves that field null.
	        user=new UserLogin();
	        user.setLoginName(p.getProperty("LoginName"));
	        user.setPassword(p.getProperty("Password"));
	        user.setIsExperienceState(p.getProperty("IsExperienceState"));
	        user.setLoginState(p.getProperty("LoginState"));
	        user.setDoctorName(p.getProperty("DoctorName"));
	        user.setUserType(p.getProperty("UserType"));
	        // The file key is UserID, matching what Save writes, though the setter is setId.
	        user.setId(p.getProperty("UserID"));
	        user.setPhone(p.getProperty("Phone"));
	        user.setQualificationPic(p.getProperty("QualificationPic"));
	        user.setPasswordDecrypt(p.getProperty("PasswordDecrypt"));
    	}catch (Exception e) {
			user=null;
		}
		
		return user;
    }
    /**
     * 保存登录后信息
     * */
    public boolean Save(JSONObject json) throws JSONException{
    	Properties p=new Properties();
    	// json.getString throws JSONException for a missing key, so the file is left untouched
    	// unless all ten keys are present.
    	p.put("LoginName", json.getString("LoginName"));
		p.put("Password", json.getString("Password"));
		p.put("UserType", json.getString("UserType"));
		p.put("UserID", json.getString("UserID"));
		p.put("DoctorName", json.getString("DoctorName"));
		p.put("IsExperienceState", json.getString("IsExperienceState"));
		p.put("LoginState", json.getString("LoginState"));
		p.put("Phone", json.getString("Phone"));
		p.put("QualificationPic", json.getString("QualificationPic"));
		p.put("PasswordDecrypt", json.getString("PasswordDecrypt"));
		boolean flag=false;
        try {
            FileOutputStream s = BaseActivity.getCurrentActivity().openFileOutput("doc.cfg", BaseActivity.MODE_PRIVATE);
            p.store(s, "");
            s.close();
            // flag becomes true only after store and close both succeed; any exception leaves it
            // false.
            flag=true;
        }catch(Exception ex){
           
        }
    	return flag;
    }
    
    public boolean logoff(){
    	// Returns false when there is no doc.cfg to delete.
    	return BaseActivity.getCurrentActivity().deleteFile("doc.cfg");
    }
    
    /**
     * 判断本地是否存有登陆数据
     * */
    public boolean IsLogin(){
    	FileInputStream s = null;
    	try{
			s = BaseActivity.getCurrentActivity().openFileInput("doc.cfg");
    	}catch(FileNotFoundException ex){
    		ErrorLog.W("IsLogin", ex);
    	}
    	// True means doc.cfg could be opened; its contents are not read or checked.
    	return s!=null;
    }
    
    /**
     * 保存用户名密码到sharedPreference
     * @param autoLogin
     */
    public void SaveConfig(Boolean autoLogin,UserLogin user){
    	SharedPreferences shared= BaseActivity.getCurrentActivity().getSharedPreferences("docyy", BaseActivity.MODE_PRIVATE); 
    	SharedPreferences.Editor editor = shared.edit();
    	editor.putString("userName",user.getLoginName());
    	editor.putString("pwd", user.getPasswordDecrypt());
    	// The flag is stored as the string 1 for true and 2 for false; a null autoLogin throws
    	// NullPointerException on unboxing.
    	editor.putString("autoLogin", autoLogin? "1" : "2");
    	editor.commit();
    }
    
    /**
     * 移除sharedPreference里面的用户名密码
     * @param autoLogin
     */
    public void RemoveConfig(Boolean autoLogin){
    	SharedPreferences shared= BaseActivity.getCurrentActivity().getSharedPreferences("docyy", BaseActivity.MODE_PRIVATE); 
    	SharedPreferences.Editor editor = shared.edit();
    	// Keys are overwritten with empty strings, not removed, so getLoginName and getPwd then
    	// return the same empty value as when nothing was saved.
    	editor.putString("userName","");
    	editor.putString("pwd", "");
    	editor.putString("autoLogin", autoLogin? "1" : "2");
    	editor.commit();
    }
    
    /**
     * 获取sharedpreference自动登录
     */
    public String AutoLogin(){
    	SharedPreferences shared= BaseActivity.getCurrentActivity().getSharedPreferences("docyy", BaseActivity.MODE_PRIVATE); 
    	// Returns an empty string when the flag has never been saved.
    	return shared.getString("autoLogin", "");
    }
    
    /**
     * 获取sharedpreference保存的用户名
     */
    public String getLoginName(){
    	SharedPreferences shared= BaseActivity.getCurrentActivity().getSharedPreferences("docyy", BaseActivity.MODE_PRIVATE); 
    	return shared.getString("userName", "");
    }
    
    /**
     * 获取sharedpreference保存的密码
     */
    public String getPwd(){
    	SharedPreferences shared= BaseActivity.getCurrentActivity().getSharedPreferences("docyy", BaseActivity.MODE_PRIVATE); 
    	return shared.getString("pwd", "");
    }
}
