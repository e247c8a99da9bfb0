/*
 * Covers account flows from start-up to logout: silent login from saved preferences, a stale saved
 * password, a remembered login with the push alias set and cleared, and a server error. It also
 * covers a password with URL characters, password recovery by SMS, and the update check with its
 * three outcomes. Tests that change the backend's version property put it back at the end, so
 * later tests see the usual answer.
 */
package com.hk515.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hk515.doctor.InitActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.user.FindPasswordActivity;
import com.hk515.doctor.user.FindPasswordSecondActivity;
import com.hk515.doctor.user.FindPasswordThirdActivity;
import com.hk515.doctor.user.UserLoginActivity;
import com.hk515.doctor.workstation.WorkStationActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6, jobs 1, 2, 4 and 5: start with a saved login, log in and out, find the password, check for an update. */
public class UserAccountTest extends UserScreens {

	@Test
	public void startLogsInSilentlyWithTheSavedLogin() throws Exception {
		// docyy preferences with autoLogin "1" and a correct password make InitActivity log in
		// without showing the login screen.
		prefs("docyy").edit().putString("userName", "zhangsan").putString("pwd", "123456").putString("autoLogin", "1").commit();
		Activity station = next(open(InitActivity.class), WorkStationActivity.class);
		assertTrue(texts(station), texts(station).contains("张三"));
	}

	@Test
	public void startWithAStaleSavedPasswordSaysSo() throws Exception {
		// The same saved login with a wrong password: the toast shows the server's error instead.
		prefs("docyy").edit().putString("userName", "zhangsan").putString("pwd", "654321").putString("autoLogin", "1").commit();
		open(InitActivity.class);
		waitFor(() -> "用户名或密码错误".equals(toast()));
	}

	@Test
	public void logInRememberedThenLogOut() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		type(login, R.id.et_userNmae, "lisi");
		type(login, R.id.et_password, "123456");
		((CheckBox) login.findViewById(R.id.chkforgetMe)).setChecked(true);
		tap(login, R.id.btn_login);
		Activity station = next(login, WorkStationActivity.class);
		assertTrue(texts(station), texts(station).contains("李四"));
		// Logging in sets the push alias to the user's ID, 2 for lisi, and the ticked checkbox
		// stores autoLogin "1".
		assertEquals("2", JPushInterface.getAlias());
		assertEquals("1", prefs("docyy").getString("autoLogin", ""));

		SetmainAct set = open(SetmainAct.class);
		// Logging out clears the alias and the saved password and lands back on the workstation.
		tap(set, R.id.setbtn_cancel);
		Activity after = next(set, WorkStationActivity.class);
		assertTrue(texts(after), texts(after).contains("我的工作站"));
		assertEquals("", JPushInterface.getAlias());
		assertEquals("", prefs("docyy").getString("pwd", "x"));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		type(login, R.id.et_userNmae, "lisi");
		type(login, R.id.et_password, "1234567");
		tap(login, R.id.btn_login);
		waitFor(() -> "用户名或密码错误".equals(toast()));
		// No activity started means the login screen stayed where it was.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aPasswordWithUrlCharactersLogsIn() throws Exception {
		// Sets a password with ampersand, space, percent and plus, characters that change meaning
		// in a URL query, to show the login request carries it intact.
		backend.find("users", "LoginName", "zhaoliu").addProperty("PasswordDecrypt", "a&b c%1+");
		UserLoginActivity login = open(UserLoginActivity.class);
		type(login, R.id.et_userNmae, "zhaoliu");
		type(login, R.id.et_password, "a&b c%1+");
		tap(login, R.id.btn_login);
		assertTrue(texts(next(login, WorkStationActivity.class)).contains("赵六"));
	}

	@Test
	public void findThePasswordByPhoneThenLogInWithTheNewOne() throws Exception {
		FindPasswordActivity first = open(FindPasswordActivity.class);
		type(first, R.id.et_userNmae, "wangwu");
		// Types whatever code the screen shows, so the captcha check passes without knowing how
		// the code is made.
		type(first, R.id.et_validator, captcha(first));
		tap(first, R.id.btn_next);
		FindPasswordSecondActivity second = next(first, FindPasswordSecondActivity.class);
		assertTrue(texts(second).contains("你正在找回wangwu的密码"));
		tap(second, R.id.rl_phone);
		FindPasswordThirdActivity third = next(second, FindPasswordThirdActivity.class);
		type(third, R.id.et_value, "13800000003");
		tap(third, R.id.btn_next);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新密码已发送到您的手机，请查收！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UserLoginActivity login = next(third, UserLoginActivity.class);

		JsonObject sms = backend.rows("outbox", r -> r.get("To").getAsString().equals("13800000003")).get(0);
		// Strips every non-digit from the SMS body, which yields the new password only while the
		// message holds no other digits.
		String pwd = sms.get("Content").getAsString().replaceAll("\\D", "");
		type(login, R.id.et_userNmae, "wangwu");
		type(login, R.id.et_password, pwd);
		tap(login, R.id.btn_login);
		assertTrue(texts(next(login, WorkStationActivity.class)).contains("王五"));
	}

	@Test
	public void findThePasswordOfNobodySaysSo() throws Exception {
		FindPasswordActivity first = open(FindPasswordActivity.class);
		type(first, R.id.et_userNmae, "nobody");
		type(first, R.id.et_validator, captcha(first));
		tap(first, R.id.btn_next);
		waitFor(() -> "该用户不存在！".equals(toast()));
		assertNull(shadowOf(first).getNextStartedActivity());
	}

	@Test
	public void checkForAnUpdate() throws Exception {
		SetmainAct set = open(SetmainAct.class);
		tap(set, R.id.rela_linebanben);
		waitFor(() -> "当前已经是最新版本无需更新!".equals(toast()));

		backend.db.addProperty("version", "1.1");
		tap(set, R.id.rela_linebanben);
		// With version 1.1 the check offers an update, and accepting it fetches the package and
		// starts an install.
		waitFor(() -> "软件版本更新".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda keep the intent it found.
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(set).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent points at a file whose bytes match the stub package.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/download/doctor.apk")), Files.readAllBytes(Paths.get(install[0].getData().getPath())));
		backend.db.addProperty("version", "1.0");
	}

	@Test
	public void aFailedUpdateCheckSaysSo() throws Exception {
		SetmainAct set = open(SetmainAct.class);
		// Removing the version entry makes the check fail; the entry is kept and put back
		// afterwards.
		JsonElement version = backend.db.remove("version");
		tap(set, R.id.rela_linebanben);
		waitFor(() -> "检查更新失败，请稍后再试！".equals(toast()));
		// The progress dialog must be dismissed on failure too.
		assertFalse(set.pdDialog.isShowing());
		backend.db.add("version", version);
	}

	/** The 4-digit code the first find-password screen shows. */
	static String captcha(Activity first) {
		return ((TextView) first.findViewById(R.id.txt_validate)).getText().toString();
	}
}
