/*
 * Walks the doctor-circle find screens against the backend tables. It covers the department list
 * leading to doctors, a name search, and a follow that must land in the follows table and change
 * the row's button. It also picks a city through the province and city lists. inCity is the shared
 * route from a find screen through FindbyareaAct and FindBycityAct back to a new find screen.
 * byCity uses it twice, then replays the route by hand to check that redrawing the saved city row
 * does not undo a fresh tap.
 */
package com.hk515.doctorgroup;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DocfinddocAct;
import com.hk515.doctor.doctorgroup.DocmainAct;
import com.hk515.doctor.doctorgroup.FindByDartAct;
import com.hk515.doctor.doctorgroup.FindBycityAct;
import com.hk515.doctor.doctorgroup.FindbyareaAct;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Find doctors by department and city, search them by name, follow one. */
public class DoctorCircleFindTest extends CircleScreens {

	@Test
	public void byDepartmentSearchedByNameThenFollowOne() throws Exception {
		logIn("wangwu");
		DocmainAct main = open(DocmainAct.class);
		main.findViewById(R.id.btnTopMore).performClick();
		FindByDartAct departments = next(main, FindByDartAct.class);
		ListView lv = (ListView) departments.findViewById(R.id.lv_lv);
		// The adapter appears only once the departments have loaded, so the test waits for it
		// before reading rows.
		waitFor(() -> lv.getAdapter() != null);
		// Rows are maps, and the label is read from the DepartmentsName key.
		assertEquals("内科", ((Map<?, ?>) lv.getItemAtPosition(0)).get("DepartmentsName"));
		lv.performItemClick(null, 0, 0);
		DocfinddocAct find = next(departments, DocfinddocAct.class);
		ListView doctors = (ListView) find.findViewById(R.id.docgroupfind_list);
		waitFor(() -> count(doctors) == 3);
		// column joins each row's name with a newline, in list order.
		assertEquals("张三\n孙七\n陈一\n", column(doctors, R.id.docgroup_name));

		((EditText) find.findViewById(R.id.et_search)).setText("孙七");
		find.findViewById(R.id.btn_search).performClick();
		waitFor(() -> count(doctors) == 1);
		assertEquals("孙七\n", column(doctors, R.id.docgroup_name));
		// The follow button inside the one row left after the search.
		row(doctors, 0).findViewById(R.id.docgroup_btn).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// The logged-in user 3 following user 5 must now exist as a row in the follows table.
		assertFalse(backend.rows("follows", r -> r.get("UserID").getAsInt() == 3 && r.get("FocusUserID").getAsInt() == 5).isEmpty());
		later();
		// The label is expected to read 已关注 only after later(), so the wait comes after it.
		waitFor(() -> "已关注".equals(text(row(doctors, 0), R.id.docgroup_btn)));
	}

	@Test
	public void aDepartmentOpenedWithoutMyFlagsKeepsItsIntentWhenNoneIsSaved() throws Exception {
		logIn("lisi");
		DocfinddocAct find = open(DocfinddocAct.class, new Intent(RuntimeEnvironment.getApplication(), DocfinddocAct.class)
				.putExtra("Id", "1").putExtra("DepartmentsName", "内科"));
		ListView doctors = (ListView) find.findViewById(R.id.docgroupfind_list);
		waitFor(() -> count(doctors) == 3);
		// With no MyFlags extra, the title comes from the intent and the top button keeps its
		// default label 按城市找.
		assertEquals("内科", text(find.getWindow().getDecorView(), R.id.topMenuTitle));
		assertEquals("按城市找", text(find.getWindow().getDecorView(), R.id.btnTopMore));
	}

