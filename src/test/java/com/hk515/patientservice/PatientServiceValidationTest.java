/*
 * Covers the verification flow that gates @asking a doctor. Requests appear on a paged list where
 * the receiver passes or deletes them. A doctor can be asked through the @ screen only as that
 * doctor's QuestionPowerSet and the verification state permit. Tests switch login mid-test to play
 * both sides of one request. They also edit backend rows directly to set a doctor's setting or to
 * add enough requests to page.
 */
package com.hk515.patientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hk515.doctor.R;
import com.hk515.doctor.patientservice.PatientServiceATDocActivity;
import com.hk515.doctor.patientservice.PatientServiceMessageActivity;
import com.hk515.doctor.patientservice.PatientServiceQuestionActivity;
import com.hk515.doctor.patientservice.PatientServiceValidatorActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 11, jobs 2 and 3: verification requests, and @asking a doctor I follow as his setting allows. */
public class PatientServiceValidationTest extends PatientServiceScreens {

	@Test
	public void verificationRequestsPassOneDeleteOneAskADoctorWhoPassedMe() throws Exception {
		logIn("zhangsan");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		waitFor(() -> count(list(msg)) > 0);
		tap(msg, R.id.btn_validator);
		PatientServiceValidatorActivity val = next(msg, PatientServiceValidatorActivity.class);
		// Moving to the verification list finishes the message screen.
		assertTrue(msg.isFinishing());
		ListView lv = list(val);
		waitFor(() -> count(lv) > 0);
		assertEquals(6, count(lv));
		// newest first: 吴九 passed my request, then 赵六's, 黄女士's requests to me ...
		assertEquals("：@提问验证通过", text(row(lv, 0), R.id.txt_content));
		assertEquals("黄女士,女,来自北京市", text(row(lv, 2), R.id.txt_userInfo));
		row(lv, 2).findViewById(R.id.btn_validator).performClick();
		// the list is emptied, then page 1 comes again
		waitFor(() -> "验证通过".equals(toast()) && count(lv) == 6);
		// The passed row is verification 5: IsValidation becomes 1, and its button now reads as
		// verified.
		assertEquals(1, backend.find("verifications", "VerificationID", 5).get("IsValidation").getAsInt());
		assertEquals("已验证", text(row(lv, 2), R.id.btn_validator));

		// Row 5, the page's last, is verification 2, and deleting it removes that backend row.
		pressRow(lv, 5);
		val.onContextItemSelected(new RoboMenuItem(0));
		waitFor(() -> "删除成功".equals(toast()));
		assertNull(backend.find("verifications", "VerificationID", 2));

		row(lv, 0).findViewById(R.id.btn_question).performClick();
		PatientServiceQuestionActivity ask = next(val, PatientServiceQuestionActivity.class);
		type(ask, R.id.et_content, "吴医生，这个病例想请教您。");
		tap(ask, R.id.btnTopMore);
		waitFor(ask::isFinishing);
		assertEquals("提问成功", toast());
		// Exactly one question from user 1 to doctor 7 must exist afterwards.
		assertEquals(1, backend.rows("questions", r -> r.get("DoctorUserID").getAsInt() == 7 && r.get("QuestionUserID").getAsInt() == 1).size());
	}

