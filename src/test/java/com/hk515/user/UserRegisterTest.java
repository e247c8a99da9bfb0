/*
 * Registers a new doctor through three screens, using the city, department and job pickers, checks
 * every field the backend stored, then logs in with the new account. Further tests cover a phone
 * number used as the login name, the pickers saving a changed pick, and a taken name. The second
 * screen is held in an ActivityController so the test can stop it while a picker is open and
 * restart it afterwards, as the system would.
 */
package com.hk515.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserAreaActivity;
import com.hk515.doctor.user.UserChoiceCityActivity;
import com.hk515.doctor.user.UserChoiceDepartmentActivity;
import com.hk515.doctor.user.UserChoiceJobActivity;
import com.hk515.doctor.user.UserLoginActivity;
import com.hk515.doctor.user.UserRegisterActivity;
import com.hk515.doctor.user.UserRegisterRealActivity;
import com.hk515.doctor.user.UserRegisterSuccessActivity;
import com.hk515.doctor.user.UserRegisterUploadingActivity;
import com.hk515.doctor.workstation.WorkStationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6, job 3: register in three steps, with the pickers, then log in as the new doctor. */
public class UserRegisterTest extends UserScreens {

	@Test
	public void registerThenLogIn() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class);
		tap(login, R.id.btn_register);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UserRegisterActivity first = next(login, UserRegisterActivity.class);
		type(first, R.id.et_userNmae, "qianyi");
		type(first, R.id.et_password, "abc123");
		type(first, R.id.et_passwordAgin, "abc123");
		tap(first, R.id.btn_next);

		// follow returns an ActivityController for the second step, which lets the test drive its
		// lifecycle.
		ActivityController<UserRegisterRealActivity> real = follow(first, UserRegisterRealActivity.class);
		UserRegisterRealActivity second = real.get();
		assertTrue(second.findViewById(R.id.et_phone).isEnabled());
		type(second, R.id.et_userNmae, "钱一");
		tap(second, R.id.rdo_female);
		type(second, R.id.et_hospital, "第10人民医院");
		type(second, R.id.et_goodIllness, "高血压");
		type(second, R.id.et_phone, "13900000010");

		tap(second, R.id.rl_city);
		// Stopped while the picker covers it; the restart and resume further on bring the form
		// back showing the pick.
		real.pause().stop();
		UserAreaActivity area = next(second, UserAreaActivity.class);
		ListView provinces = loaded(area);
		// Picks the first province, which leads to its cities, where row 1 is 深圳市.
		provinces.performItemClick(null, 0, 0);
		UserChoiceCityActivity city = next(area, UserChoiceCityActivity.class);
		choose(loaded(city), 1);
		tap(city, R.id.btnTopMore);
		real.restart().resume();
		assertTrue(texts(second), texts(second).contains("深圳市"));

		tap(second, R.id.rl_department);
		real.pause().stop();
		UserChoiceDepartmentActivity department = next(second, UserChoiceDepartmentActivity.class);
		choose(loaded(department), 2);
		tap(department, R.id.btnTopMore);
		real.restart().resume();
		tap(second, R.id.rl_job);
		real.pause().stop();
		UserChoiceJobActivity job = next(second, UserChoiceJobActivity.class);
		choose(loaded(job), 2);
		tap(job, R.id.btnTopMore);
		real.restart().resume();
		assertTrue(texts(second), texts(second).contains("儿科") && texts(second).contains("主治医师"));

		tap(second, R.id.btn_validate);
		waitFor(() -> "验证码已发送，请查看手机！".equals(toast()));
		type(second, R.id.et_validate, backend.find("securityCodes", "Phone", "13900000010").get("Code").getAsString());
		tap(second, R.id.btn_next);
		// Paused before the upload step opens over it.
		real.pause();
		UserRegisterUploadingActivity third = next(second, UserRegisterUploadingActivity.class);

		tap(third, R.id.btn_uploading);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity shadow = shadowOf(third);
		// The photo flow takes two results: an image URI for the gallery request, then a 30 by 30
		// bitmap under data for the request that follows.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		tap(third, R.id.btn_next);
		UserRegisterSuccessActivity done = next(third, UserRegisterSuccessActivity.class);

		JsonObject u = backend.find("users", "LoginName", "qianyi");
		assertEquals("钱一", u.get("DoctorName").getAsString());
		assertEquals(1, u.get("Sex").getAsInt());
		// Each stored ID is the picked row plus one: city row 1 gives CID "2", department row 2
		// gives 3, and job row 2 gives "3".
		assertEquals("2", u.get("CID").getAsString());
		assertEquals(3, u.get("DepartmentID").getAsInt());
		assertEquals("3", u.get("ZcID").getAsString());
		assertEquals("13900000010", u.get("Phone").getAsString());
		// The qualification name in the user row must point at a file the backend received.
		assertTrue(backend.files.containsKey(u.get("QualificationPic").getAsString()));

		// The success screen's button leads to the workstation; the later login shows that the
		// password abc123 was stored.
		tap(done, R.id.btn_ok);
		next(done, WorkStationActivity.class);
		UserLoginActivity again = open(UserLoginActivity.class);
		type(again, R.id.et_userNmae, "qianyi");
		type(again, R.id.et_password, "abc123");
		tap(again, R.id.btn_login);
		assertTrue(texts(next(again, WorkStationActivity.class)).contains("钱一"));
	}

	@Test
	public void aPhoneNumberAsTheNameBecomesThePhone() throws Exception {
		UserRegisterActivity first = open(UserRegisterActivity.class);
		type(first, R.id.et_userNmae, "13900000020");
		type(first, R.id.et_password, "abc123");
		type(first, R.id.et_passwordAgin, "abc123");
		tap(first, R.id.btn_next);
		UserRegisterRealActivity second = next(first, UserRegisterRealActivity.class);
		assertTrue(texts(second).contains("13900000020"));
		// A name that is a phone number fills the phone field and locks it.
		assertFalse(second.findViewById(R.id.et_phone).isEnabled());
		tap(second, R.id.btn_validate);
		waitFor(() -> "验证码已发送，请查看手机！".equals(toast()));
		// Exactly one SMS went to that number: the code just requested.
		assertEquals(1, backend.rows("outbox", r -> r.get("To").getAsString().equals("13900000020")).size());
	}

	/** Each picker saves the row picked, also when the row saved before is drawn again first. */
	@Test
	public void thePickersSaveTheNewPickWhenTheOldRowIsDrawnAgain() throws Exception {
		// Seeds the earlier picks at ID 1, which by the plus-one rule is row 0 in each picker.
		prefs("myRegister").edit().putString("CID", "1").putString("DepartmentID", "1").putString("ZcID", "1").commit();
		// The city picker needs its province passed in the intent.
		pickRow1ThenDrawRow0Again(open(UserChoiceCityActivity.class, intent(UserChoiceCityActivity.class, "Name", "广东省", "Id", "1")));
		pickRow1ThenDrawRow0Again(open(UserChoiceDepartmentActivity.class));
		pickRow1ThenDrawRow0Again(open(UserChoiceJobActivity.class));
		SharedPreferences p = prefs("myRegister");
		// Row 1 of each picker saves ID 2 along with its name.
		assertEquals("深圳市 2", p.getString("City", "") + " " + p.getString("CID", ""));
		assertEquals("外科 2", p.getString("Department", "") + " " + p.getString("DepartmentID", ""));
		assertEquals("副主任医师 2", p.getString("Job", "") + " " + p.getString("ZcID", ""));
	}

	static void pickRow1ThenDrawRow0Again(Activity picker) throws Exception {
		ListView list = loaded(picker);
		choose(list, 1);
		// Redraws row 0, the old saved pick, which must not overwrite the new pick before the save
		// button is tapped.
		list.getAdapter().getView(0, null, list);
		tap(picker, R.id.btnTopMore);
	}

	@Test
	public void aTakenNameIsRefused() throws Exception {
		UserRegisterActivity first = open(UserRegisterActivity.class);
		type(first, R.id.et_userNmae, "lisi");
		type(first, R.id.et_password, "abc123");
		type(first, R.id.et_passwordAgin, "abc123");
		tap(first, R.id.btn_next);
		// lisi already exists, so registration stops at the first step and no screen is started.
		waitFor(() -> "该用户名已被注册".equals(toast()));
		assertNull(shadowOf(first).getNextStartedActivity());
	}
}
