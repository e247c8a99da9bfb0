/*
 * Stand-in for the backend's ProfessionalPrideService calls (part of the backend replacement, see Backend):
 * professional news and their quizzes for earning points. Tables (news.json): news, newsQuestions,
 * newsAnswers, and per doctor newsRead, newsDeleted and businessScores (points obtained).
 */
package com.hk515.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ProfessionalPrideService {

	static final String DATE = "yyyy-MM-dd HH:mm";
	/** Points of a quiz can be earned for this long after the item appeared. */
	static final long VALID = 7L * 24 * 3600 * 1000;

	static void register(Backend b) {
		// The seed gives each item's age; its date is set from today.
		for (JsonObject n : b.rows("news", r -> r.has("DaysAgo"))) {
			long at = System.currentTimeMillis() - n.get("DaysAgo").getAsLong() * 24 * 3600 * 1000;
			n.addProperty("CreateDate", new SimpleDateFormat(DATE).format(new Date(at)));
			n.remove("DaysAgo");
		}
		b.on("ProfessionalPrideService/GetProfessionalPride", c -> {
			JsonObject p = c.body.getAsJsonObject("pridePara");
			String user = text(p.get("UserID"));
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject n : visible(b, user)) {
				list.add(item(b, n, user));
			}
			return Backend.ok(Backend.page(list, p.get("PageIndex").getAsInt(), 6));
		});
		b.on("ProfessionalPrideService/DeleteProfessionalPride", c -> {
			JsonObject p = c.body.getAsJsonObject("pridePara");
			String user = text(p.get("UserID"));
			String id = text(p.get("ProfessionalPrideID"));
			if (b.find("users", "UserID", user) == null) {
				return Backend.fail("请先登录");
			}
			if (b.find("news", "Id", id) == null) {
				return Backend.fail("该资讯不存在");
			}
			if (b.rows("newsDeleted", r -> is(r, "UserID", user) && is(r, "Id", id)).isEmpty()) {
				JsonObject d = new JsonObject();
				d.addProperty("UserID", Integer.parseInt(user));
				d.addProperty("Id", Integer.parseInt(id));
				b.table("newsDeleted").add(d);
			}
			return Backend.ok("", "删除成功！");
		});
		b.on("ProfessionalPrideService/GetProfessionalPrideDetail", c -> {
			JsonObject p = c.body.getAsJsonObject("pridePara");
			String user = text(p.get("UserID"));
			JsonObject n = b.find("news", "Id", text(p.get("ProfessionalPrideID")));
			if (n == null) {
				return Backend.fail("该资讯不存在");
			}
			if (b.find("users", "UserID", user) != null && !read(b, user, n)) {
				JsonObject r = new JsonObject();
				r.addProperty("UserID", Integer.parseInt(user));
				r.addProperty("Id", n.get("Id").getAsInt());
				b.table("newsRead").add(r);
			}
			JsonObject o = item(b, n, user);
			o.addProperty("IsQuestionType", questions(b, n).isEmpty() ? 0 : 1);
			o.addProperty("QuestionsTitle", n.get("QuestionsTitle").getAsString());
			o.addProperty("Btnflag", expired(n));
			return Backend.ok(o);
		});
		b.on("ProfessionalPrideService/GetQuestionsAndAnswerList", c -> {
			JsonObject n = b.find("news", "Id", c.q("professionalPrideId"));
			if (n == null) {
				return Backend.fail("该资讯不存在");
			}
			JsonArray a = new JsonArray();
			for (JsonObject q : questions(b, n)) {
				JsonObject o = new JsonObject();
				o.addProperty("BusinessInfoID", q.get("BusinessInfoID").getAsInt());
				o.addProperty("Id", q.get("Id").getAsInt());
				o.addProperty("QType", q.get("QType").getAsInt());
				o.addProperty("QuestionsContent", q.get("QuestionsContent").getAsString());
				JsonArray answers = new JsonArray();
				for (JsonObject an : b.rows("newsAnswers", r -> is(r, "BIQuestionID", q.get("Id").getAsString()))) {
					answers.add(an);
				}
				o.add("AnswerInfo", answers);
				a.add(o);
			}
			return Backend.ok(a);
		});
		b.on("ProfessionalPrideService/AddBusinessInfoScore", c -> {
			JsonObject p = c.body.getAsJsonObject("ProfessionalPrideAddScore");
			String user = text(p.get("UserID"));
			JsonObject n = b.find("news", "Id", text(p.get("BusinessInfoID")));
			if (b.find("users", "UserID", user) == null) {
				return Backend.fail("请先登录");
			}
			if (n == null || n.get("PridedType").getAsInt() != 1) {
				return Backend.fail("该资讯没有积分问卷");
			}
			if (obtained(b, user, n)) {
				return Backend.fail("您已获取过本次积分");
			}
			if (expired(n)) {
				return Backend.fail("已超过7天有效期，不能获取本次积分");
			}
			List<JsonObject> questions = questions(b, n);
			String[] replies = text(p.get("ReplayContent")).split("\\$\\^@\\^\\$", -1);
			if (replies.length != questions.size()) {
				return Backend.fail("答题内容不完整！");
			}
			// Choice answers are AnswerIDs, one per question; text answers must not be empty.
			Set<String> answered = new HashSet<String>();
			for (String reply : replies) {
				if (reply.trim().length() == 0) {
					return Backend.fail("答题内容不完整！");
				}
				if (questions.get(0).get("QType").getAsInt() == 2) {
					JsonObject an = b.find("newsAnswers", "AnswerID", reply.trim());
					if (an == null || !hasQuestion(questions, an.get("BIQuestionID").getAsString()) || !answered.add(an.get("BIQuestionID").getAsString())) {
						return Backend.fail("答题内容不完整！");
					}
				}
			}
			JsonObject s = new JsonObject();
			s.addProperty("UserID", Integer.parseInt(user));
			s.addProperty("BusinessInfoID", n.get("Id").getAsInt());
			s.addProperty("ReplayContent", text(p.get("ReplayContent")));
			s.addProperty("Score", n.get("Integral").getAsInt());
			s.addProperty("CreateDate", new SimpleDateFormat(DATE).format(new Date()));
			s.addProperty("Source", "专业资讯：" + n.get("Title").getAsString());
			b.table("businessScores").add(s);
			return Backend.ok("", "提交成功，您获得了" + n.get("Integral").getAsInt() + "积分！");
		});
	}

	/** The items a doctor sees (not deleted by them), newest first. */
	static List<JsonObject> visible(Backend b, String user) {
		List<JsonObject> list = b.rows("news", n -> b.rows("newsDeleted", r -> is(r, "UserID", user) && is(r, "Id", n.get("Id").getAsString())).isEmpty());
		list.sort((x, y) -> y.get("CreateDate").getAsString().compareTo(x.get("CreateDate").getAsString()));
		return list;
	}

	/** How many of a doctor's items they have not opened yet (the workstation's badge). */
	static int notRead(Backend b, String user) {
		int count = 0;
		for (JsonObject n : visible(b, user)) {
			if (!read(b, user, n)) {
				count++;
			}
		}
		return count;
	}

	private static JsonObject item(Backend b, JsonObject n, String user) {
		JsonObject o = new JsonObject();
		o.addProperty("Id", n.get("Id").getAsInt());
		o.addProperty("Title", n.get("Title").getAsString());
		o.addProperty("Content", n.get("Content").getAsString());
		o.addProperty("CreateDate", n.get("CreateDate").getAsString());
		o.addProperty("MinPic", n.get("MinPic").getAsString());
		o.addProperty("Integral", n.get("Integral").getAsInt());
		o.addProperty("PridedType", n.get("PridedType").getAsInt());
		o.addProperty("State", read(b, user, n));
		o.addProperty("IsObtainState", obtained(b, user, n) ? 1 : 0);
		return o;
	}

	private static List<JsonObject> questions(Backend b, JsonObject n) {
		return b.rows("newsQuestions", r -> is(r, "BusinessInfoID", n.get("Id").getAsString()));
	}

	private static boolean hasQuestion(List<JsonObject> questions, String id) {
		for (JsonObject q : questions) {
			if (q.get("Id").getAsString().equals(id)) {
				return true;
			}
		}
		return false;
	}

	private static boolean read(Backend b, String user, JsonObject n) {
		return !b.rows("newsRead", r -> is(r, "UserID", user) && is(r, "Id", n.get("Id").getAsString())).isEmpty();
	}

	private static boolean obtained(Backend b, String user, JsonObject n) {
		return !b.rows("businessScores", r -> is(r, "UserID", user) && is(r, "BusinessInfoID", n.get("Id").getAsString())).isEmpty();
	}

	private static boolean expired(JsonObject n) throws ParseException {
		return System.currentTimeMillis() - new SimpleDateFormat(DATE).parse(n.get("CreateDate").getAsString()).getTime() > VALID;
	}

	static boolean is(JsonObject r, String key, String value) {
		return r.has(key) && r.get(key).getAsString().equals(value);
	}

	/** A body value as text: "" for a missing or null value. */
	static String text(JsonElement e) {
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}
