package com.hk515.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.InformationActivity;
import com.hk515.doctor.workstation.InformationDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends StationScreens {

	@Test
	public void listPagesRefreshesDeletesAndOpens() throws Exception {
		logIn("zhangsan");
		InformationActivity news = open(InformationActivity.class);
		MyListView lv = news.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		assertEquals("问卷：门诊患者用药情况调研", text(row(lv, 0), R.id.txt_title));

		lv.mFooterView.performClick();
		later();
		waitFor(() -> count(lv) == 8);

		// Long press on "全国医师定期考核工作通知" (row 3), then the menu's "删除本条资讯".
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 3), 3 + lv.getHeaderViewsCount(), 3);
		news.onContextItemSelected(new RoboMenuItem(0));
		waitFor(() -> count(lv) == 7);
		assertEquals("删除成功！", toast());

		pull(lv);
		waitFor(() -> count(lv) == 6);
		for (int i = 0; i < 6; i++) {
			assertFalse(text(row(lv, i), R.id.txt_title).equals("全国医师定期考核工作通知"));
		}

		tapRow(lv, 0);
		InformationDetailActivity detail = next(news, InformationDetailActivity.class);
		waitFor(() -> !detail.pdDialog.isShowing());
		WebView web = detail.findViewById(R.id.wv_content);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("请您根据门诊实际情况回答以下问题。"));
	}

	@Test
	public void backFromTheDetailReturnsToTheList() throws Exception {
		logIn("zhangsan");
		InformationDetailActivity detail = open(InformationDetailActivity.class, detail(5, 2));
		waitFor(() -> !detail.pdDialog.isShowing());
		pressBack(detail);
		assertEquals(InformationActivity.class.getName(), started(detail));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aQuizEarnsItsPoints() throws Exception {
		logIn("zhangsan");
		InformationDetailActivity detail = open(InformationDetailActivity.class, detail(8, 1));
		Button score = detail.findViewById(R.id.btn_score);
		waitFor(() -> score.getText().toString().equals("获取10积分"));
		score.performClick();
		View quiz = quiz();
		LinearLayout rows = quiz.findViewById(R.id.lv_question);
		((EditText) rows.getChildAt(0).findViewById(R.id.et_question)).setText("约30人");
		((EditText) rows.getChildAt(1).findViewById(R.id.et_question)).setText("降压药");
		quiz.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "提交成功，您获得了10积分！".equals(toast()));

		InformationDetailActivity after = next(detail, InformationDetailActivity.class);
		Button obtained = after.findViewById(R.id.btn_score);
		waitFor(() -> obtained.getText().toString().equals("已获取积分"));
		assertEquals("约30人$^@^$降压药", backend.find("businessScores", "BusinessInfoID", 8).get("ReplayContent").getAsString());
	}

	@Test
	public void aChoiceClickedTwiceCountsOnce() throws Exception {
		logIn("zhangsan");
		InformationDetailActivity detail = open(InformationDetailActivity.class, detail(7, 1));
		Button score = detail.findViewById(R.id.btn_score);
		waitFor(() -> score.getText().toString().equals("获取5积分"));
		score.performClick();
		View quiz = quiz();
		LinearLayout rows = quiz.findViewById(R.id.lv_question);
		RadioButton first = rows.getChildAt(0).findViewById(R.id.rdo_1);
		first.performClick();
		first.performClick();
		quiz.findViewById(R.id.btn_ok).performClick();
		assertEquals("请先回答问题再提交！", toast());
		assertEquals(null, backend.find("businessScores", "BusinessInfoID", 7));

		((RadioButton) rows.getChildAt(1).findViewById(R.id.rdo_1)).performClick();
		quiz.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "提交成功，您获得了5积分！".equals(toast()));
		assertEquals("1$^@^$4", backend.find("businessScores", "BusinessInfoID", 7).get("ReplayContent").getAsString());
	}

	@Test
	public void aDetailThatCannotBeFetchedSaysSo() throws Exception {
		logIn("zhangsan");
		ActivityController<InformationDetailActivity> shown = start(InformationDetailActivity.class, detail(5, 2));
		waitFor(() -> !shown.get().pdDialog.isShowing());
		shown.pause().stop();
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			// one shown before, on coming back to it, then one opened now
			shown.restart().start().resume();
			waitFor(() -> !shown.get().pdDialog.isShowing());
			assertEquals("操作失败！", toast());
			ShadowToast.reset();
			InformationDetailActivity detail = open(InformationDetailActivity.class, detail(5, 2));
			waitFor(() -> !detail.pdDialog.isShowing());
			assertEquals("操作失败！", toast());
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
	}

	@Test
	public void anExpiredQuizIsNotOffered() throws Exception {
		logIn("zhangsan");
		InformationDetailActivity detail = open(InformationDetailActivity.class, detail(6, 1));
		Button score = detail.findViewById(R.id.btn_score);
		waitFor(() -> score.getText().toString().equals("获取5积分"));
		score.performClick();
		assertEquals("已超过7天有效期，不能获取本次积分", toast());
	}

	private static android.content.Intent detail(int id, int type) {
		return intent(InformationDetailActivity.class).putExtra("ProfessionalPrideID", id).putExtra("ProfessionalPrideType", type);
	}

	/** The quiz popup's content, once its questions have come. */
	private static View quiz() throws Exception {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}
}
