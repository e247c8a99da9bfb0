/*
 * Opens the fans list of user 1, taps the patient fan to reach UserAct, and checks the profile
 * text. It then blacklists the patient through the confirm dialog and checks the blacklist table.
 * Finally it reopens the profile and expects a second attempt to be refused.
 */
package com.hk515.doctorgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterfsAct;
import com.hk515.doctor.doctorgroup.UserAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A patient's (family user's) profile, reached from a doctor's fans, and blacklisting him. */
public class DoctorCirclePatientTest extends CircleScreens {

	@Test
	public void aFanWhoIsAPatientThenBlacklistHim() throws Exception {
		logIn("zhangsan");
		// The fans screen takes its user as the string extra Userid, unlike UserAct's int UserID
		// below.
		DoccenterfsAct fans = open(DoccenterfsAct.class, new Intent(RuntimeEnvironment.getApplication(), DoccenterfsAct.class).putExtra("Userid", "1"));
		ListView list = (ListView) fans.findViewById(R.id.doccentergz_list);
		waitFor(() -> count(list) > 0);
		assertEquals("刘女士", text(row(list, 0), R.id.docgroup_name));
		tapRow(list, 0);
		UserAct patient = next(fans, UserAct.class);
		// The profile fills in asynchronously, so the test waits for the origin line before
		// reading the rest.
		waitFor(() -> texts(patient).contains("来自广东省广州市"));
		assertTrue(texts(patient).contains("刘女士\n"));
		assertTrue(texts(patient).contains("女性"));

		patient.findViewById(R.id.user_btn).performClick();
		confirm();
		waitFor(() -> "加黑名单成功".equals(toast()));
		// There must be exactly one row for user 1 blacklisting user 101.
		assertEquals(1, backend.rows("blacklist", r -> r.get("UserID").getAsInt() == 1 && r.get("BlackUserID").getAsInt() == 101).size());
		UserAct again = open(UserAct.class, new Intent(RuntimeEnvironment.getApplication(), UserAct.class).putExtra("UserID", 101));
		waitFor(() -> texts(again).contains("刘女士"));
		again.findViewById(R.id.user_btn).performClick();
		// No dialog appears this time: the refusal toast is expected right after the click,
		// without a wait.
		assertEquals("您可能已被(将)该用户列入黑名单！", toast());
	}
}