	@Test
	public void askADoctorIFollowAfterHePassesMyRequest() throws Exception {
		// With QuestionPowerSet 1, the first ask tap opens a confirm dialog instead of the
		// question screen, and its positive button sends a verification request.
		backend.find("users", "LoginName", "zhaoliu").addProperty("QuestionPowerSet", "1");
		logIn("lisi");
		PatientServiceATDocActivity at = open(PatientServiceATDocActivity.class);
		ListView lv = list(at);
		waitFor(() -> count(lv) > 0);
		type(at, R.id.et_search, "赵");
		tap(at, R.id.btn_search);
		waitFor(() -> count(lv) == 1);
		assertEquals("赵六", text(row(lv, 0), R.id.txt_userName));
		ListAdapter found = rows(lv);
		row(lv, 0).findViewById(R.id.btn_question).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// then the search's page 1 comes again
		waitFor(() -> "验证消息已发送".equals(toast()) && rows(lv) != found);

		logIn("zhaoliu");
		PatientServiceValidatorActivity val = open(PatientServiceValidatorActivity.class);
		waitFor(() -> count(list(val)) > 0);
		View request = row(list(val), 0);
		assertEquals("李四", text(request, R.id.txt_userInfo));
		assertEquals("：向我申请@提问验证", text(request, R.id.txt_content));
		request.findViewById(R.id.btn_validator).performClick();
		// The doctor, logged in, passes the request that was just sent, which lets the asker
		// through on the next visit.
		waitFor(() -> "验证通过".equals(toast()) && count(list(val)) > 0);

		logIn("lisi");
		PatientServiceATDocActivity again = open(PatientServiceATDocActivity.class);
		waitFor(() -> count(list(again)) > 0);
		type(again, R.id.et_search, "赵");
		tap(again, R.id.btn_search);
		waitFor(() -> count(list(again)) == 1);
		row(list(again), 0).findViewById(R.id.btn_question).performClick();
		PatientServiceQuestionActivity ask = next(again, PatientServiceQuestionActivity.class);
		// Once passed, the ask button opens the question screen with doctor 4 as DoctorUserID.
		assertEquals(4, ask.getIntent().getIntExtra("DoctorUserID", 0));
		type(ask, R.id.et_content, "赵医生，孕期能用这个药吗？");
		tap(ask, R.id.btnTopMore);
		waitFor(ask::isFinishing);

		logIn("zhaoliu");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		waitFor(() -> count(list(msg)) > 0);
		assertTrue(text(row(list(msg), 0), R.id.txt_content).contains("孕期能用这个药吗"));
		// The new question arrives first on the doctor's list, with the asker's name, sex and
		// area.
		assertEquals("李四,女,来自广东省广州市", text(row(list(msg), 0), R.id.txt_userInfo));
	}

	/** Both lists come 6 rows a page: the footer loads the next page, a pull loads page 1 again. */
	@Test
	public void theRequestsToMeAndTheDoctorsIFollowPageAndRefresh() throws Exception {
		// Seven requests to user 9, one more than a page, so the footer load brings the seventh
		// and a refresh returns to six.
		int[] askers = { 101, 102, 103, 3, 6, 7, 8 };
		for (int i = 0; i < askers.length; i++) {
			JsonObject v = new JsonObject();
			v.addProperty("VerificationID", 100 + i);
			v.addProperty("UserID", askers[i]);
			v.addProperty("ByUserID", 9);
			v.addProperty("IsValidation", 0);
			// The loop index gives each request its own minute, 0 through 6, so the order is
			// fixed.
			v.addProperty("CreateTime", "2014-03-09 10:0" + i);
			backend.table("verifications").add(v);
		}
		logIn("chenyi");
		PatientServiceValidatorActivity val = open(PatientServiceValidatorActivity.class);
		ListView requests = list(val);
		waitFor(() -> count(requests) == 6);
		val.onLoadMore();
		later();
		waitFor(() -> count(requests) == 7);
		val.onRefresh();
		later();
		waitFor(() -> count(requests) == 6);

		logIn("zhangsan");
		PatientServiceATDocActivity at = open(PatientServiceATDocActivity.class);
		ListView doctors = list(at);
		// The doctors this user follows also page six at a time, with a seventh on page two.
		waitFor(() -> count(doctors) == 6);
		at.onLoadMore();
		later();
		waitFor(() -> count(doctors) == 7);
		at.onRefresh();
		later();
		waitFor(() -> count(doctors) == 6);
	}

	/** Reached as a new user would: the patient-service tab, its verification tab, then @提问. */
	@Test
	public void aDoctorWhoClosedQuestionsCantBeAsked() throws Exception {
		// With QuestionPowerSet 2, the ask tap only toasts that the doctor has closed questions.
		backend.find("users", "LoginName", "sunqi").addProperty("QuestionPowerSet", "2");
		logIn("zhangsan");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		waitFor(() -> count(list(msg)) > 0);
		tap(msg, R.id.btn_validator);
		PatientServiceValidatorActivity val = next(msg, PatientServiceValidatorActivity.class);
		waitFor(() -> count(list(val)) > 0);
		tap(val, R.id.btnTopMore);
		PatientServiceATDocActivity at = next(val, PatientServiceATDocActivity.class);
		waitFor(() -> count(list(at)) > 0);
		type(at, R.id.et_search, "孙");
		tap(at, R.id.btn_search);
		waitFor(() -> count(list(at)) == 1);
		row(list(at), 0).findViewById(R.id.btn_question).performClick();
		assertEquals("该医生关闭提问！", toast());
	}
}
