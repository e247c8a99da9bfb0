/*
 * Stand-in for the backend's DoctorCircleServices calls (part of the backend replacement, see Backend):
 * the doctor circle (follows, invitations, blacklist, profiles, find a doctor), plus the two calls of
 * other services that the circle's screens make (SetupManagementServices/GetFamilyUserInfo,
 * QuestionService/SendVerification). Follows and the blacklist are the shared tables of users.json;
 * invitations, family users and answers come from circle.json.
 */
package com.hk515.backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DoctorCircleServices {

	/** Rows per page: the screens take fewer than 6 rows as the last page. */
	static final int PAGE = 6;

	static void register(Backend b) {
		b.on("DoctorCircleServices/GetUserFocusOnEachOtherList", c -> {
			int me = c.qi("userId");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject f : b.rows("follows", r -> id(r, "UserID") == me)) {
				JsonObject u = b.find("users", "UserID", id(f, "FocusUserID"));
				if (u != null && follows(b, id(u, "UserID"), me) && !blocked(b, me, id(u, "UserID")) && named(u, c.q("searchName"))) {
					list.add(row(b, u, me));
				}
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
		b.on("DoctorCircleServices/GetDoctorFocusList", c -> {
			int owner = c.qi("userId");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject f : b.rows("follows", r -> id(r, "UserID") == owner)) {
				JsonObject u = person(b, id(f, "FocusUserID"));
				if (u != null && named(u, c.q("searchName"))) {
					list.add(row(b, u, owner));
				}
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
		b.on("DoctorCircleServices/GetDoctorFansList", c -> {
			int owner = c.qi("userId");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject f : b.rows("follows", r -> id(r, "FocusUserID") == owner)) {
				JsonObject u = person(b, id(f, "UserID"));
				if (u != null && named(u, c.q("searchName"))) {
					list.add(row(b, u, owner));
				}
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
		b.on("DoctorCircleServices/AddAttention", c -> {
			int me = c.qi("userId"), other = c.qi("wasUserId");
			if (me == other) {
				return Backend.fail("不能关注自己");
			}
			if (b.find("users", "UserID", other) == null) {
				return Backend.fail("该医生不存在");
			}
			if (blocked(b, me, other)) {
				return Backend.fail("您可能已被(将)该用户列入黑名单！");
			}
			if (follows(b, me, other)) {
				return Backend.fail("您已经关注过TA了");
			}
			JsonObject f = new JsonObject();
			f.addProperty("UserID", me);
			f.addProperty("FocusUserID", other);
			b.table("follows").add(f);
			b.remove("invites", r -> id(r, "UserID") == other && id(r, "ToUserID") == me);
			return Backend.ok(1, "关注成功");
		});
		b.on("DoctorCircleServices/RemoveAttention", c -> {
			int me = c.qi("userId"), other = c.qi("wasUserId");
			if (!follows(b, me, other)) {
				return Backend.fail("您没有关注TA");
			}
			b.remove("follows", r -> id(r, "UserID") == me && id(r, "FocusUserID") == other);
			return Backend.ok(1, "取消关注成功");
		});
		b.on("DoctorCircleServices/AddOrRemoveBlacklist", c -> {
			int me = c.qi("userId"), other = c.qi("byBlackUserID");
			if (!b.rows("blacklist", r -> id(r, "UserID") == me && id(r, "BlackUserID") == other).isEmpty()) {
				b.remove("blacklist", r -> id(r, "UserID") == me && id(r, "BlackUserID") == other);
				return Backend.ok(1, "已移出黑名单");
			}
			if (me == other || person(b, other) == null) {
				return Backend.fail("加黑名单失败");
			}
			JsonObject k = new JsonObject();
			k.addProperty("UserID", me);
			k.addProperty("BlackUserID", other);
			b.table("blacklist").add(k);
			// A blacklisted pair neither follows nor invites each other any more.
			b.remove("follows", r -> pair(r, "UserID", "FocusUserID", me, other));
			b.remove("invites", r -> pair(r, "UserID", "ToUserID", me, other));
			return Backend.ok(1, "已加入黑名单");
		});
		b.on("DoctorCircleServices/GetDoctorDetails", c -> {
			int me = c.qi("userId"), other = c.qi("BUserId");
			JsonObject u = b.find("users", "UserID", other);
			if (u == null) {
				return Backend.fail("该医生不存在");
			}
			JsonObject o = new JsonObject();
			o.addProperty("UserID", other);
			o.addProperty("UserName", text(u, "DoctorName"));
			o.addProperty("TypeName", typeName(b, u));
			o.addProperty("ReName", text(u, "Hospital"));
			o.addProperty("PicPath", text(u, "Face"));
			boolean blocked = blocked(b, me, other);
			o.addProperty("isFocus", blocked ? 4 : (follows(b, me, other) ? 1 : 0) + (follows(b, other, me) ? 2 : 0));
			o.addProperty("isBlacklis", blocked);
			o.addProperty("FocusCount", b.rows("follows", r -> id(r, "UserID") == other).size() + "");
			o.addProperty("FansCount", b.rows("follows", r -> id(r, "FocusUserID") == other).size() + "");
			o.addProperty("AnswerCount", answers(b, other).size());
			o.addProperty("MicroInterviewsCount", b.rows("interviews", r -> r.has("DoctorUserID") && id(r, "DoctorUserID") == other).size() + "");
			o.addProperty("LoginState", u.has("LoginState") ? u.get("LoginState").getAsInt() : 0);
			o.addProperty("OnlineState", u.has("OnlineState") ? u.get("OnlineState").getAsInt() : 1);
			o.addProperty("Hobby", text(u, "Hobby"));
			o.addProperty("WorkExperience", text(u, "WorkExperience"));
			o.addProperty("Certification", "2".equals(text(u, "IsExperienceState")) ? "已认证" : "未认证");
			o.addProperty("Permission", permission(b, me, u));
			return Backend.ok(o);
		});
		b.on("DoctorCircleServices/GetDoctorAnswerList", c -> {
			int doctor = c.qi("userId");
			JsonObject d = b.find("users", "UserID", doctor);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject a : answers(b, doctor)) {
				JsonObject asker = person(b, id(a, "UserID"));
				JsonObject o = new JsonObject();
				o.addProperty("UserID", id(a, "UserID"));
				o.addProperty("UserName", asker == null ? "" : name(asker));
				o.addProperty("Sex", asker == null ? 0 : asker.get("Sex").getAsInt());
				o.addProperty("PicPath", asker == null ? "" : pic(asker));
				o.addProperty("UserType", asker == null ? 3 : type(asker));
				o.addProperty("QuestionContent", text(a, "QuestionContent"));
				o.addProperty("QuestionCreateDate", text(a, "QuestionCreateDate"));
				o.addProperty("ReplyUserID", doctor);
				o.addProperty("ReplyUserName", d == null ? "" : text(d, "DoctorName"));
				o.addProperty("ReplyPicPath", d == null ? "" : text(d, "Face"));
				o.addProperty("ReplyContent", text(a, "ReplyContent"));
				o.addProperty("ReplyCreateDate", text(a, "ReplyCreateDate"));
				list.add(o);
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
		b.on("DoctorCircleServices/GetInviteDoctors", c -> {
			int me = c.qi("userId");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject i : b.rows("invites", r -> id(r, "ToUserID") == me)) {
				JsonObject u = b.find("users", "UserID", id(i, "UserID"));
				JsonObject o = new JsonObject();
				o.addProperty("UserID", id(i, "UserID"));
				o.addProperty("UserName", u == null ? "" : text(u, "DoctorName"));
				o.addProperty("PicPath", u == null ? "" : text(u, "Face"));
				o.addProperty("InviteContent", text(i, "InviteContent"));
				list.add(0, o);
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
		b.on("DoctorCircleServices/EmptyInviteDoctors", c -> {
			int me = c.qi("userId");
			b.remove("invites", r -> id(r, "ToUserID") == me);
			return Backend.ok(1, "清空成功");
		});
		b.on("DoctorCircleServices/SendInviteDoctors", c -> {
			int me = c.qi("userID"), other = c.qi("wasUserID");
			if (me == other || b.find("users", "UserID", other) == null || blocked(b, me, other)) {
				return Backend.fail("发送失败");
			}
			if (!b.rows("invites", r -> id(r, "UserID") == me && id(r, "ToUserID") == other).isEmpty()) {
				return Backend.ok(0, "已经发送过");
			}
			JsonObject i = new JsonObject();
			i.addProperty("InviteID", b.nextId("invites", "InviteID"));
			i.addProperty("UserID", me);
			i.addProperty("ToUserID", other);
			i.addProperty("InviteContent", c.q("requestText"));
			i.addProperty("CreateDate", now());
			b.table("invites").add(i);
			return Backend.ok(1, "发送成功");
		});
		// The find-doctor screen's call (R.string.FIND_DOC), a POST of findDoctorCondition.
		b.on("DoctorCircleServices/FindDoctor", c -> {
			JsonObject q = c.body.getAsJsonObject("findDoctorCondition");
			int me = q.get("UserId").getAsInt(), depart = q.get("DepartmentId").getAsInt(), city = q.get("Cid").getAsInt();
			String search = q.has("SearchContent") ? q.get("SearchContent").getAsString() : "";
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject u : b.rows("users", r -> id(r, "DepartmentID") == depart && (city == 0 || id(r, "CID") == city))) {
				if (!blocked(b, me, id(u, "UserID")) && named(u, search)) {
					list.add(row(b, u, me));
				}
			}
			return Backend.ok(Backend.page(list, q.get("PageIndex").getAsInt(), PAGE));
		});
		b.onAuth("SetupManagementServices/GetFamilyUserInfo", c -> {
			int other = c.qi("byUserID");
			JsonObject u = b.find("familyusers", "UserID", other);
			if (u == null) {
				return Backend.fail("该用户不存在");
			}
			JsonObject o = new JsonObject();
			o.addProperty("RealName", text(u, "RealName"));
			o.addProperty("AreaName", text(u, "AreaName"));
			o.addProperty("Sex", u.get("Sex").getAsInt());
			o.addProperty("isBlacklis", blocked(b, id(c.user, "UserID"), other));
			return Backend.ok(o);
		});
		b.onAuth("QuestionService/SendVerification", c -> {
			int me = id(c.user, "UserID"), doctor = c.qi("byAskDoctorUserId");
			JsonObject d = b.find("users", "UserID", doctor);
			if (d == null || me == doctor) {
				return Backend.fail("发送失败");
			}
			if (blocked(b, me, doctor)) {
				return Backend.fail("您可能已被(将)该用户列入黑名单！");
			}
			List<JsonObject> sent = b.rows("verifications", r -> id(r, "UserID") == me && id(r, "ByUserID") == doctor);
			if (!sent.isEmpty()) {
				return Backend.fail(id(sent.get(0), "IsValidation") == 1 ? "验证已通过，可以直接提问" : "您已经发送过验证消息，请等待TA通过");
			}
			JsonObject v = new JsonObject();
			v.addProperty("VerificationID", b.nextId("verifications", "VerificationID"));
			v.addProperty("UserID", me);
			v.addProperty("ByUserID", doctor);
			v.addProperty("IsValidation", 0);
			v.addProperty("CreateTime", now());
			b.table("verifications").add(v);
			return Backend.ok(1, "验证消息已发送");
		});
	}

	/** May the viewer ask this doctor: 0 yes, 1 after a verification, 2 verification refused, 5 not at all. */
	static int permission(Backend b, int me, JsonObject doctor) {
		int d = id(doctor, "UserID");
		String set = text(doctor, "QuestionPowerSet");
		if (me == d || set.equals("") || set.equals("0")) {
			return 0;
		}
		if (set.equals("2")) {
			return 5;
		}
		List<JsonObject> v = b.rows("verifications", r -> id(r, "UserID") == me && id(r, "ByUserID") == d);
		if (v.isEmpty() || id(v.get(0), "IsValidation") == 0) {
			return 1;
		}
		return id(v.get(0), "IsValidation") == 1 ? 0 : 2;
	}

	/** A list row (DocmainActInfo / DocgzInfo) for a doctor or a family user, its follow state seen from viewer. */
	static JsonObject row(Backend b, JsonObject u, int viewer) {
		int uid = id(u, "UserID");
		boolean mine = follows(b, viewer, uid), theirs = follows(b, uid, viewer);
		JsonObject o = new JsonObject();
		o.addProperty("UserID", uid);
		o.addProperty("UserName", name(u));
		o.addProperty("UserType", type(u));
		o.addProperty("TypeName", type(u) == 3 ? "" : typeName(b, u));
		o.addProperty("ReName", text(u, "Hospital"));
		o.addProperty("PicPath", pic(u));
		o.addProperty("Sex", u.has("Sex") ? u.get("Sex").getAsInt() : 0);
		o.addProperty("SexInfo", u.has("SexInfo") ? text(u, "SexInfo") : u.has("Sex") && u.get("Sex").getAsInt() == 1 ? "女" : "男");
		o.addProperty("AreaName", text(u, "AreaName"));
		o.addProperty("FocusOnState", mine && theirs ? 1 : mine ? 2 : theirs ? 3 : 4);
		int p = type(u) == 3 ? 0 : permission(b, viewer, u);
		o.addProperty("IsValidation", p == 0 ? 1 : p == 5 ? 3 : 0);
		return o;
	}

	/**
	 * The questions a doctor answered, newest first: the earlier answers (circle.json) and the questions
	 * of the patient service (QuestionService) that he replied to.
	 */
	static List<JsonObject> answers(Backend b, int doctor) {
		List<JsonObject> list = b.rows("answers", r -> id(r, "ReplyUserID") == doctor);
		for (JsonObject q : b.rows("questions", r -> id(r, "DoctorUserID") == doctor && id(r, "IsReply") == 1)) {
			JsonObject a = new JsonObject();
			a.addProperty("UserID", id(q, "QuestionUserID"));
			for (String k : new String[] { "QuestionContent", "QuestionCreateDate", "ReplyContent", "ReplyCreateDate" }) {
				a.addProperty(k, text(q, k));
			}
			list.add(a);
		}
		list.sort((x, y) -> text(y, "ReplyCreateDate").compareTo(text(x, "ReplyCreateDate")));
		return list;
	}

	/** A doctor (users) or a family user (familyusers). */
	static JsonObject person(Backend b, int userId) {
		JsonObject u = b.find("users", "UserID", userId);
		return u != null ? u : b.find("familyusers", "UserID", userId);
	}

	/** A doctor's professional title: his ZcID in the titles (user.json). */
	static String typeName(Backend b, JsonObject doctor) {
		JsonObject t = b.find("titles", "ID", text(doctor, "ZcID"));
		return t == null ? text(doctor, "TypeName") : text(t, "ZcName");
	}

	static boolean follows(Backend b, int who, int whom) {
		return !b.rows("follows", r -> id(r, "UserID") == who && id(r, "FocusUserID") == whom).isEmpty();
	}

	/** Either of the two blacklisted the other. */
	static boolean blocked(Backend b, int one, int two) {
		return !b.rows("blacklist", r -> pair(r, "UserID", "BlackUserID", one, two)).isEmpty();
	}

	static boolean pair(JsonObject r, String k1, String k2, int one, int two) {
		return id(r, k1) == one && id(r, k2) == two || id(r, k1) == two && id(r, k2) == one;
	}

	static boolean named(JsonObject u, String search) {
		return search.trim().equals("") || name(u).contains(search.trim());
	}

	static String name(JsonObject u) {
		return u.has("DoctorName") ? text(u, "DoctorName") : text(u, "RealName");
	}

	static String pic(JsonObject u) {
		return u.has("Face") ? text(u, "Face") : text(u, "PicPath");
	}

	static int type(JsonObject u) {
		return u.has("UserType") ? u.get("UserType").getAsInt() : 1;
	}

	static int id(JsonObject r, String key) {
		return r.has(key) && !r.get(key).isJsonNull() && !r.get(key).getAsString().equals("") ? r.get(key).getAsInt() : 0;
	}

	static String text(JsonObject r, String key) {
		return r.has(key) && !r.get(key).isJsonNull() ? r.get(key).getAsString() : "";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
