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

/** Job 4: find doctors by department and city, search them by name, follow one. */
public class DoctorCircleFindTest extends CircleScreens {

	@Test
	public void byDepartmentSearchedByNameThenFollowOne() throws Exception {
		logIn("wangwu");
		DocmainAct main = open(DocmainAct.class);
		main.findViewById(R.id.btnTopMore).performClick();
		FindByDartAct departments = next(main, FindByDartAct.class);
		ListView lv = (ListView) departments.findViewById(R.id.lv_lv);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("内科", ((Map<?, ?>) lv.getItemAtPosition(0)).get("DepartmentsName"));
		lv.performItemClick(null, 0, 0);
		DocfinddocAct find = next(departments, DocfinddocAct.class);
		ListView doctors = (ListView) find.findViewById(R.id.docgroupfind_list);
		assertEquals("张三\n孙七\n陈一\n", column(doctors, R.id.docgroup_name));

		((EditText) find.findViewById(R.id.et_search)).setText("孙七");
		find.findViewById(R.id.btn_search).performClick();
		assertEquals("孙七\n", column(doctors, R.id.docgroup_name));
		row(doctors, 0).findViewById(R.id.docgroup_btn).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertFalse(backend.rows("follows", r -> r.get("UserID").getAsInt() == 3 && r.get("FocusUserID").getAsInt() == 5).isEmpty());
		later();
		assertEquals("已关注", text(row(doctors, 0), R.id.docgroup_btn));
	}

	/** From the find screen: its city button, the province 广东省, then the given city, confirmed. */
	static DocfinddocAct inCity(DocfinddocAct find, String city) throws Exception {
		find.findViewById(R.id.btnTopMore).performClick();
		getInstrumentation().callActivityOnPause(find);
		FindbyareaAct areas = next(find, FindbyareaAct.class);
		ListView provinces = (ListView) areas.findViewById(R.id.lv_lv);
		waitFor(() -> provinces.getAdapter() != null);
		provinces.performItemClick(null, 0, 0);
		FindBycityAct cities = next(areas, FindBycityAct.class);
		ListView lv = (ListView) cities.findViewById(R.id.lv_lv);
		waitFor(() -> lv.getAdapter() != null);
		ViewGroup[] rows = new ViewGroup[lv.getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (ViewGroup) lv.getAdapter().getView(i, null, lv);
		}
		for (ViewGroup row : rows) {
			for (int k = 0; k < row.getChildCount(); k++) {
				if (city.equals(text(row, R.id.txt_name)) && row.getChildAt(k) instanceof RadioButton) {
					row.getChildAt(k).performClick();
				}
			}
		}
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
		assertEquals(0, count((ListView) shenzhen.findViewById(R.id.docgroupfind_list)));
		assertEquals("没有数据", toast());

		DocfinddocAct guangzhou = inCity(shenzhen, "广州市");
		assertEquals("内科", text(guangzhou.getWindow().getDecorView(), R.id.topMenuTitle));
		assertEquals("张三\n孙七\n陈一\n", column((ListView) guangzhou.findViewById(R.id.docgroupfind_list), R.id.docgroup_name));
	}
}