	/** From the find screen: its city button, the province 广东省, then the given city, confirmed. */
	static DocfinddocAct inCity(DocfinddocAct find, String city) throws Exception {
		find.findViewById(R.id.btnTopMore).performClick();
		// Paused by hand, as leaving for the area screen would do, so the find screen's pause work
		// happens before the choice is made.
		getInstrumentation().callActivityOnPause(find);
		FindbyareaAct areas = next(find, FindbyareaAct.class);
		ListView provinces = (ListView) areas.findViewById(R.id.lv_lv);
		waitFor(() -> provinces.getAdapter() != null);
		// Row 0 is the province 广东省.
		provinces.performItemClick(null, 0, 0);
		FindBycityAct cities = next(areas, FindBycityAct.class);
		ListView lv = (ListView) cities.findViewById(R.id.lv_lv);
		waitFor(() -> lv.getAdapter() != null);
		// Every row's view is built from the adapter, because the ListView's children need not
		// cover every row.
		ViewGroup[] rows = new ViewGroup[lv.getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (ViewGroup) lv.getAdapter().getView(i, null, lv);
		}
		for (ViewGroup row : rows) {
			for (int k = 0; k < row.getChildCount(); k++) {
				// Only the RadioButton child of the row whose name matches the city is clicked;
				// other rows and children are left alone.
				if (city.equals(text(row, R.id.txt_name)) && row.getChildAt(k) instanceof RadioButton) {
					row.getChildAt(k).performClick();
				}
			}
		}
		// The top button confirms the chosen city and leads to a new find screen.
		cities.findViewById(R.id.btnTopMore).performClick();
		return next(cities, DocfinddocAct.class);
	}

	@Test
	public void byCity() throws Exception {
		logIn("lisi");
		DocfinddocAct find = open(DocfinddocAct.class, new Intent(RuntimeEnvironment.getApplication(), DocfinddocAct.class)
				.putExtra("Id", "1").putExtra("DepartmentsName", "内科").putExtra("MyFlags", 1));
		DocfinddocAct shenzhen = inCity(find, "深圳市");
		assertEquals("深圳市", text(shenzhen.getWindow().getDecorView(), R.id.btnTopMore));
		ListView none = (ListView) shenzhen.findViewById(R.id.docgroupfind_list);
		// An empty city is expected to show the toast 没有数据 and leave the list empty.
		waitFor(() -> "没有数据".equals(toast()));
		assertEquals(0, count(none));
		// A doctor moves to 深圳市: a pull on the empty list finds him.
		backend.find("users", "UserID", 9).addProperty("CID", "2");
		pull(none);
		waitFor(() -> count(none) == 1);
		assertEquals("陈一\n", column(none, R.id.docgroup_name));
		// Restored to "1" so that the 广州市 step below again counts three doctors.
		backend.find("users", "UserID", 9).addProperty("CID", "1");

		DocfinddocAct guangzhou = inCity(shenzhen, "广州市");
		// The department title is expected to survive two city changes.
		assertEquals("内科", text(guangzhou.getWindow().getDecorView(), R.id.topMenuTitle));
		ListView doctors = (ListView) guangzhou.findViewById(R.id.docgroupfind_list);
		waitFor(() -> count(doctors) == 3);
		assertEquals("张三\n孙七\n陈一\n", column(doctors, R.id.docgroup_name));

		// 深圳市 tapped, then the saved 广州市 row drawn again before confirming: 深圳市 stays chosen.
		guangzhou.findViewById(R.id.btnTopMore).performClick();
		getInstrumentation().callActivityOnPause(guangzhou);
		FindbyareaAct areas = next(guangzhou, FindbyareaAct.class);
		loaded(areas).performItemClick(null, 0, 0);
		FindBycityAct cities = next(areas, FindBycityAct.class);
		ListView lv = loaded(cities);
		// Row 1 is checked to be 深圳市, so choosing index 1 picks that city.
		assertEquals("深圳市", text(lv.getAdapter().getView(1, null, lv), R.id.txt_name));
		choose(lv, 1);
		lv.getAdapter().getView(0, null, lv);
		cities.findViewById(R.id.btnTopMore).performClick();
		assertEquals("深圳市", text(next(cities, DocfinddocAct.class).getWindow().getDecorView(), R.id.btnTopMore));
	}
}
