/*
 * Stand-in for the backend's SetupManagementServices calls (part of the backend replacement, see Backend):
 * the settings' notices, scores and levels, bank account (the save path is R.string.SEND_BANK),
 * complaints and suggestions, online state, who may ask me, password, phone binding, my profile
 * (GetDoctorUserInfo feeds the edit form, UpdateDoctorUserInfo saves it) and the blacklist list; plus
 * the UserService calls only the settings make: the SMS codes for changing the bound phone and
 * UploadFile (the qualification photo). Its tables are in set.json; what belongs to a doctor (Phone,
 * password, QualificationPic, OnlineState, QuestionPowerSet, profile) is kept on the users rows.
 */
package com.hk515.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

class SetupManagementServices {

	/** Rows per page: the screens take fewer than 6 rows as the last page. */
	static final int PAGE = 6;

	private static final Random RANDOM = new Random();

	static void register(Backend b) {
		// ---- notices (SettonggaoAct, SettonggaoallAct)
		b.onAuth("SetupManagementServices/GetNoticeInfo", c -> {
			return Backend.ok(Backend.page(newest(b.rows("notices", r -> mine(c, r)), "SendTime"), c.qi("pageIndex"), PAGE));
		});
		b.onAuth("SetupManagementServices/UpdateNoticeInfoState", c -> {
			List<JsonObject> n = b.rows("notices", r -> mine(c, r) && text(r, "NoticeID").equals(c.q("noticeId")));
			if (n.isEmpty()) {
				return Backend.fail("该通告不存在");
			}
			n.get(0).addProperty("State", 1);
			return Backend.ok(1);
		});
		// type 1 deletes the notice noticeId, type 2 all of mine.
		b.onAuth("SetupManagementServices/DeleteNoticeInfoByUserID", c -> {
			if (c.qi("type") == 2) {
				b.remove("notices", r -> mine(c, r));
				return Backend.ok(1, "清空成功");
			}
			if (b.rows("notices", r -> mine(c, r) && text(r, "NoticeID").equals(c.q("noticeId"))).isEmpty()) {
				return Backend.fail("该通告不存在");
			}
			b.remove("notices", r -> mine(c, r) && text(r, "NoticeID").equals(c.q("noticeId")));
			return Backend.ok(1, "删除成功");
		});

		// ---- scores (SetjifenAct, SetjifenlaiyuanAct, SetjifendengjiAct)
		b.onAuth("SetupManagementServices/GetScoreManager", c -> {
			int sum = sum(b.rows("scores", r -> mine(c, r)));
			JsonObject level = level(b, sum), rules = b.db.getAsJsonObject("scoreRules");
			JsonObject o = new JsonObject();
			o.addProperty("Face", text(c.user, "Face"));
			o.addProperty("ScoreSum", String.valueOf(sum));
			o.addProperty("BusinessSunScore", String.valueOf(sum(b.rows("businessScores", r -> mine(c, r)))));
			o.addProperty("ScoreLevel", text(level, "ScoreLevel"));
			o.addProperty("LevelDcr", text(level, "LevelDcr"));
			o.addProperty("Directions", text(rules, "Directions"));
			o.addProperty("BusinessDirections", text(rules, "BusinessDirections"));
			return Backend.ok(o);
		});
		b.on("SetupManagementServices/GetScoreLevel", c -> {
			JsonArray a = new JsonArray();
			for (JsonObject l : b.rows("scoreLevels", r -> true)) {
				JsonObject o = new JsonObject();
				o.addProperty("LevelSting", text(l, "LevelSting"));
				o.addProperty("LevelDcr", text(l, "LevelDcr"));
				a.add(o);
			}
			return Backend.ok(a);
		});
		b.onAuth("SetupManagementServices/ScoreDetails", c -> Backend.ok(records(b.rows("scores", r -> mine(c, r)), c.qi("pageIndex"))));
		b.onAuth("SetupManagementServices/BusinessScoreDetail", c -> Backend.ok(records(b.rows("businessScores", r -> mine(c, r)), c.qi("pageIndex"))));

		// ---- bank account (SetjifenbankAct)
		b.on("SetupManagementServices/GetCardName", c -> Backend.ok(b.table("cardTypes")));
		b.onAuth("SetupManagementServices/GetWFBankNumInfo", c -> {
			List<JsonObject> mine = b.rows("bankAccounts", r -> mine(c, r));
			if (mine.isEmpty()) {
				return Backend.ok("");
			}
			JsonObject a = mine.get(0), card = b.find("cardTypes", "ID", text(a, "TypeOfCertificate"));
			JsonObject o = new JsonObject();
			for (String k : new String[] { "UserID", "TypeOfCertificate", "NamOfbank", "AccountName", "AccountNumber", "DocumentNumber" }) {
				o.addProperty(k, text(a, k));
			}
			o.addProperty("CardName", card == null ? "" : text(card, "CardName"));
			return Backend.ok(o);
		});
		b.on("SetupManagementServices/UpdateWFBankNumInfo", c -> {
			JsonObject n = c.body.getAsJsonObject("bankNum");
			String user = text(n, "UserID");
			if (b.find("users", "UserID", user) == null) {
				return Backend.fail("请先登录");
			}
			if (b.find("cardTypes", "ID", text(n, "TypeOfCertificate")) == null) {
				return Backend.fail("证件类型不正确！");
			}
			for (String k : new String[] { "NamOfbank", "AccountName", "AccountNumber", "DocumentNumber", "Phone" }) {
				if (text(n, k).trim().equals("")) {
					return Backend.fail("银行账户资料没有填写完整！");
				}
			}
			b.remove("bankAccounts", r -> text(r, "UserID").equals(user));
			JsonObject a = new JsonObject();
			a.addProperty("UserID", Integer.parseInt(user));
			a.addProperty("TypeOfCertificate", n.get("TypeOfCertificate").getAsInt());
			for (String k : new String[] { "NamOfbank", "AccountName", "AccountNumber", "DocumentNumber", "Phone" }) {
				a.addProperty(k, text(n, k).trim());
			}
			b.table("bankAccounts").add(a);
			return Backend.ok(1, "保存成功");
		});

		// ---- complaints and suggestions (SetideaAct, SetsendideaAct)
		b.onAuth("SetupManagementServices/GetComplaintsInfo", c -> {
			JsonArray a = new JsonArray();
			for (JsonElement e : Backend.page(newest(b.rows("complaints", r -> mine(c, r)), "CreateDate"), c.qi("pageIndex"), PAGE)) {
				JsonObject r = e.getAsJsonObject(), o = new JsonObject();
				o.addProperty("UserName", text(c.user, "DoctorName"));
				o.addProperty("MinFace", text(c.user, "Face"));
				for (String k : new String[] { "ComplaintsContent", "CreateDate", "MinImage", "MaxImage" }) {
					o.addProperty(k, text(r, k));
				}
				// No reply: no Info (the screen hides the reply row).
				if (r.has("Info")) {
					o.add("Info", r.get("Info"));
				}
				a.add(o);
			}
			JsonObject o = new JsonObject();
			o.add("complaintsInfo", a);
			return Backend.ok(o);
		});
		// A POST of complaintsInfo, the picture as Base64 in SourceStream ("" when none was chosen).
		b.on("SetupManagementServices/AddComplaintsInfo", c -> {
			JsonObject n = c.body.getAsJsonObject("complaintsInfo");
			int type = n.get("ComplaintsType").getAsInt();
			if (b.find("users", "UserID", text(n, "UserID")) == null) {
				return Backend.fail("请先登录");
			}
			if (type < 1 || type > 3 || text(n, "ComplaintsContent").trim().equals("")) {
				return Backend.fail("内容不能为空！");
			}
			String pic = text(n, "SourceStream").equals("") ? "" : b.saveUpload(text(n, "SourceStream"), text(n, "ExtendName"));
			JsonObject r = new JsonObject();
			r.addProperty("ComplaintsID", b.nextId("complaints", "ComplaintsID"));
			r.addProperty("UserID", Integer.parseInt(text(n, "UserID")));
			r.addProperty("ComplaintsType", type);
			r.addProperty("ComplaintsContent", text(n, "ComplaintsContent").trim());
			r.addProperty("CreateDate", now());
			r.addProperty("MinImage", pic);
			r.addProperty("MaxImage", pic);
			b.table("complaints").add(r);
			return Backend.ok(r.get("ComplaintsID").getAsInt(), "提交成功，感谢您的反馈！");
		});

		// ---- privacy and security (SetsetLineAct, SetsetQuestionAct, SetsetModifyPasswordAct)
		b.onAuth("SetupManagementServices/GetOnlineSetStateByUserID", c -> Backend.ok(c.user.has("OnlineState") ? c.user.get("OnlineState").getAsInt() : 1));
		// 1 online, 3 not shown online.
		b.onAuth("SetupManagementServices/InsertWFOnlineSetByUserID", c -> {
			if (c.qi("type") != 1 && c.qi("type") != 3) {
				return Backend.fail("操作失败！");
			}
			c.user.addProperty("OnlineState", c.qi("type"));
			return Backend.ok(1, "设置成功");
		});
		// 0 anybody may ask me, 1 only after a verification, 2 nobody (see DoctorCircleServices.permission).
		b.onAuth("SetupManagementServices/GetQuestionPowerSetState", c -> Backend.ok(text(c.user, "QuestionPowerSet").equals("") ? "0" : text(c.user, "QuestionPowerSet")));
		b.onAuth("SetupManagementServices/AddQuestionPowerSet", c -> {
			if (!c.q("type").matches("[012]")) {
				return Backend.fail("操作失败！");
			}
			c.user.addProperty("QuestionPowerSet", c.q("type"));
			return Backend.ok(1, "设置成功");
		});
		b.onAuth("SetupManagementServices/UpdateDoctorUserPwd", c -> {
			if (c.q("pwd").length() < 6) {
				return Backend.fail("密码不能小于6位");
			}
			c.user.addProperty("PasswordDecrypt", c.q("pwd"));
			return Backend.ok(1, "密码修改成功，请重新登录");
		});

		// ---- changing the bound phone (SetsetPhoneAct, SetsetPhoneBindAct)
		b.on("UserService/GetBindNewSecurityCode", c -> {
			if (b.find("users", "Phone", c.q("phone")) == null) {
				return Backend.fail("该手机号码没有绑定！");
			}
			return Backend.ok(code(b, c.q("phone")), "验证码已发送，请查看手机！");
		});
		b.on("UserService/GetReBindNewSecurityCode", c -> {
			String phone = c.q("phone").trim();
			if (!UserService.isPhone(phone)) {
				return Backend.fail("手机号码格式不正确！");
			}
			if (UserService.taken(b, phone)) {
				return Backend.fail("该手机号码已被绑定！");
			}
			return Backend.ok(code(b, phone), "验证码已发送，请查看手机！");
		});
		b.onAuth("SetupManagementServices/BindPhoneAndPhoneCertification", c -> {
			String phone = c.q("Phone").trim();
			if (b.find("securityCodes", "Phone", phone) == null) {
				return Backend.fail("请先获取验证码！");
			}
			if (UserService.taken(b, phone)) {
				return Backend.fail("该手机号码已被绑定！");
			}
			c.user.addProperty("Phone", phone);
			c.user.addProperty("PhoneCertification", "1");
			b.remove("securityCodes", r -> text(r, "Phone").equals(phone));
			return Backend.ok(1, "绑定成功");
		});

		// ---- the qualification photo (SetsetQualificationAct)
		b.on("UserService/UploadFile", c -> {
			JsonObject n = c.body.getAsJsonObject("uploadInfo");
			JsonObject u = b.find("users", "UserID", text(n, "UserID"));
			if (u == null) {
				return Backend.fail("请先登录");
			}
			if (text(n, "SourceStream").equals("")) {
				return Backend.fail("请先选择图片！");
			}
			String path = b.saveUpload(text(n, "SourceStream"), text(n, "ExtendName"));
			u.addProperty("QualificationPic", path);
			return Backend.ok(path, "上传成功，请等待审核");
		});

		// ---- my profile (SetcenterAct, ModifyDocCenterActivity)
		b.on("SetupManagementServices/GetDoctorUserInfo", c -> {
			JsonObject u = b.find("users", "UserID", c.q("userId"));
			if (u == null) {
				return Backend.fail("该医生不存在");
			}
			JsonObject city = b.find("cities", "Id", text(u, "CID")), department = b.find("departments", "ID", text(u, "DepartmentID")),
					title = b.find("titles", "ID", text(u, "ZcID"));
			JsonObject o = new JsonObject();
			o.addProperty("UserID", text(u, "UserID"));
			o.addProperty("DoctorName", text(u, "DoctorName"));
			o.addProperty("Sex", u.has("Sex") ? u.get("Sex").getAsInt() : 0);
			o.addProperty("SID", text(u, "SID"));
			o.addProperty("CID", text(u, "CID"));
			o.addProperty("City", city == null ? "" : text(city, "Name"));
			o.addProperty("Hospital", text(u, "Hospital"));
			o.addProperty("Department", department == null ? "" : text(department, "DepartmentsName"));
			o.addProperty("ZcID", text(u, "ZcID"));
			o.addProperty("Job", title == null ? "" : text(title, "ZcName"));
			o.addProperty("Hobby", text(u, "Hobby"));
			o.addProperty("WorkExperience", text(u, "WorkExperience"));
			return Backend.ok(o);
		});
		// A POST of doctorUserInfo; an empty SID/CID or ZcID leaves the city or title as it was.
		b.on("SetupManagementServices/UpdateDoctorUserInfo", c -> {
			JsonObject n = c.body.getAsJsonObject("doctorUserInfo");
			JsonObject u = b.find("users", "UserID", text(n, "UserID"));
			if (u == null) {
				return Backend.fail("请先登录");
			}
			if (text(n, "DoctorName").trim().equals("")) {
				return Backend.fail("真实姓名没有填写！");
			}
			JsonObject city = b.find("cities", "Id", text(n, "CID")), title = b.find("titles", "ID", text(n, "ZcID"));
			if (!text(n, "CID").equals("") && (city == null || !text(city, "SID").equals(text(n, "SID")))) {
				return Backend.fail("医院所在城市不正确！");
			}
			if (!text(n, "ZcID").equals("") && title == null) {
				return Backend.fail("职称不正确！");
			}
			u.addProperty("DoctorName", text(n, "DoctorName").trim());
			u.addProperty("Sex", n.get("Sex").getAsInt());
			if (city != null) {
				u.addProperty("SID", text(n, "SID"));
				u.addProperty("CID", text(n, "CID"));
			}
			if (title != null) {
				u.addProperty("ZcID", text(n, "ZcID"));
			}
			u.addProperty("Hobby", text(n, "Hobby"));
			u.addProperty("WorkExperience", text(n, "WorkExperience"));
			return Backend.ok(1, "资料修改成功");
		});

		// ---- my blacklist (SetsetBlackAct; adding and removing is DoctorCircleServices/AddOrRemoveBlacklist)
		b.on("SetupManagementServices/GetBlacklistList", c -> {
			JsonObject q = c.body.getAsJsonObject("findCondition");
			int me = Integer.parseInt(text(q, "UserId"));
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject k : b.rows("blacklist", r -> text(r, "UserID").equals(String.valueOf(me)))) {
				JsonObject u = DoctorCircleServices.person(b, k.get("BlackUserID").getAsInt());
				if (u != null && DoctorCircleServices.named(u, text(q, "SearchContent"))) {
					list.add(DoctorCircleServices.row(b, u, me));
				}
			}
			return Backend.ok(Backend.page(list, q.get("PageIndex").getAsInt(), PAGE));
		});
	}

	/** A row of the calling doctor's. */
	static boolean mine(Backend.Call c, JsonObject r) {
		return text(r, "UserID").equals(text(c.user, "UserID"));
	}

	static int sum(List<JsonObject> rows) {
		int sum = 0;
		for (JsonObject r : rows) {
			sum += r.get("Score").getAsInt();
		}
		return sum;
	}

	/** The highest level whose MinScore the total reaches. */
	static JsonObject level(Backend b, int sum) {
		JsonObject level = new JsonObject();
		for (JsonObject l : b.rows("scoreLevels", r -> r.get("MinScore").getAsInt() <= sum)) {
			if (!level.has("MinScore") || l.get("MinScore").getAsInt() > level.get("MinScore").getAsInt()) {
				level = l;
			}
		}
		return level;
	}

	/** One page of score records, newest first: Score, CreateDate, Source. */
	static JsonArray records(List<JsonObject> rows, int pageIndex) {
		JsonArray a = new JsonArray();
		for (JsonElement e : Backend.page(newest(rows, "CreateDate"), pageIndex, PAGE)) {
			JsonObject r = e.getAsJsonObject(), o = new JsonObject();
			o.addProperty("Score", r.get("Score").getAsInt());
			o.addProperty("CreateDate", text(r, "CreateDate"));
			o.addProperty("Source", text(r, "Source"));
			a.add(o);
		}
		return a;
	}

	/** Newest first by date; rows of the same date (stamped to the minute) list the one added last first. */
	static List<JsonObject> newest(List<JsonObject> rows, String date) {
		List<JsonObject> list = new ArrayList<JsonObject>(rows);
		Collections.reverse(list);
		Collections.sort(list, (x, y) -> text(y, date).compareTo(text(x, date)));
		return list;
	}

	/** A new SMS code for a phone: kept in securityCodes and "sent" (UserService's outbox). */
	static String code(Backend b, String phone) {
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		b.remove("securityCodes", r -> text(r, "Phone").equals(phone));
		JsonObject s = new JsonObject();
		s.addProperty("Phone", phone);
		s.addProperty("Code", code);
		b.table("securityCodes").add(s);
		UserService.send(b, phone, "您的手机绑定验证码是" + code + "。");
		return code;
	}

	static String text(JsonObject r, String key) {
		return r != null && r.has(key) && !r.get(key).isJsonNull() ? r.get(key).getAsString() : "";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
