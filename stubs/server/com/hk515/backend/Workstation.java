/*
 * Stand-in for the backend's unread counters of the workstation (part of the backend
 * replacement, see Backend): UserService/GetBubblingManager?userId=&versionCode=, whose ReturnData
 * keys are the fields of the app's GetBubblingManager. Each counter is counted from the other
 * areas' tables, read by name; a table that is not there counts nothing.
 */
package com.hk515.backend;

import com.google.gson.JsonObject;

class Workstation {

	static void register(Backend b) {
		b.on("UserService/GetBubblingManager", c -> {
			String user = c.q("userId");
			// Letters to me not read yet, and my circles' messages I have not read.
			int letters = b.rows("letters", r -> is(r, "ReceiveUserID", user) && !yes(r, "IsRead")).size()
					+ b.rows("circleUnread", r -> is(r, "UserID", user)).size();
			// Micro-interview notices to me not read yet.
			int interviews = b.rows("interviewNotices", r -> is(r, "UserID", user) && !yes(r, "IsRead")).size();
			// Patients' questions to me not answered yet.
			int questions = b.rows("questions", r -> is(r, "DoctorUserID", user) && !yes(r, "IsReply")).size();
			// My notices not read yet (State 1 = read).
			int notices = b.rows("notices", r -> is(r, "UserID", user) && !yes(r, "State")).size();
			JsonObject o = new JsonObject();
			o.addProperty("newVerCount", c.q("versionCode").equals(b.db.get("version").getAsString()) ? 0 : 1);
			o.addProperty("microinterviewNotCount", interviews);
			o.addProperty("priLetCircleNotCount", letters);
			o.addProperty("questionNotCount", questions);
			o.addProperty("businessInfoNotCount", user.length() == 0 ? 0 : ProfessionalPrideService.notRead(b, user));
			o.addProperty("noticeNotCount", notices);
			o.addProperty("doctorWorkstationImages", "");
			o.addProperty("microinterviewNotCountBool", interviews > 0);
			o.addProperty("priLetCircleNotCountBool", letters > 0);
			return Backend.ok(o);
		});
	}

	private static boolean is(JsonObject r, String key, String value) {
		return r.has(key) && r.get(key).getAsString().equals(value);
	}

	/** A flag stored as true, 1 or "1". */
	private static boolean yes(JsonObject r, String key) {
		if (!r.has(key) || r.get(key).isJsonNull()) {
			return false;
		}
		String v = r.get(key).getAsString();
		return v.equals("true") || v.equals("1");
	}
}
