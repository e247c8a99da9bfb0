/*
 * Tests the department and subscription screens for micro-interviews against the backend's
 * interviewSubscriptions and interviews tables. A department is picked from the category list, and
 * its interview page toggles the subscription through the top button. The subscription list
 * cancels entries through a confirmation dialog. Paging through the footer, onLoadMore and
 * onRefresh is exercised on both lists, and a search on the department page opens its result even
 * when the picture cannot load.
 */
package com.hk515.interviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.InterviewsCategoryActivity;
import com.hk515.doctor.workstation.InterviewsMoreActivity;
import com.hk515.doctor.workstation.InterviewsSubscribeActivity;
import com.hk515.doctor.workstation.InterviewsingPartakeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class InterviewsDepartmentsTest extends InterviewsScreens {

	@Test
	public void browseADepartmentSubscribeAndUnsubscribe() throws Exception {
		logIn("zhangsan");
		InterviewsCategoryActivity categories = open(InterviewsCategoryActivity.class);
		ListView departments = categories.findViewById(R.id.lv_lv);
		// Waiting for more than four rows makes sure row 3 exists before it is read.
		waitFor(() -> count(departments) > 4);
		assertEquals("妇产科", text(row(departments, 3), R.id.txt_area));
		tapRow(departments, 3);

		InterviewsMoreActivity more = next(categories, InterviewsMoreActivity.class);
		MyListView lv = more.findViewById(R.id.lv);
		Button subscribe = more.findViewById(R.id.btnTopMore);
		waitFor(() -> count(lv) == 2);
		assertEquals("产后出血的处理", text(row(lv, 0), R.id.txt_title));
		assertEquals("订阅", subscribe.getText().toString());
		subscribe.performClick();
		waitFor(() -> subscribe.getText().toString().equals("已订阅"));
		assertEquals("订阅成功！", toast());

		InterviewsSubscribeActivity mine = open(InterviewsSubscribeActivity.class);
		MyListView subscriptions = mine.findViewById(R.id.lv);
		// After subscribing, user 1 has three subscriptions, with the new department last.
		// Cancelling row 0 leaves two.
		waitFor(() -> count(subscriptions) == 3);
		assertEquals("妇产科", text(row(subscriptions, 2), R.id.txt_area));
		row(subscriptions, 0).findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(subscriptions) == 2 && "取消订阅成功！".equals(toast()));
		assertEquals("儿科", text(row(subscriptions, 0), R.id.txt_area));
		// This list has no second page, so loading more cannot change the count. The wait is on
		// the updated text instead. The refresh is then detected by a new adapter object, compared
		// by identity.
		mine.onLoadMore();
		later();
		waitFor(() -> updated(subscriptions).length() > 0);
		ListAdapter before = rows(subscriptions);
		mine.onRefresh();
		later();
		waitFor(() -> rows(subscriptions) != before && count(subscriptions) == 2);

		// Unsubscribing from the department page also asks for confirmation, and it leaves user 1
		// with a single subscription row.
		subscribe.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> subscribe.getText().toString().equals("订阅"));
		assertTrue(backend.rows("interviewSubscriptions", r -> r.get("UserID").getAsInt() == 1).size() == 1);
	}

	@Test
	public void cancellingTheLastSubscriptionEndsOnItsSuccessMessage() throws Exception {
		logIn("sunqi");
		InterviewsSubscribeActivity mine = open(InterviewsSubscribeActivity.class);
		MyListView subscriptions = mine.findViewById(R.id.lv);
		waitFor(() -> count(subscriptions) == 1);
		// Cancelling the only subscription shows two toasts. So the shown count is taken first,
		// the test waits for two more, and the success message must be the last one.
		int shown = ShadowToast.shownToastCount();
		row(subscriptions, 0).findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
		assertEquals("取消订阅成功！", toast());
	}

	@Test
	public void aDepartmentsInterviewsPage() throws Exception {
		logIn("zhangsan");
		InterviewsMoreActivity more = open(InterviewsMoreActivity.class,
				intent(InterviewsMoreActivity.class, "DepartmentsID", "2", "DepartmentsName", "外科"));
		MyListView lv = more.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		assertEquals("已订阅", ((Button) more.findViewById(R.id.btnTopMore)).getText().toString());
		// This department has seven interviews: six on the first page, the seventh from the
		// footer, and six again after a refresh.
		lv.mFooterView.performClick();
		later();
		waitFor(() -> count(lv) == 7);
		assertEquals("腹腔镜手术的适应证", text(row(lv, 6), R.id.txt_title));
		more.onRefresh();
		later();
		waitFor(() -> count(lv) == 6);

		// A picture path that cannot load must not stop the search result from opening. The path
		// is set back at the end so later tests see the row as before.
		backend.find("interviews", "MicroInterviewID", 2).addProperty("SmallPIcPath", "pic/missing.png");
		((EditText) more.findViewById(R.id.et_search)).setText("腹腔镜");
		more.findViewById(R.id.btn_search).performClick();
		waitFor(() -> count(lv) == 1);
		assertEquals("腹腔镜手术的适应证", text(row(lv, 0), R.id.txt_title));
		tapRow(lv, 0);
		assertEquals(InterviewsingPartakeActivity.class.getName(), opened(more));
		backend.find("interviews", "MicroInterviewID", 2).addProperty("SmallPIcPath", "");
	}
}
