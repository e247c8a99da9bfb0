package com.hk515.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		assertTrue(texts(score), texts(score).contains("160") && texts(score).contains("中级医生") && texts(score).contains("27"));

		tap(score, R.id.jifin_pintai);
		String rules = text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.asktome_edit);
		assertTrue(rules, rules.startsWith("完善个人资料得50分"));

		tap(score, R.id.table_reone);
		SetjifenlaiyuanAct platform = next(score, SetjifenlaiyuanAct.class);
		ListView list = (ListView) platform.findViewById(R.id.laiyuan_mylist);
		assertTrue(texts(platform).contains("平台积分来源"));
		assertEquals(6, count(list));
		assertEquals("回答患者提问", text(row(list, 0), R.id.laiyuanlist_ly));
		platform.onLoadMore();
		later();
		assertEquals(7, count(list));

		tap(score, R.id.table_rethree);
		SetjifenlaiyuanAct business = next(score, SetjifenlaiyuanAct.class);
		assertTrue(texts(business).contains("商业积分来源"));
		assertEquals("专业资讯：阅读有礼", text(row((ListView) business.findViewById(R.id.laiyuan_mylist), 0), R.id.laiyuanlist_ly));

		tap(score, R.id.table_retwo);
		SetjifendengjiAct level = next(score, SetjifendengjiAct.class);
		assertTrue(texts(level), texts(level).contains("平台总积分：160\n等级：中级医生"));
		assertEquals("初级医生\n中级医生\n高级医生\n", column((ListView) level.findViewById(R.id.dengji_mylist), R.id.laiyuanlist_ly));
	}

	@Test
	public void saveMyBankAccountThenSeeItAgain() throws Exception {
		logIn("zhangsan");
		SetjifenAct score = open(SetjifenAct.class);
		tap(score, R.id.btn_yinhang);
		SetjifenbankAct bank = next(score, SetjifenbankAct.class);
		assertTrue(texts(bank).contains("13800000001"));
		type(bank, R.id.et_one, "招商银行深圳分行");
		type(bank, R.id.et_two, "张三");
		type(bank, R.id.et_three, "6225880000000001");
		type(bank, R.id.et_five, "E12345678");
		((Spinner) bank.findViewById(R.id.sp_con)).setSelection(1);
		tap(bank, R.id.bank_sure);
		toasted("保存成功");
		assertTrue(bank.isFinishing());
		JsonObject saved = backend.find("bankAccounts", "UserID", 1);
		assertEquals(2, saved.get("TypeOfCertificate").getAsInt());
		assertEquals("6225880000000001", saved.get("AccountNumber").getAsString());

		SetjifenbankAct again = open(SetjifenbankAct.class);
		assertTrue(texts(again).contains("招商银行深圳分行"));
		assertEquals("护照", ((Spinner) again.findViewById(R.id.sp_con)).getSelectedItem().toString());
	}
}
