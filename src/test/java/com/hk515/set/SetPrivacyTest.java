/*
 * Covers the privacy and security screens reached from the settings home: rebinding the phone in
 * two code-checked steps, changing the password, online state, who may ask questions, the
 * blacklist and the qualification photo upload. Each test reads or edits backend rows through user
 * and code, so the assertions check what the screens actually sent. Two tests drive the activity
 * lifecycle by hand to show that a code answer and a passed review still show on a screen that was
 * stopped when they arrived. Tests that point the server property at an unreachable local port
 * restore it in a finally block.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, job 5: privacy and security. */
public class SetPrivacyTest extends SetScreens {

	/** The privacy screen, as a doctor reaches it from the settings home. */
	static SetsetAct privacy(String loginName) throws Exception {
		logIn(loginName);
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_lineyinsi);
		return next(main, SetsetAct.class);
	}

	/**
	 * Reads the security code the backend stored for this number, so the test can type the real
	 * code.
	 */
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
		toasted("验证码已发送，请查看手机！");
		// Waits for the code request to come back and start the countdown, which disables the
		// button.
		waitFor(() -> !first.findViewById(R.id.btn_getyzm).isClickable());
		// A wrong code ends the countdown: a new code may be asked for at once.
		type(first, R.id.set_phone_two, "000000");
		tap(first, R.id.phone_sure);
		assertEquals("验证码错误！", toast());
		assertTrue(first.findViewById(R.id.btn_getyzm).isClickable());
		type(first, R.id.set_phone_two, code("13800000001"));
		tap(first, R.id.phone_sure);

		SetsetPhoneBindAct second = next(first, SetsetPhoneBindAct.class);
		type(second, R.id.set_phone_one, "13800000002");
		tap(second, R.id.btn_getyzm);
		toasted("该手机号码已被绑定！");
		type(second, R.id.set_phone_one, "13900000099");
		// Clears recorded toasts: the first step already showed the same sent message, so without
		// this reset toasted would pass at once.
		ShadowToast.reset();
		tap(second, R.id.btn_getyzm);
		toasted("验证码已发送，请查看手机！");
		type(second, R.id.edityzm, code("13900000099"));
		tap(second, R.id.phone_sure);
		// Waits for the bind confirmation naming the new number; its positive button leads back to
		// the privacy screen.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("手机：13900000099与用户：张三绑定成功！"));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The locally stored user must carry the new phone as well, not only the backend row.
		waitFor(() -> "13900000099".equals(new PropertiesManage().GetUser().getPhone()));
		next(second, SetsetAct.class);
		assertEquals("13900000099", user("zhangsan").get("Phone").getAsString());
	}

	@Test
	public void aCodeThatArrivesAfterTheScreenIsLeftStartsTheCountdownOnReturn() throws Exception {
		logIn("zhangsan");
		ActivityController<SetsetPhoneAct> phone = start(SetsetPhoneAct.class, intent(SetsetPhoneAct.class));
		tap(phone.get(), R.id.btn_getyzm);
		// The screen is stopped before the code answer lands, and the wait shows the countdown
		// still starts while it is stopped.
		phone.pause().stop();
		waitFor(() -> !phone.get().findViewById(R.id.btn_getyzm).isClickable());
		phone.restart().resume();
		// Restart and resume must not re-enable the button while the countdown runs.
		assertFalse(phone.get().findViewById(R.id.btn_getyzm).isClickable());
	}

	@Test
	public void aReviewPassedMeanwhileShowsOnReturn() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		type(login, R.id.et_userNmae, "wangwu");
		type(login, R.id.et_password, "123456");
		tap(login, R.id.btn_login);
		next(login, WorkStationActivity.class);
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_lineyinsi);
		ActivityController<SetsetAct> privacy = follow(main, SetsetAct.class);
		assertTrue(texts(privacy.get()).contains("审核中"));
		// Marks the doctor as reviewed in the backend while the screen is open; the stop and
		// restart cycle that follows is what makes the screen show the new state.
		user("wangwu").addProperty("IsExperienceState", "2");
		privacy.pause().stop().restart().resume();
		waitFor(() -> texts(privacy.get()).contains("已认证"));
	}

	@Test
	public void changeMyPasswordThenLogInWithTheNewOne() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelatwo);
		SetsetModifyPasswordAct change = next(privacy, SetsetModifyPasswordAct.class);
		// Here et_newPassword takes the current password and et_password the new one; the new one
		// holds an ampersand and a space, so logging in with it shows both reached the server
		// intact.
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
	public void aPasswordChangeThatCannotReachTheServerSaysSo() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelatwo);
		SetsetModifyPasswordAct change = next(privacy, SetsetModifyPasswordAct.class);
		// Types the current password straight from the backend row, so only the network can make
		// the change fail.
		type(change, R.id.et_newPassword, user("zhangsan").get("PasswordDecrypt").getAsString());
		type(change, R.id.et_password, "654321");
		type(change, R.id.et_passwordAgin, "654321");
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			tap(change, R.id.btn_next);
			toasted("您的网络不太给力，获取失败！");
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
		// After the failure the progress dialog is gone and the form stays open for another try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(change.isFinishing());
	}

	@Test
	public void goOffline() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelafour);
		SetsetLineAct line = next(privacy, SetsetLineAct.class);
		CheckBox online = (CheckBox) line.findViewById(R.id.cb);
		// The test takes a click listener on the save button as the sign that the current state
		// has loaded.
		waitFor(() -> line.findViewById(R.id.btn_next).hasOnClickListeners());
		assertTrue(online.isChecked());
		online.setChecked(false);
		tap(line, R.id.btn_next);
		toasted("设置成功");
		// Unchecking and saving stores OnlineState 3; reopening reads it back as unchecked.
		assertEquals(3, user("zhangsan").get("OnlineState").getAsInt());
		SetsetLineAct again = open(SetsetLineAct.class);
		waitFor(() -> again.findViewById(R.id.btn_next).hasOnClickListeners());
		assertFalse(((CheckBox) again.findViewById(R.id.cb)).isChecked());
	}

	@Test
	public void letNobodyAskMe() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelathree);
		SetsetQuestionAct who = next(privacy, SetsetQuestionAct.class);
		waitFor(() -> who.findViewById(R.id.btn_next).hasOnClickListeners());
		// rdo2 is the seeded choice; picking rdo3 saves QuestionPowerSet "2", and reopening shows
		// rdo3 again.
		assertTrue(((RadioButton) who.findViewById(R.id.rdo2)).isChecked());
		tap(who, R.id.rdo3);
		tap(who, R.id.btn_next);
		toasted("设置成功");
		assertEquals("2", user("zhangsan").get("QuestionPowerSet").getAsString());
		SetsetQuestionAct again = open(SetsetQuestionAct.class);
		waitFor(() -> again.findViewById(R.id.btn_next).hasOnClickListeners());
		assertTrue(((RadioButton) again.findViewById(R.id.rdo3)).isChecked());
	}

	@Test
	public void takeSomebodyOffMyBlacklist() throws Exception {
		// Seeds one blacklist row for user 1, the zhangsan account, so the list opens with exactly
		// one entry.
		JsonObject k = new JsonObject();
		k.addProperty("UserID", 1);
		k.addProperty("BlackUserID", 103);
		backend.table("blacklist").add(k);
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelafive);
		SetsetBlackAct black = next(privacy, SetsetBlackAct.class);
		ListView list = (ListView) black.findViewById(R.id.lv);
		waitFor(() -> count(list) == 1);
		assertEquals("黄女士\n", column(list, R.id.txt_userName));
		// btn_question on the row removes the entry after a confirmation, which the positive
		// button accepts.
		row(list, 0).findViewById(R.id.btn_question).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toasted("已移出黑名单");
		// The reload after removal finds the list empty and says so.
		toasted("没有数据！");
		assertEquals(0, count(list));
		assertTrue(backend.rows("blacklist", r -> r.get("UserID").getAsInt() == 1).isEmpty());
	}

	@Test
	public void uploadMyQualificationPhoto() throws Exception {
		SetsetAct privacy = privacy("zhangsan");
		tap(privacy, R.id.set_setrelasix);
		SetsetQualificationAct qualification = next(privacy, SetsetQualificationAct.class);
		tap(qualification, R.id.btn_uploading);
		// Chooses the gallery in the upload popup, which starts the first activity for a result.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity shadow = shadowOf(qualification);
		// Answers the gallery request with an image URI; the screen then starts a second request,
		// which is answered with a 30 by 30 bitmap under the data extra.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		// btnTopMore sends the photo; the backend then holds a file under the name it wrote into
		// QualificationPic.
		tap(qualification, R.id.btnTopMore);
		toasted("上传成功，请等待审核");
		assertTrue(qualification.isFinishing());
		String pic = user("zhangsan").get("QualificationPic").getAsString();
		assertTrue(pic, backend.files.containsKey(pic));
	}
}
