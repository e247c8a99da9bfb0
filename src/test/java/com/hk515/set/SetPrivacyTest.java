package com.hk515.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.R;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.set.SetsetAct;
import com.hk515.doctor.set.SetsetBlackAct;
import com.hk515.doctor.set.SetsetLineAct;
import com.hk515.doctor.set.SetsetModifyPasswordAct;
import com.hk515.doctor.set.SetsetPhoneAct;
import com.hk515.doctor.set.SetsetPhoneBindAct;
import com.hk515.doctor.set.SetsetQualificationAct;
import com.hk515.doctor.set.SetsetQuestionAct;
import com.hk515.doctor.user.UserLoginActivity;
import com.hk515.doctor.workstation.WorkStationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 12, job 5: privacy and security. */
public class SetPrivacyTest extends SetScreens {

	/** The privacy screen, as a doctor reaches it from the settings home. */
	static SetsetAct privacy(String loginName) throws Exception {
		logIn(loginName);
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_lineyinsi);
		return next(main, SetsetAct.class);
	}

	static String code(String phone) {
		return backend.find("securityCodes", "Phone", phone).get("Code").getAsString();
	}

	@Test
	public void changeTheBoundPhoneInTwoSteps() throws Exception {
		// Logged in through the login screen, which keeps the login that loginRegister renews.
		UserLoginActivity login = open(UserLoginActivity.class);
		type(login, R.id.et_userNmae, "zhangsan");
		type(login, R.id.et_password, "123456");
		tap(login, R.id.btn_login);
		next(login, WorkStationActivity.class);
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelaone);
		SetsetPhoneAct first = next(privacy, SetsetPhoneAct.class);
		assertTrue(texts(first).contains("13800000001"));
		tap(first, R.id.btn_getyzm);
		assertEquals("验证码已发送，请查看手机！", toast());
		type(first, R.id.set_phone_two, code("13800000001"));
		tap(first, R.id.phone_sure);

		SetsetPhoneBindAct second = next(first, SetsetPhoneBindAct.class);
		type(second, R.id.set_phone_one, "13800000002");
		tap(second, R.id.btn_getyzm);
		assertEquals("该手机号码已被绑定！", toast());
		type(second, R.id.set_phone_one, "13900000099");
		tap(second, R.id.btn_getyzm);
		type(second, R.id.edityzm, code("13900000099"));
		tap(second, R.id.phone_sure);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("手机：13900000099与用户：张三绑定成功！"));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(second, SetsetAct.class);
		assertEquals("13900000099", user("zhangsan").get("Phone").getAsString());
		assertEquals("13900000099", new PropertiesManage().GetUser().getPhone());
	}

	@Test
	public void changeMyPasswordThenLogInWithTheNewOne() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelatwo);
		SetsetModifyPasswordAct change = next(privacy, SetsetModifyPasswordAct.class);
		type(change, R.id.et_newPassword, "123456");
		type(change, R.id.et_password, "a&b 654321");
		type(change, R.id.et_passwordAgin, "a&b 654321");
		tap(change, R.id.btn_next);
		toasted("密码修改成功，请重新登录");
		UserLoginActivity login = next(change, UserLoginActivity.class);
		type(login, R.id.et_userNmae, "zhangsan");
		type(login, R.id.et_password, "a&b 654321");
		tap(login, R.id.btn_login);
		next(login, WorkStationActivity.class);
	}

	@Test
	public void goOffline() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelafour);
		SetsetLineAct line = next(privacy, SetsetLineAct.class);
		CheckBox online = (CheckBox) line.findViewById(R.id.cb);
		assertTrue(online.isChecked());
		online.setChecked(false);
		tap(line, R.id.btn_next);
		toasted("设置成功");
		assertEquals(3, user("zhangsan").get("OnlineState").getAsInt());
		assertFalse(((CheckBox) open(SetsetLineAct.class).findViewById(R.id.cb)).isChecked());
	}

	@Test
	public void letNobodyAskMe() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelathree);
		SetsetQuestionAct who = next(privacy, SetsetQuestionAct.class);
		assertTrue(((RadioButton) who.findViewById(R.id.rdo2)).isChecked());
		tap(who, R.id.rdo3);
		tap(who, R.id.btn_next);
		toasted("设置成功");
		assertEquals("2", user("zhangsan").get("QuestionPowerSet").getAsString());
		assertTrue(((RadioButton) open(SetsetQuestionAct.class).findViewById(R.id.rdo3)).isChecked());
	}

	@Test
	public void takeSomebodyOffMyBlacklist() throws Exception {
		JsonObject k = new JsonObject();
		k.addProperty("UserID", 1);
		k.addProperty("BlackUserID", 103);
		backend.table("blacklist").add(k);
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelafive);
		SetsetBlackAct black = next(privacy, SetsetBlackAct.class);
		ListView list = (ListView) black.findViewById(R.id.lv);
		assertEquals("黄女士\n", column(list, R.id.txt_userName));
		row(list, 0).findViewById(R.id.btn_question).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toasted("已移出黑名单");
		assertEquals(0, count(list));
		assertTrue(backend.rows("blacklist", r -> r.get("UserID").getAsInt() == 1).isEmpty());
	}

	@Test
	public void uploadMyQualificationPhoto() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelasix);
		SetsetQualificationAct qualification = next(privacy, SetsetQualificationAct.class);
		tap(qualification, R.id.btn_uploading);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity shadow = shadowOf(qualification);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		tap(qualification, R.id.btnTopMore);
		toasted("上传成功，请等待审核");
		assertTrue(qualification.isFinishing());
		String pic = user("zhangsan").get("QualificationPic").getAsString();
		assertTrue(pic, backend.files.containsKey(pic));
	}
}
