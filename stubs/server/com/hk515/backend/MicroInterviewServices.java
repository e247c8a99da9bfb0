/*
 * Stand-in for the backend's MicroInterviewServices calls (part of the backend replacement, see Backend):
 * micro-interviews, their questions and replies, department subscriptions. Tables (interviews.json):
 * interviews, interviewQuestions, interviewReplies, and per doctor interviewSubscriptions,
 * interviewHidden (removed from the feed), interviewRead ("new" badge) and interviewNotices (the
 * workstation's unread counter). An interview belongs to its creator's department; its state comes
 * from the clock. Departments are UserService's table "departments".
 */
package com.hk515.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class MicroInterviewServices {

	static final String DATE = "yyyy-MM-dd HH:mm";
	/** States as the app reads them: 1 in progress, 2 ended, 5 about to start. */
	static final int RUNNING = 1, ENDED = 2, SOON = 5;

	static void register(Backend b) {
		// The seed writes the times of current interviews as "now+N" / "now-N" minutes.
		for (String t : new String[] { "interviews", "interviewQuestions", "interviewReplies" }) {
			for (JsonElement e : b.table(t)) {
				for (String k : new String[] { "StartTime", "EndTime", "SendDate", "CreateTime", "ReplyDate" }) {
					String v = text(e.getAsJsonObject(), k);
					if (v.startsWith("now")) {
						long at = System.currentTimeMillis() + Long.parseLong(v.substring(3).replace("+", "")) * 60000;
						e.getAsJsonObject().addProperty(k, format(new Date(at)));
					}
				}
			}
		}

		// The caller's feed (his own list), or the interviews another doctor created.
		b.onAuth("MicroInterviewServices/SearchMicroInterView", c -> {
			JsonObject p = c.body.getAsJsonObject("microIinterViewCondition");
			int owner = p.get("UserID").getAsInt();
			int me = id(c.user, "UserID");
			String search = text(p, "SearchName");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject m : newestFirst(b.rows("interviews", r -> r.get("MicroInterviewTitle").getAsString().contains(search)))) {
				if (owner == me ? inFeed(b, m, c.user) : id(m, "DoctorUserID") == owner) {
					list.add(item(b, m, c.user));
				}
			}
			return Backend.ok(Backend.page(list, p.get("PageIndex").getAsInt(), 6));
		});
		b.onAuth("MicroInterviewServices/DeleteMicroInterView", c -> {
			JsonObject m = b.find("interviews", "MicroInterviewID", c.qi("microInterId"));
			if (m == null) {
				return Backend.fail("该微访谈不存在");
			}
			if (id(m, "DoctorUserID") == id(c.user, "UserID")) {
				return Backend.fail("不能删除自己创建的微访谈！");
			}
			JsonObject h = new JsonObject();
			h.addProperty("UserID", id(c.user, "UserID"));
			h.addProperty("MicroInterviewID", id(m, "MicroInterviewID"));
			b.table("interviewHidden").add(h);
			return Backend.ok("", "删除成功！");
		});
		b.on("MicroInterviewServices/GetDepartmentsMicroInterview", c -> {
			JsonObject p = c.body.getAsJsonObject("microIinterViewCondition");
			JsonObject user = b.find("users", "UserID", text(p, "UserID"));
			int department = p.get("DepartmentsID").getAsInt();
			String search = text(p, "SearchName");
			boolean subscribed = user != null && subscribes(b, id(user, "UserID"), department);
			JsonArray list = new JsonArray();
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject m : newestFirst(b.rows("interviews", r -> r.get("MicroInterviewTitle").getAsString().contains(search)))) {
				if (department(b, m) == department) {
					JsonObject o = item(b, m, user);
					o.addProperty("DepartmentsName", departmentName(b, department));
					o.addProperty("Subscibe", subscribed);
					rows.add(o);
				}
			}
			list.addAll(Backend.page(rows, p.get("PageIndex").getAsInt(), 6));
			JsonObject o = new JsonObject();
			o.addProperty("Subscibe", subscribed);
			o.add("ListDepartment", list);
			return Backend.ok(o);
		});
		b.onAuth("MicroInterviewServices/SubscriptionByDepartmentId", c -> {
			int department = c.qi("departmentId");
			if (b.find("departments", "ID", department) == null) {
				return Backend.fail("该科室不存在");
			}
			if (!subscribes(b, id(c.user, "UserID"), department)) {
				JsonObject s = new JsonObject();
				s.addProperty("UserID", id(c.user, "UserID"));
				s.addProperty("DepartmentID", department);
				b.table("interviewSubscriptions").add(s);
			}
			return Backend.ok("", "订阅成功！");
		});
		b.onAuth("MicroInterviewServices/RemoveSubscriptionByDepartmentId", c -> {
			int me = id(c.user, "UserID"), department = c.qi("departmentId");
			b.remove("interviewSubscriptions", r -> id(r, "UserID") == me && id(r, "DepartmentID") == department);
			return Backend.ok(Backend.page(departments(b, me, true), c.qi("pageIndex"), 20), "取消订阅成功！");
		});
		// subscribeType 2: the departments I subscribe to; 1: the others.
		b.onAuth("MicroInterviewServices/GetSubscribeorNoSubscribeDepartmentsDictionary", c ->
				Backend.ok(Backend.page(departments(b, id(c.user, "UserID"), c.qi("subscribeType") == 2), c.qi("pageIndex"), 20)));
		b.onAuth("MicroInterviewServices/GetMicroIinterViewDetail", c -> {
			JsonObject m = b.find("interviews", "MicroInterviewID", c.qi("microInterId"));
			if (m == null) {
				return Backend.fail("该微访谈不存在");
			}
			read(b, m, c.user);
			JsonObject d = b.find("users", "UserID", id(m, "DoctorUserID"));
			JsonObject o = new JsonObject();
			o.addProperty("Title", text(m, "MicroInterviewTitle"));
			o.addProperty("Content", text(m, "Content"));
			o.addProperty("DateInfo", text(m, "StartTime") + "-" + text(m, "EndTime").substring(11));
			o.addProperty("State", state(m));
			o.addProperty("StateInfo", stateName(state(m)));
			o.addProperty("DoctorUserID", id(d, "UserID"));
			o.addProperty("DoctorName", text(d, "DoctorName"));
			o.addProperty("TypeName", DoctorCircleServices.typeName(b, d));
			o.addProperty("ReName", text(d, "Hospital"));
			o.addProperty("Face", text(d, "Face"));
			return Backend.ok(o);
		});
		// qtype 1: all questions; 2: those not answered yet; 3: mine.
		b.onAuth("MicroInterviewServices/GetMicroIinterViewDetailAndQuestion", c -> {
			JsonObject m = b.find("interviews", "MicroInterviewID", c.qi("microInterId"));
			if (m == null) {
				return Backend.fail("该微访谈不存在");
			}
			read(b, m, c.user);
			int qtype = c.qi("qtype"), me = id(c.user, "UserID");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject q : questions(b, m)) {
				if (qtype == 1 || qtype == 2 && replies(b, q).isEmpty() || qtype == 3 && id(q, "UserID") == me) {
					list.add(question(b, q));
				}
			}
			JsonObject o = new JsonObject();
			o.add("returnCount", counts(b, m, me));
			o.add("MicroIinterViewQuestion", Backend.page(list, c.qi("pageIndex"), 6));
			return Backend.ok(o);
		});
		// The answered questions, each with its latest reply.
		b.onAuth("MicroInterviewServices/GetMicroIinterViewDetailAndQuestionReply", c -> {
			JsonObject m = b.find("interviews", "MicroInterviewID", c.qi("microInterId"));
			if (m == null) {
				return Backend.fail("该微访谈不存在");
			}
			read(b, m, c.user);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject q : questions(b, m)) {
				List<JsonObject> replies = replies(b, q);
				if (!replies.isEmpty()) {
					JsonObject o = question(b, q);
					JsonObject r = reply(b, replies.get(0), replies.size());
					for (String k : r.keySet()) {
						o.add(k, r.get(k));
					}
					list.add(o);
				}
			}
			JsonObject o = new JsonObject();
			o.add("returnCount", counts(b, m, id(c.user, "UserID")));
			o.add("microIinterViewQuestionAndReply", Backend.page(list, c.qi("pageIndex"), 6));
			return Backend.ok(o);
		});
		b.on("MicroInterviewServices/GetQuestionAndReplyList", c -> {
			JsonObject q = b.find("interviewQuestions", "ID", c.qi("questionId"));
			if (q == null) {
				return Backend.fail("该提问不存在");
			}
			List<JsonObject> replies = replies(b, q);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject r : replies) {
				list.add(reply(b, r, replies.size()));
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), 6));
		});
		// Deltype 1: a question (with its replies); 2: a reply. The interview's doctor or the author may.
		b.on("MicroInterviewServices/DeleteMicroIinterviewQuestionorReply", c -> {
			JsonObject p = c.body.getAsJsonObject("condition");
			int me = p.get("UserID").isJsonNull() ? 0 : p.get("UserID").getAsInt();
			JsonObject row = p.get("Deltype").getAsInt() == 1
					? b.find("interviewQuestions", "ID", p.get("QuestionId").getAsInt())
					: b.find("interviewReplies", "ReplyID", p.get("ReplyID").getAsInt());
			if (row == null) {
				return Backend.fail("该内容不存在");
			}
			JsonObject q = row.has("QuestionID") ? b.find("interviewQuestions", "ID", id(row, "QuestionID")) : row;
			JsonObject m = b.find("interviews", "MicroInterviewID", id(q, "MicroInterviewID"));
			if (me != id(m, "DoctorUserID") && me != id(row, "UserID")) {
				return Backend.fail("没有删除的权限！");
			}
			if (row == q) {
				b.remove("interviewReplies", r -> id(r, "QuestionID") == id(q, "ID"));
				b.remove("interviewQuestions", r -> r == q);
			} else {
				b.remove("interviewReplies", r -> r == row);
			}
			return Backend.ok("", "删除成功！");
		});
		b.on("MicroInterviewServices/SendMicroInter", c -> {
			JsonObject p = c.body.getAsJsonObject("microIinterview");
			JsonObject d = b.find("users", "UserID", text(p, "DoctorUserID"));
			if (d == null) {
				return Backend.fail("请先登录");
			}
			Date start = parse(text(p, "StartTime") + " " + text(p, "StartTimePick"));
			Date end = parse(text(p, "EndTime") + " " + text(p, "EndTimePick"));
			if (text(p, "Title").trim().length() == 0 || start == null || end == null) {
				return Backend.fail("微访谈信息不完整！");
			}
			if (!end.after(start)) {
				return Backend.fail("结束时间必须大于开始时间！");
			}
			JsonObject m = new JsonObject();
			m.addProperty("MicroInterviewID", b.nextId("interviews", "MicroInterviewID"));
			m.addProperty("DoctorUserID", id(d, "UserID"));
			m.addProperty("MicroInterviewTitle", text(p, "Title"));
			m.addProperty("Content", text(p, "Content"));
			m.addProperty("StartTime", format(start));
			m.addProperty("EndTime", format(end));
			m.addProperty("SendDate", format(new Date()));
			m.addProperty("Scope", p.get("Scope").getAsInt());
			// The department ids, as the app sends them (" " when open to all, " ,3" after a draft).
			List<String> scope = new ArrayList<String>();
			for (String id : text(p, "minSocpe").split(",")) {
				if (id.trim().length() > 0) {
					scope.add(id.trim());
				}
			}
			m.addProperty("minSocpe", String.join(",", scope));
			m.addProperty("SmallPIcPath", "");
			b.table("interviews").add(m);
			// The doctors who subscribe to the department hear of it.
			for (JsonObject s : b.rows("interviewSubscriptions", r -> id(r, "DepartmentID") == id(d, "DepartmentID") && id(r, "UserID") != id(d, "UserID"))) {
				notice(b, id(s, "UserID"), m);
			}
			return Backend.ok("", "微访谈发起成功！");
		});
		b.on("MicroInterviewServices/SendMicroIinterviewQuestion", c -> {
			JsonObject p = c.body.getAsJsonObject("question");
			JsonObject u = b.find("users", "UserID", text(p, "UserID"));
			JsonObject m = b.find("interviews", "MicroInterviewID", text(p, "MicroInterviewID"));
			if (u == null) {
				return Backend.fail("请先登录");
			}
			if (m == null) {
				return Backend.fail("该微访谈不存在");
			}
			if (state(m) == ENDED) {
				return Backend.fail("微访谈已结束，不能再提问！");
			}
			if (permission(b, m, u) != 1) {
				return Backend.fail("此学术微访谈只对部分医生开放！");
			}
			if (text(p, "QuestionContent").trim().length() == 0) {
				return Backend.fail("提问内容不能为空！");
			}
			JsonObject q = new JsonObject();
			q.addProperty("ID", b.nextId("interviewQuestions", "ID"));
			q.addProperty("MicroInterviewID", id(m, "MicroInterviewID"));
			q.addProperty("UserID", id(u, "UserID"));
			q.addProperty("QuestionContent", text(p, "QuestionContent"));
			q.addProperty("QuestionMinPic", "");
			q.addProperty("QuestionMaxPic", "");
			q.addProperty("CreateTime", format(new Date()));
			b.table("interviewQuestions").add(q);
			if (id(m, "DoctorUserID") != id(u, "UserID")) {
				notice(b, id(m, "DoctorUserID"), m);
			}
			return Backend.ok("", "提问成功！");
		});
		b.on("MicroInterviewServices/SendMicroIinterviewReply", c -> {
			JsonObject p = c.body.getAsJsonObject("reply");
			JsonObject u = b.find("users", "UserID", text(p, "UserID"));
			JsonObject q = b.find("interviewQuestions", "ID", text(p, "MicroIinterviewQuestionID"));
			if (u == null) {
				return Backend.fail("请先登录");
			}
			if (q == null || id(q, "MicroInterviewID") != p.get("MicroInterviewID").getAsInt()) {
				return Backend.fail("该提问不存在");
			}
			JsonObject m = b.find("interviews", "MicroInterviewID", id(q, "MicroInterviewID"));
			if (state(m) != RUNNING) {
				return Backend.fail(state(m) == SOON ? "微访谈尚未开始！" : "微访谈已结束！");
			}
			if (text(p, "ReplyContent").trim().length() == 0) {
				return Backend.fail("回答内容不能为空！");
			}
			JsonObject r = new JsonObject();
			r.addProperty("ReplyID", b.nextId("interviewReplies", "ReplyID"));
			r.addProperty("QuestionID", id(q, "ID"));
			r.addProperty("UserID", id(u, "UserID"));
			r.addProperty("ReplyContent", text(p, "ReplyContent"));
			r.addProperty("ReplyMinPic", "");
			r.addProperty("ReplyMaxPic", "");
			r.addProperty("ReplyDate", format(new Date()));
			b.table("interviewReplies").add(r);
			if (id(q, "UserID") != id(u, "UserID")) {
				notice(b, id(q, "UserID"), m);
			}
			return Backend.ok("", "回答成功！");
		});
	}

	/** An interview as the lists show it, for the caller (null when logged out). */
	static JsonObject item(Backend b, JsonObject m, JsonObject user) {
		JsonObject d = b.find("users", "UserID", id(m, "DoctorUserID"));
		JsonObject o = new JsonObject();
		o.addProperty("MicroInterviewID", id(m, "MicroInterviewID"));
		o.addProperty("MicroInterviewTitle", text(m, "MicroInterviewTitle"));
		o.addProperty("DoctorUserID", id(d, "UserID"));
		o.addProperty("DoctorName", text(d, "DoctorName"));
		o.addProperty("Face", text(d, "Face"));
		o.addProperty("SendDate", text(m, "SendDate"));
		o.addProperty("StartTime", text(m, "StartTime"));
		o.addProperty("EndTime", text(m, "EndTime"));
		o.addProperty("State", state(m));
		o.addProperty("StateName", stateName(state(m)));
		o.addProperty("MicroIinterViewRead", user == null || id(user, "UserID") == id(d, "UserID")
				|| !b.rows("interviewRead", r -> id(r, "UserID") == id(user, "UserID") && id(r, "MicroInterviewID") == id(m, "MicroInterviewID")).isEmpty());
		o.addProperty("SmallPIcPath", text(m, "SmallPIcPath"));
		o.addProperty("IsNamingPic", text(m, "SmallPIcPath").length() > 0 ? 1 : 0);
		o.addProperty("Permission", user == null ? 1 : permission(b, m, user));
		return o;
	}

	/** Mine, of a department I subscribe to, or open to my department by name; not removed by me. */
	static boolean inFeed(Backend b, JsonObject m, JsonObject user) {
		int me = id(user, "UserID");
		if (!b.rows("interviewHidden", r -> id(r, "UserID") == me && id(r, "MicroInterviewID") == id(m, "MicroInterviewID")).isEmpty()) {
			return false;
		}
		return id(m, "DoctorUserID") == me || subscribes(b, me, department(b, m))
				|| id(m, "Scope") == 1 && Arrays.asList(text(m, "minSocpe").split(",")).contains(String.valueOf(id(user, "DepartmentID")));
	}

	/** 1 when the doctor may take part; 2 when the interview is open to other departments only. */
	static int permission(Backend b, JsonObject m, JsonObject user) {
		List<String> scope = Arrays.asList(text(m, "minSocpe").split(","));
		return id(m, "Scope") != 1 || id(m, "DoctorUserID") == id(user, "UserID") || scope.contains("0")
				|| scope.contains(String.valueOf(id(user, "DepartmentID"))) ? 1 : 2;
	}

	static JsonObject question(Backend b, JsonObject q) {
		JsonObject u = b.find("users", "UserID", id(q, "UserID"));
		JsonObject o = new JsonObject();
		o.addProperty("ID", id(q, "ID"));
		o.addProperty("QuestionContent", text(q, "QuestionContent"));
		o.addProperty("QuestionMinPic", text(q, "QuestionMinPic"));
		o.addProperty("QuestionMaxPic", text(q, "QuestionMaxPic"));
		o.addProperty("CreateTime", text(q, "CreateTime"));
		o.addProperty("ReplyCount", replies(b, q).size());
		o.addProperty("UserID", id(u, "UserID"));
		o.addProperty("RealName", text(u, "DoctorName"));
		o.addProperty("Face", text(u, "Face"));
		o.addProperty("QuestionUserTypeID", id(u, "UserType"));
		o.addProperty("Sex", id(u, "Sex"));
		return o;
	}

	static JsonObject reply(Backend b, JsonObject r, int count) {
		JsonObject u = b.find("users", "UserID", id(r, "UserID"));
		JsonObject o = new JsonObject();
		o.addProperty("ReplyID", id(r, "ReplyID"));
		o.addProperty("ReplyContent", text(r, "ReplyContent"));
		o.addProperty("ReplyMinPic", text(r, "ReplyMinPic"));
		o.addProperty("ReplyMaxPic", text(r, "ReplyMaxPic"));
		o.addProperty("ReplyDate", text(r, "ReplyDate"));
		o.addProperty("ReplyUserID", id(u, "UserID"));
		o.addProperty("ReplyName", text(u, "DoctorName"));
		o.addProperty("ReplyFace", text(u, "Face"));
		o.addProperty("ReplyCount", count);
		return o;
	}

	/** Not answered yet (before the start: all), answered, and the caller's own questions. */
	static JsonObject counts(Backend b, JsonObject m, int me) {
		int open = 0, answered = 0, mine = 0;
		for (JsonObject q : questions(b, m)) {
			if (replies(b, q).isEmpty()) {
				open++;
			} else {
				answered++;
			}
			if (id(q, "UserID") == me) {
				mine++;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("QuestionCount", open);
		o.addProperty("ReplyQuestionCount", answered);
		o.addProperty("MyQuestionCount", mine);
		return o;
	}

	/** Newest first. */
	static List<JsonObject> questions(Backend b, JsonObject m) {
		List<JsonObject> list = b.rows("interviewQuestions", r -> id(r, "MicroInterviewID") == id(m, "MicroInterviewID"));
		list.sort(Comparator.comparingInt((JsonObject r) -> id(r, "ID")).reversed());
		return list;
	}

	/** Newest first. */
	static List<JsonObject> replies(Backend b, JsonObject q) {
		List<JsonObject> list = b.rows("interviewReplies", r -> id(r, "QuestionID") == id(q, "ID"));
		list.sort(Comparator.comparingInt((JsonObject r) -> id(r, "ReplyID")).reversed());
		return list;
	}

	static List<JsonObject> newestFirst(List<JsonObject> list) {
		list.sort(Comparator.comparing((JsonObject r) -> text(r, "SendDate")).thenComparingInt(r -> id(r, "MicroInterviewID")).reversed());
		return list;
	}

	/** The departments (ID, DepartmentsName) the doctor subscribes to, or the others. */
	static List<JsonObject> departments(Backend b, int me, boolean subscribed) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : b.rows("departments", r -> subscribes(b, me, id(r, "ID")) == subscribed)) {
			JsonObject o = new JsonObject();
			o.addProperty("ID", id(d, "ID"));
			o.addProperty("DepartmentsName", text(d, "DepartmentsName"));
			list.add(o);
		}
		return list;
	}

	static boolean subscribes(Backend b, int me, int department) {
		return !b.rows("interviewSubscriptions", r -> id(r, "UserID") == me && id(r, "DepartmentID") == department).isEmpty();
	}

	/** The creator's department. */
	static int department(Backend b, JsonObject m) {
		return id(b.find("users", "UserID", id(m, "DoctorUserID")), "DepartmentID");
	}

	static String departmentName(Backend b, int department) {
		JsonObject d = b.find("departments", "ID", department);
		return d == null ? "" : text(d, "DepartmentsName");
	}

	/** The caller has opened the interview: no more "new" badge, its notices are read. */
	static void read(Backend b, JsonObject m, JsonObject user) {
		int me = id(user, "UserID"), interview = id(m, "MicroInterviewID");
		if (b.rows("interviewRead", r -> id(r, "UserID") == me && id(r, "MicroInterviewID") == interview).isEmpty()) {
			JsonObject r = new JsonObject();
			r.addProperty("UserID", me);
			r.addProperty("MicroInterviewID", interview);
			b.table("interviewRead").add(r);
		}
		for (JsonObject n : b.rows("interviewNotices", r -> id(r, "UserID") == me && id(r, "MicroInterviewID") == interview)) {
			n.addProperty("IsRead", true);
		}
	}

	static void notice(Backend b, int user, JsonObject m) {
		JsonObject n = new JsonObject();
		n.addProperty("UserID", user);
		n.addProperty("MicroInterviewID", id(m, "MicroInterviewID"));
		n.addProperty("IsRead", false);
		b.table("interviewNotices").add(n);
	}

	static int state(JsonObject m) {
		Date now = new Date();
		if (now.before(parse(text(m, "StartTime")))) {
			return SOON;
		}
		return now.before(parse(text(m, "EndTime"))) ? RUNNING : ENDED;
	}

	static String stateName(int state) {
		return state == SOON ? "即将开始" : state == RUNNING ? "进行中" : "已结束";
	}

	/** Also reads the app's unpadded "yyyy-M-d H:m". */
	static Date parse(String s) {
		try {
			return new SimpleDateFormat(DATE).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	static String format(Date d) {
		return new SimpleDateFormat(DATE).format(d);
	}

	static String text(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static int id(JsonObject o, String key) {
		String v = text(o, key).trim();
		return v.length() == 0 ? 0 : Integer.parseInt(v);
	}
}
