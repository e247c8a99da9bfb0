package com.hk515.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DocmainAct;
import com.hk515.doctor.patientservice.PatientServiceMessageActivity;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.user.UserLoginActivity;
import com.hk515.doctor.workstation.HosoneAct;
import com.hk515.doctor.workstation.InformationActivity;
import com.hk515.doctor.workstation.InformationDetailActivity;
import com.hk515.doctor.workstation.InterviewsActivity;
import com.hk515.doctor.workstation.SixinAct;
import com.hk515.doctor.workstation.WorkStationActivity;

import org.junit.Test;

public class WorkstationTest extends StationScreens {

	@Test
	public void loggedOutTilesSendToTheLogin() throws Exception {
		WorkStationActivity station = open(WorkStationActivity.class);
		assertTrue(texts(station).contains("我的工作站"));
		station.findViewById(R.id.rl_information).performClick();
		assertEquals(UserLoginActivity.class.getName(), started(station));
		assertTrue(station.isFinishing());
	}

	@Test
	public void unverifiedDoctorIsToldToWait() throws Exception {
		logIn("wangwu");
		WorkStationActivity station = open(WorkStationActivity.class);
		station.findViewById(R.id.rl_docCommunity).performClick();
		assertEquals("请稍候，您的执业资质正在审核中！", toast());
		assertEquals("", started(station));
	}

	@Test
	public void verifiedDoctorOpensTheFourAreas() throws Exception {
		logIn("zhangsan");
		WorkStationActivity station = open(WorkStationActivity.class);
		assertTrue(texts(station).contains("张三"));
		station.findViewById(R.id.rl_information).performClick();
		assertEquals(InformationActivity.class.getName(), started(station));
		station.findViewById(R.id.rl_interviews).performClick();
		Intent interviews = shadowOf(station).getNextStartedActivity();
		assertEquals(InterviewsActivity.class.getName(), interviews.getComponent().getClassName());
		assertEquals(1, interviews.getIntExtra("docUserID", 0));
		station.findViewById(R.id.rl_privateLetter).performClick();
		assertEquals(SixinAct.class.getName(), started(station));
		station.findViewById(R.id.rl_docCommunity).performClick();
		assertEquals(HosoneAct.class.getName(), started(station));
	}

	@Test
	public void countersLightTheBadgesAndPlayTheGifs() throws Exception {
		// zhangsan has 6 news items unread, unread letters and unread micro-interview notices.
		logIn("zhangsan");
		WorkStationActivity station = open(WorkStationActivity.class);
		assertEquals("6", ((TextView) station.findViewById(R.id.pao_information)).getText().toString());
		ImageView letters = station.findViewById(R.id.img_privateLetter);
		ImageView interviews = station.findViewById(R.id.img_interviews);
		waitFor(() -> letters.getDrawable() != null && interviews.getDrawable() != null);

		// Reading a news item lowers the count the next workstation shows.
		Intent detail = intent(InformationDetailActivity.class).putExtra("ProfessionalPrideID", 8).putExtra("ProfessionalPrideType", 1);
		InformationDetailActivity read = open(InformationDetailActivity.class, detail);
		waitFor(() -> !read.pdDialog.isShowing());
		WorkStationActivity again = open(WorkStationActivity.class);
		assertEquals("5", ((TextView) again.findViewById(R.id.pao_information)).getText().toString());
	}

	@Test
	public void bottomTabsMoveBetweenTheAreas() throws Exception {
		logIn("zhangsan");
		WorkStationActivity station = open(WorkStationActivity.class);
		station.findViewById(R.id.btnDoctorGroup).performClick();
		assertEquals(DocmainAct.class.getName(), started(station));
		station.findViewById(R.id.btnPatientService).performClick();
		assertEquals(PatientServiceMessageActivity.class.getName(), started(station));
		station.findViewById(R.id.btnSet).performClick();
		assertEquals(SetmainAct.class.getName(), started(station));
		station.findViewById(R.id.btnWorkstation).performClick();
		assertEquals(WorkStationActivity.class.getName(), started(station));
	}

	@Test
	public void backTwiceExits() throws Exception {
		logIn("zhangsan");
		InformationActivity list = open(InformationActivity.class);
		WorkStationActivity station = open(WorkStationActivity.class);
		pressBack(station);
		assertEquals("再按一次退出程序", toast());
		assertFalse(station.isFinishing());
		pressBack(station);
		assertTrue(station.isFinishing());
		assertTrue(list.isFinishing());
	}
}
