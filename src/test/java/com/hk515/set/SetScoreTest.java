/*
 * Walks the zhangsan account's score screens: the summary with total and level, the rules popup,
 * platform and business score history with paging and refresh, the level table, and the bank
 * account form with its certificate-type spinner. Separate tests cover a network failure when the
 * score opens and bank data whose certificate type is blank.
 */
package com.hk515.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.hk515.doctor.R;
import com.hk515.doctor.set.SetjifenAct;
import com.hk515.doctor.set.SetjifenbankAct;
import com.hk515.doctor.set.SetjifendengjiAct;
import com.hk515.doctor.set.SetjifenlaiyuanAct;
import com.hk515.doctor.set.SetmainAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 12, job 4: my score, its history, my level and the level table, the rules, my bank account. */
public class SetScoreTest extends SetScreens {

	@Test
	public void myScoreItsRulesHistoryAndLevel() throws Exception {
		logIn("zhangsan");
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_linejifen);
		SetjifenAct score = next(main, SetjifenAct.class);
		// The summary counts as loaded once 160, the level name and 27 all appear.
		waitFor(() -> texts(score).contains("160") && texts(score).contains("中级医生") && texts(score).contains("27"));

		tap(score, R.id.jifin_pintai);
		// The rules open in a popup window, not a new screen, so their text is read from the
		// latest popup's content.
		String rules = text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.asktome_edit);
		assertTrue(rules, rules.startsWith("完善个人资料得50分"));

		tap(score, R.id.table_reone);
		SetjifenlaiyuanAct platform = next(score, SetjifenlaiyuanAct.class);
		ListView list = (ListView) platform.findViewById(R.id.laiyuan_mylist);
		assertTrue(texts(platform).contains("平台积分来源"));
		waitFor(() -> count(list) == 6);
		assertEquals("回答患者提问", text(row(list, 0), R.id.laiyuanlist_ly));
		// Platform history shows six rows, loading more makes seven, and refresh replaces the
		// adapter with a first page of six again.
		platform.onLoadMore();
		later();
		waitFor(() -> count(list) == 7);
		ListAdapter shown = rows(list);
		platform.onRefresh();
		later();
		waitFor(() -> rows(list) != shown && count(list) == 6);

		// The same activity class serves business history; only its title tells the two apart.
		tap(score, R.id.table_rethree);
		SetjifenlaiyuanAct business = next(score, SetjifenlaiyuanAct.class);
		assertTrue(texts(business).contains("商业积分来源"));
		ListView businessList = (ListView) business.findViewById(R.id.laiyuan_mylist);
		waitFor(() -> count(businessList) > 0);
		assertEquals("专业资讯：阅读有礼", text(row(businessList, 0), R.id.laiyuanlist_ly));

		tap(score, R.id.table_retwo);
		SetjifendengjiAct level = next(score, SetjifendengjiAct.class);
		// The level screen repeats the total and level before listing the three levels in order.
		assertTrue(texts(level), texts(level).contains("平台总积分：160\n等级：中级医生"));
		ListView levels = (ListView) level.findViewById(R.id.dengji_mylist);
		waitFor(() -> count(levels) == 3);
		assertEquals("初级医生\n中级医生\n高级医生\n", column(levels, R.id.laiyuanlist_ly));
	}

	@Test
	public void aScoreThatCannotReachTheServerSaysSo() throws Exception {
		logIn("zhangsan");
		// Points the app at a local port nothing listens on; finally restores the backend URL so
		// later tests are unaffected.
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			open(SetjifenAct.class);
			toasted("获取失败，请检测你的网络！");
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
	}

	@Test
	public void saveMyBankAccountThenSeeItAgain() throws Exception {
		logIn("zhangsan");
		SetjifenAct score = open(SetjifenAct.class);
		waitFor(() -> texts(score).contains("160"));
		tap(score, R.id.btn_yinhang);
		SetjifenbankAct bank = next(score, SetjifenbankAct.class);
		Spinner types = (Spinner) bank.findViewById(R.id.sp_con);
		// Waits for the saved phone and for all four certificate types, so the selection is set
		// only once the spinner is filled.
		waitFor(() -> texts(bank).contains("13800000001") && types.getCount() == 4);
		type(bank, R.id.et_one, "招商银行深圳分行");
		type(bank, R.id.et_two, "张三");
		type(bank, R.id.et_three, "6225880000000001");
		type(bank, R.id.et_five, "E12345678");
		types.setSelection(1);
		tap(bank, R.id.bank_sure);
		toasted("保存成功");
		assertTrue(bank.isFinishing());
		JsonObject saved = backend.find("bankAccounts", "UserID", 1);
		// The saved type is the spinner index plus one: index 1 saves 2 here, and index 2 saves 3
		// in the next test.
		assertEquals(2, saved.get("TypeOfCertificate").getAsInt());
		assertEquals("6225880000000001", saved.get("AccountNumber").getAsString());

		SetjifenbankAct again = open(SetjifenbankAct.class);
		Spinner againTypes = (Spinner) again.findViewById(R.id.sp_con);
		waitFor(() -> texts(again).contains("招商银行深圳分行") && againTypes.getCount() == 4);
		// Reopening maps type 2 back to index 1, shown as 护照.
		assertEquals("护照", againTypes.getSelectedItem().toString());
	}

	@Test
	public void bankDataWithNoCertificateTypeStillListsTheTypes() throws Exception {
		// Blanks lisi's certificate type in the backend to check that the spinner still fills and
		// that a pick still saves.
		backend.find("bankAccounts", "UserID", 2).addProperty("TypeOfCertificate", "");
		logIn("lisi");
		SetjifenbankAct bank = open(SetjifenbankAct.class);
		Spinner types = (Spinner) bank.findViewById(R.id.sp_con);
		waitFor(() -> texts(bank).contains("中国银行广州分行") && types.getCount() == 4);
		types.setSelection(2);
		tap(bank, R.id.bank_sure);
		toasted("保存成功");
		assertEquals(3, backend.find("bankAccounts", "UserID", 2).get("TypeOfCertificate").getAsInt());
	}
}
