/*
 * Stand-in for the backend's QuestionService calls (part of the backend replacement, see Backend): the
 * patient service, i.e. the questions put to a doctor and his replies, and the @question verification
 * requests (SendVerification itself is served with the doctor circle, DoctorCircleServices). Data in
 * question.json; askers are doctors (users.json) or family users (circle.json).
 */
package com.hk515.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class QuestionService {

	/** Rows per page: the screens take fewer than 6 rows as the last page. */
	static final int PAGE = 6;

	static void register(Backend b) {
		b.on("QuestionService/GetQuestionsOrReply", c -> {
			int me = c.qi("userId");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject q : b.rows("questions", r -> id(r, "DoctorUserID") == me)) {
				list.add(0, question(b, q));
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
		b.onAuth("QuestionService/DeletePatientsQuestion", c -> {
			int me = id(c.user, "UserID"), qid = c.qi("questionId"), type = c.qi("questionType");
			if (b.rows("questions", r -> id(r, "QuestionID") == qid && id(r, "Questiontype") == type && id(r, "DoctorUserID") == me).isEmpty()) {
				return Backend.fail("该问题不存在");
			}
			b.remove("questions", r -> id(r, "QuestionID") == qid && id(r, "DoctorUserID") == me);
			return Backend.ok(1, "删除成功");
		});
		// PatientServiceQuestionActivity: a POST of question {UserID, DoctorUserID, QuestionContent}.
		b.on("QuestionService/AddPatientsQuestion", c -> {
			JsonObject q = c.body.getAsJsonObject("question");
			int me = id(q, "UserID"), doctor = id(q, "DoctorUserID");
			JsonObject asker = DoctorCircleServices.person(b, me), d = b.find("users", "UserID", doctor);
			if (asker == null || d == null || me == doctor) {
				return Backend.fail("提问失败");
			}
			if (DoctorCircleServices.blocked(b, me, doctor)) {
				return Backend.fail("您可能已被(将)该用户列入黑名单！");
			}
			if (DoctorCircleServices.type(asker) != 3 && DoctorCircleServices.permission(b, me, d) != 0) {
				return Backend.fail("需要验证通过才能向TA提问！");
			}
			JsonObject n = new JsonObject();
			n.addProperty("QuestionID", b.nextId("questions", "QuestionID"));
			n.addProperty("QuestionUserID", me);
			n.addProperty("DoctorUserID", doctor);
			n.addProperty("Questiontype", DoctorCircleServices.type(asker) == 3 ? 1 : 2);
			n.addProperty("QuestionContent", text(q, "QuestionContent"));
			n.addProperty("QuestionCreateDate", DoctorCircleServices.now());
			n.addProperty("QuestionMinPic", "");
			n.addProperty("QuestionMaxPic", "");
			n.addProperty("IsReply", 0);
			n.addProperty("ReplyContent", "");
			n.addProperty("ReplyCreateDate", "");
			n.addProperty("ReplyMinPic", "");
			n.addProperty("ReplyMaxPic", "");
			b.table("questions").add(n);
			return Backend.ok(1, "提问成功");
		});
		// PatientServiceAnswerActivity: a POST of reply {UserID, QuestionID, ReplyContent}.
		b.on("QuestionService/ReplyPatientsQuestion", c -> {
			JsonObject r = c.body.getAsJsonObject("reply");
			JsonObject q = b.find("questions", "QuestionID", id(r, "QuestionID"));
			if (q == null || id(q, "DoctorUserID") != id(r, "UserID")) {
				return Backend.fail("该问题不存在");
			}
			if (id(q, "IsReply") == 1) {
				return Backend.fail("该问题已经回复过了");
			}
			q.addProperty("IsReply", 1);
			q.addProperty("ReplyContent", text(r, "ReplyContent"));
			q.addProperty("ReplyCreateDate", DoctorCircleServices.now());
			return Backend.ok(1, "回复成功");
		});
		// Requests put to me (type 1), and my own requests once passed (type 2); each row names the
		// other party. A row that its side deleted is hidden from that side.
		b.onAuth("QuestionService/GetValidationInfoView", c -> {
			int me = id(c.user, "UserID");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject v : b.rows("verifications", r -> true)) {
				if (id(v, "ByUserID") == me && !hidden(v, "ByUserID")) {
					list.add(validation(b, v, 1, DoctorCircleServices.person(b, id(v, "UserID"))));
				} else if (id(v, "UserID") == me && id(v, "IsValidation") == 1 && !hidden(v, "UserID")) {
					list.add(validation(b, v, 2, DoctorCircleServices.person(b, id(v, "ByUserID"))));
				}
			}
			Collections.reverse(list);
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
		b.onAuth("QuestionService/PassVerified", c -> {
			JsonObject v = b.find("verifications", "VerificationID", c.qi("verificationID"));
			if (v == null || id(v, "ByUserID") != id(c.user, "UserID")) {
				return Backend.fail("该验证信息不存在");
			}
			v.addProperty("IsValidation", 1);
			return Backend.ok(1, "验证通过");
		});
		// A pending request that the doctor deletes is gone (it may be sent again); otherwise the row
		// is hidden from the side that deleted it, and a passed request stays passed.
		b.onAuth("QuestionService/DeleteValidationInfo", c -> {
			int me = id(c.user, "UserID"), vid = c.qi("VerificationID");
			JsonObject v = b.find("verifications", "VerificationID", vid);
			if (v == null || id(v, "ByUserID") != me && id(v, "UserID") != me) {
				return Backend.fail("该验证信息不存在");
			}
			if (id(v, "ByUserID") == me && id(v, "IsValidation") == 0) {
				b.remove("verifications", r -> id(r, "VerificationID") == vid);
			} else {
				v.addProperty("Hidden" + (id(v, "ByUserID") == me ? "ByUserID" : "UserID"), true);
			}
			return Backend.ok(1, "删除成功");
		});
		// The doctors I follow, and whether I may @ask them (IsValidation as DoctorCircleServices.row).
		b.on("QuestionService/GetDoctorQuestionFocusList", c -> {
			int me = c.qi("userId");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject f : b.rows("follows", r -> id(r, "UserID") == me)) {
				JsonObject u = b.find("users", "UserID", id(f, "FocusUserID"));
				if (u != null && DoctorCircleServices.named(u, c.q("searchName"))) {
					list.add(DoctorCircleServices.row(b, u, me));
				}
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
	}

	/** A GetQuestionsOrReply row: the question, its asker and the doctor's reply. */
	static JsonObject question(Backend b, JsonObject q) {
		JsonObject asker = DoctorCircleServices.person(b, id(q, "QuestionUserID"));
		JsonObject doctor = b.find("users", "UserID", id(q, "DoctorUserID"));
		boolean replied = id(q, "IsReply") == 1;
		JsonObject o = new JsonObject();
		o.addProperty("QuestionID", id(q, "QuestionID"));
		o.addProperty("Questiontype", id(q, "Questiontype"));
		o.addProperty("QuestionUserID", id(q, "QuestionUserID"));
		o.addProperty("QuestionUserName", asker == null ? "" : DoctorCircleServices.name(asker));
		o.addProperty("QuestionUserTypeID", asker == null ? 3 : DoctorCircleServices.type(asker));
		o.addProperty("QuestionSexInfo", asker == null ? "" : sex(asker));
		o.addProperty("AreaName", asker == null ? "" : area(b, asker));
		for (String k : new String[] { "QuestionContent", "QuestionCreateDate", "QuestionMinPic", "QuestionMaxPic", "ReplyContent", "ReplyCreateDate", "ReplyMinPic", "ReplyMaxPic" }) {
			o.addProperty(k, text(q, k));
		}
		o.addProperty("IsReply", replied ? 1 : 0);
		o.addProperty("ReplyUserID", replied ? id(q, "DoctorUserID") : 0);
		o.addProperty("ReplyUserName", replied && doctor != null ? text(doctor, "DoctorName") : "");
		o.addProperty("ReplyUserTypeID", replied && doctor != null ? DoctorCircleServices.type(doctor) : 0);
		return o;
	}

	/** A GetValidationInfoView row of the given type, describing the other party. */
	static JsonObject validation(Backend b, JsonObject v, int type, JsonObject other) {
		JsonObject o = new JsonObject();
		o.addProperty("VerificationID", id(v, "VerificationID"));
		o.addProperty("UserID", id(v, "UserID"));
		o.addProperty("ByUserID", id(v, "ByUserID"));
		o.addProperty("ByUserName", other == null ? "" : DoctorCircleServices.name(other));
		o.addProperty("ByUserTypeID", other == null ? 3 : DoctorCircleServices.type(other));
		o.addProperty("SexInfo", other == null ? "" : sex(other));
		o.addProperty("AreaName", other == null ? "" : area(b, other));
		o.addProperty("CreateTime", text(v, "CreateTime"));
		o.addProperty("IsValidation", id(v, "IsValidation"));
		o.addProperty("SendValidationType", type);
		return o;
	}

	static boolean hidden(JsonObject v, String side) {
		return v.has("Hidden" + side) && v.get("Hidden" + side).getAsBoolean();
	}

	static String sex(JsonObject u) {
		return u.has("SexInfo") ? text(u, "SexInfo") : u.has("Sex") && u.get("Sex").getAsInt() == 1 ? "女" : "男";
	}

	/** A family user's area, or a doctor's province and city (user.json). */
	static String area(Backend b, JsonObject u) {
		if (u.has("AreaName")) {
			return text(u, "AreaName");
		}
		JsonObject s = b.find("provinces", "Id", text(u, "SID")), city = b.find("cities", "Id", text(u, "CID"));
		return (s == null ? "" : text(s, "Name")) + (city == null ? "" : text(city, "Name"));
	}

	static int id(JsonObject r, String key) {
		return DoctorCircleServices.id(r, key);
	}

	static String text(JsonObject r, String key) {
		return DoctorCircleServices.text(r, key);
	}
}
