/*
 * Stand-in for the backend's PrivateLetterService calls (part of the backend replacement, see Backend):
 * private letters between mutual followers and private-letter circles. The five paths the app keeps
 * in strings.xml (SIXINMAIN, SIXIN_GETALL, SENT_SIXIN, SIXIN_CREATE, SIXIN_MENBER) are served here
 * under the same names. Data (letters.json): letters (one-to-one, IsRead by the receiver,
 * SendDelete/ReceiveDelete per side), circles, circleMembers, circleLetters, circleUnread (a member's
 * unread circle message) and circleCleared (a member's emptied history up to a message).
 */
package com.hk515.backend;

import static com.hk515.backend.DoctorCircleServices.blocked;
import static com.hk515.backend.DoctorCircleServices.follows;
import static com.hk515.backend.DoctorCircleServices.id;
import static com.hk515.backend.DoctorCircleServices.name;
import static com.hk515.backend.DoctorCircleServices.named;
import static com.hk515.backend.DoctorCircleServices.now;
import static com.hk515.backend.DoctorCircleServices.pic;
import static com.hk515.backend.DoctorCircleServices.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

class PrivateLetterService {

	/** Rows per page: the screens take fewer than 6 rows as the last page. */
	static final int PAGE = 6;

	static void register(Backend b) {
		// SIXINMAIN: the inbox, one row per letter partner and per circle, newest first.
		b.on("PrivateLetterService/GetPrivateLetterMainList", c -> {
			JsonObject p = c.body.getAsJsonObject("circleparas");
			int me = id(p, "UserID");
			String search = text(p, "SearchName");
			List<JsonObject> list = new ArrayList<JsonObject>();
			List<Integer> partners = new ArrayList<Integer>();
			for (JsonObject l : letters(b, me)) {
				int other = id(l, "SendUserID") == me ? id(l, "ReceiveUserID") : id(l, "SendUserID");
				if (!partners.contains(other)) {
					partners.add(other);
				}
			}
			for (int other : partners) {
				JsonObject u = b.find("users", "UserID", other);
				List<JsonObject> talk = conversation(b, me, other);
				if (u == null || !named(u, search)) {
					continue;
				}
				JsonObject row = inboxRow(talk.get(talk.size() - 1), other, 1, name(u), pic(u));
				row.addProperty("NotReadCount", count(talk, l -> id(l, "ReceiveUserID") == me && id(l, "IsRead") == 0));
				list.add(row);
			}
			for (JsonObject m : b.rows("circleMembers", r -> id(r, "UserID") == me)) {
				JsonObject circle = b.find("circles", "CircleID", id(m, "CircleID"));
				if (circle == null || !text(circle, "PLCircleName").contains(search.trim())) {
					continue;
				}
				int cid = id(circle, "CircleID");
				List<JsonObject> talk = circleTalk(b, me, cid);
				JsonObject row = inboxRow(talk.isEmpty() ? circle : talk.get(talk.size() - 1), cid, 0, text(circle, "PLCircleName"), "");
				row.addProperty("NotReadCount", b.rows("circleUnread", r -> id(r, "UserID") == me && id(r, "CircleID") == cid).size());
				list.add(row);
			}
			Collections.sort(list, newestFirst());
			return Backend.ok(Backend.page(list, id(p, "PageIndex"), PAGE));
		});
		// SIXIN_GETALL: a conversation or a circle's talk; page 1 is the newest block, each page in
		// time order. Reading it marks it read.
		b.on("PrivateLetterService/GetPrivateLetterContentList", c -> {
			JsonObject p = c.body.getAsJsonObject("param");
			int me = id(p, "UserId");
			List<JsonObject> talk;
			if (id(p, "CircleOrletter") == 0) {
				int cid = id(p, "PriLetCircleId");
				if (!member(b, cid, me)) {
					return Backend.fail("您不是该私信圈成员");
				}
				talk = circleTalk(b, me, cid);
				b.remove("circleUnread", r -> id(r, "UserID") == me && id(r, "CircleID") == cid);
			} else {
				talk = conversation(b, me, id(p, "OppositeUserId"));
				for (JsonObject l : talk) {
					if (id(l, "ReceiveUserID") == me) {
						l.addProperty("IsRead", 1);
					}
				}
			}
			Collections.reverse(talk);
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonElement l : Backend.page(talk, id(p, "PageIndex"), PAGE)) {
				rows.add(0, message(b, l.getAsJsonObject()));
			}
			return Backend.ok(rows);
		});
		// SENT_SIXIN: a letter to a mutual follower (CircleOrletter 1) or a message to a circle (0);
		// pictures and voices come Base64 in UploadInfo.
		b.on("PrivateLetterService/SendPrivateLetter", c -> {
			JsonObject p = c.body.getAsJsonObject("phonePrivateLetter");
			int me = id(p, "UserID"), to = id(p, "ReceiveUserID"), type = id(p, "ContentType");
			boolean circle = id(p, "CircleOrletter") == 0;
			if (circle ? !member(b, to, me) : b.find("users", "UserID", to) == null) {
				return Backend.fail(circle ? "您不是该私信圈成员" : "该医生不存在");
			}
			if (!circle && (blocked(b, me, to) || !follows(b, me, to) || !follows(b, to, me))) {
				return Backend.fail("相互关注才能发私信！");
			}
			JsonObject l = new JsonObject();
			l.addProperty("ID", nextId(b));
			l.addProperty("SendUserID", me);
			l.addProperty("ContentType", type);
			l.addProperty("Content", type == 1 ? text(p, "SendContent") : "");
			l.addProperty("MinPathPic", "");
			l.addProperty("MaxPathPic", "");
			l.addProperty("MediaPath", "");
			l.addProperty("LenTime", "0");
			l.addProperty("CreateDate", now());
			if (type == 1 && text(p, "SendContent").trim().equals("")) {
				return Backend.fail("发送内容不能为空");
			}
			if (type != 1) {
				JsonObject up = p.getAsJsonObject("UploadInfo");
				if (up == null || text(up, "SourceStream").trim().equals("")) {
					return Backend.fail("上传文件失败");
				}
				String path = b.saveUpload(text(up, "SourceStream"), text(up, "ExtendName"));
				if (type == 2) {
					l.addProperty("MinPathPic", path);
					l.addProperty("MaxPathPic", path);
				} else {
					l.addProperty("MediaPath", path);
					l.addProperty("LenTime", id(up, "LenTime") + "");
				}
			}
			if (circle) {
				l.addProperty("CircleID", to);
				b.table("circleLetters").add(l);
				for (JsonObject m : b.rows("circleMembers", r -> id(r, "CircleID") == to && id(r, "UserID") != me)) {
					JsonObject u = new JsonObject();
					u.addProperty("UserID", id(m, "UserID"));
					u.addProperty("CircleID", to);
					u.addProperty("ID", id(l, "ID"));
					b.table("circleUnread").add(u);
				}
			} else {
				l.addProperty("ReceiveUserID", to);
				l.addProperty("IsRead", 0);
				b.table("letters").add(l);
			}
			return Backend.ok(id(l, "ID"), "发送成功");
		});
		// SIXIN_CREATE: CircleIds lists the creator first, then the picked members.
		b.on("PrivateLetterService/CreatePrivateLetterCircle", c -> {
			JsonObject p = c.body.getAsJsonObject("privateLetterCircle");
			int me = id(p, "UserID");
			String name = text(p, "PLCircleName").trim();
			if (name.equals("")) {
				return Backend.fail("请输入私信圈主题名字");
			}
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(me);
			for (String s : text(p, "CircleIds").split(",")) {
				if (!s.trim().equals("") && !ids.contains(Integer.parseInt(s.trim()))) {
					ids.add(Integer.parseInt(s.trim()));
				}
			}
			for (int u : ids) {
				if (b.find("users", "UserID", u) == null) {
					return Backend.fail("该医生不存在");
				}
			}
			if (ids.size() < 2) {
				return Backend.fail("请至少选择一位用户创建私信圈！");
			}
			int cid = b.nextId("circles", "CircleID");
			JsonObject circle = new JsonObject();
			circle.addProperty("CircleID", cid);
			circle.addProperty("PLCircleName", name);
			circle.addProperty("CreateUserID", me);
			circle.addProperty("CreateDate", now());
			b.table("circles").add(circle);
			for (int u : ids) {
				addMember(b, cid, u);
			}
			return Backend.ok(cid, "创建成功");
		});
		// SIXIN_MENBER: a circle's members, as the viewer sees them (ConcernCount 1 self, 2 followed,
		// 3 follows the viewer, 4 neither).
		b.on("PrivateLetterService/GetCircleMemberList", c -> {
			JsonObject p = c.body.getAsJsonObject("circleparas");
			int me = id(p, "UserID"), cid = id(p, "PrivateletteCircleID");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject m : b.rows("circleMembers", r -> id(r, "CircleID") == cid)) {
				JsonObject u = b.find("users", "UserID", id(m, "UserID"));
				if (u != null && named(u, text(p, "SearchName"))) {
					JsonObject row = DoctorCircleServices.row(b, u, me);
					int uid = id(u, "UserID");
					row.addProperty("ConcernCount", uid == me ? 1 : follows(b, me, uid) ? 2 : follows(b, uid, me) ? 3 : 4);
					list.add(row);
				}
			}
			return Backend.ok(Backend.page(list, id(p, "PageIndex"), PAGE));
		});
		b.on("PrivateLetterService/EmptyPrivateLetterRecord", c -> {
			int me = c.qi("userId");
			for (JsonObject l : conversation(b, me, c.qi("sendUserId"))) {
				l.addProperty(id(l, "SendUserID") == me ? "SendDelete" : "ReceiveDelete", 1);
				if (id(l, "ReceiveUserID") == me) {
					l.addProperty("IsRead", 1);
				}
			}
			return Backend.ok("", "清空成功");
		});
		b.on("PrivateLetterService/deleteSinglePrivateOrReply", c -> {
			JsonObject l = b.find("letters", "ID", c.qi("privateLetterID"));
			if (l == null) {
				return Backend.fail("该私信不存在");
			}
			boolean send = c.qi("isSend") == 1;
			l.addProperty(send ? "SendDelete" : "ReceiveDelete", 1);
			if (!send) {
				l.addProperty("IsRead", 1);
			}
			return Backend.ok("", "删除成功");
		});
		b.on("PrivateLetterService/HasCreateBy", c -> {
			JsonObject circle = b.find("circles", "CircleID", c.qi("circleId"));
			return circle == null ? Backend.fail("该私信圈不存在") : Backend.ok(id(circle, "CreateUserID") == c.qi("userId"));
		});
		// No user id is sent: the caller is known by its Basic credentials, and only the creator renames.
		b.onAuth("PrivateLetterService/UpdatePriLetCircleName", c -> {
			JsonObject circle = b.find("circles", "CircleID", c.qi("circleId"));
			String name = c.q("newPrivateLetCircleName").trim();
			if (circle == null || id(circle, "CreateUserID") != id(c.user, "UserID")) {
				return Backend.fail("只有创建者可以修改私信圈名称");
			}
			if (name.equals("") || name.length() > 20) {
				return Backend.fail("私信圈名称长度为1-20");
			}
			circle.addProperty("PLCircleName", name);
			return Backend.ok("", "修改成功");
		});
		// userId lists the caller first, then the doctors to add.
		b.on("PrivateLetterService/AddCircleMember", c -> {
			int cid = c.qi("priLetCircleId");
			String[] ids = c.q("userId").split(",");
			if (b.find("circles", "CircleID", cid) == null || !member(b, cid, Integer.parseInt(ids[0].trim()))) {
				return Backend.fail("您不是该私信圈成员");
			}
			int added = 0;
			for (String s : ids) {
				int u = Integer.parseInt(s.trim());
				if (!member(b, cid, u) && b.find("users", "UserID", u) != null) {
					addMember(b, cid, u);
					added++;
				}
			}
			return added == 0 ? Backend.fail("所选医生已在私信圈中") : Backend.ok(added, "邀请成功");
		});
		b.on("PrivateLetterService/RemoveCircleMember", c -> {
			int me = c.qi("userId"), cid = c.qi("priLetCircleId");
			if (!member(b, cid, me)) {
				return Backend.fail("您不是该私信圈成员");
			}
			b.remove("circleMembers", r -> id(r, "CircleID") == cid && id(r, "UserID") == me);
			b.remove("circleUnread", r -> id(r, "CircleID") == cid && id(r, "UserID") == me);
			b.remove("circleCleared", r -> id(r, "CircleID") == cid && id(r, "UserID") == me);
			if (b.rows("circleMembers", r -> id(r, "CircleID") == cid).isEmpty()) {
				b.remove("circles", r -> id(r, "CircleID") == cid);
				b.remove("circleLetters", r -> id(r, "CircleID") == cid);
			}
			return Backend.ok("", "退出成功");
		});
		// Empties the caller's copy of the circle's talk.
		b.on("PrivateLetterService/DeleteDoctorCircleContent", c -> {
			int me = c.qi("userId"), cid = c.qi("priLetCircleId");
			if (!member(b, cid, me)) {
				return Backend.fail("您不是该私信圈成员");
			}
			b.remove("circleCleared", r -> id(r, "CircleID") == cid && id(r, "UserID") == me);
			b.remove("circleUnread", r -> id(r, "CircleID") == cid && id(r, "UserID") == me);
			JsonObject cleared = new JsonObject();
			cleared.addProperty("UserID", me);
			cleared.addProperty("CircleID", cid);
			cleared.addProperty("ID", nextId(b) - 1);
			b.table("circleCleared").add(cleared);
			return Backend.ok("", "清空成功");
		});
		// The caller's mutual followers who are not in the circle yet.
		b.on("PrivateLetterService/GetDoctorUserFocusOnEachOtherList", c -> {
			int me = c.qi("userId"), cid = c.qi("circleId");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject f : b.rows("follows", r -> id(r, "UserID") == me)) {
				int other = id(f, "FocusUserID");
				JsonObject u = b.find("users", "UserID", other);
				if (u != null && follows(b, other, me) && !blocked(b, me, other) && !member(b, cid, other) && named(u, c.q("searchName"))) {
					list.add(DoctorCircleServices.row(b, u, me));
				}
			}
			return Backend.ok(Backend.page(list, c.qi("pageIndex"), PAGE));
		});
	}

	/** The letters the user sent or received and has not deleted, oldest first. */
	static List<JsonObject> letters(Backend b, int me) {
		return b.rows("letters", r -> id(r, "SendUserID") == me && id(r, "SendDelete") == 0
				|| id(r, "ReceiveUserID") == me && id(r, "ReceiveDelete") == 0);
	}

	static List<JsonObject> conversation(Backend b, int me, int other) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject l : letters(b, me)) {
			if (id(l, "SendUserID") == other || id(l, "ReceiveUserID") == other) {
				list.add(l);
			}
		}
		return list;
	}

	/** A circle's messages after the user last emptied them, oldest first. */
	static List<JsonObject> circleTalk(Backend b, int me, int cid) {
		int cleared = 0;
		for (JsonObject r : b.rows("circleCleared", r -> id(r, "UserID") == me && id(r, "CircleID") == cid)) {
			cleared = id(r, "ID");
		}
		int from = cleared;
		return b.rows("circleLetters", r -> id(r, "CircleID") == cid && id(r, "ID") > from);
	}

	static boolean member(Backend b, int cid, int user) {
		return !b.rows("circleMembers", r -> id(r, "CircleID") == cid && id(r, "UserID") == user).isEmpty();
	}

	static void addMember(Backend b, int cid, int user) {
		JsonObject m = new JsonObject();
		m.addProperty("CircleID", cid);
		m.addProperty("UserID", user);
		b.table("circleMembers").add(m);
	}

	/** Letters and circle messages share one numbering. */
	static int nextId(Backend b) {
		return Math.max(b.nextId("letters", "ID"), b.nextId("circleLetters", "ID"));
	}

	/** An inbox row (SiximainInfo) from the last message (or the circle itself when it has none). */
	static JsonObject inboxRow(JsonObject last, int id, int circleOrLetter, String title, String face) {
		JsonObject o = new JsonObject();
		o.addProperty("ID", id);
		o.addProperty("ContentType", last.has("ContentType") ? id(last, "ContentType") : 1);
		o.addProperty("QuestionID", 0);
		o.addProperty("SendUserID", id(last, "SendUserID"));
		o.addProperty("ReceiveUserID", circleOrLetter == 0 ? id : id(last, "ReceiveUserID"));
		o.addProperty("CircleOrletter", circleOrLetter);
		o.addProperty("TitleName", title);
		o.addProperty("Face", face);
		o.addProperty("CreateDate", text(last, "CreateDate"));
		o.addProperty("Content", text(last, "Content"));
		o.addProperty("MinPathPic", text(last, "MinPathPic"));
		o.addProperty("MaxPathPic", text(last, "MaxPathPic"));
		o.addProperty("LastID", id(last, "ID"));
		return o;
	}

	static Comparator<JsonObject> newestFirst() {
		return (x, y) -> {
			int d = text(y, "CreateDate").compareTo(text(x, "CreateDate"));
			return d != 0 ? d : id(y, "LastID") - id(x, "LastID");
		};
	}

	/** A message row (SxsentInfo), with the sender's face. */
	static JsonObject message(Backend b, JsonObject l) {
		JsonObject u = b.find("users", "UserID", id(l, "SendUserID"));
		JsonObject o = new JsonObject();
		o.addProperty("PrivateLetterContentId", id(l, "ID"));
		o.addProperty("SendUserId", id(l, "SendUserID"));
		o.addProperty("ContentType", id(l, "ContentType"));
		o.addProperty("Content", text(l, "Content"));
		o.addProperty("MinPathPic", text(l, "MinPathPic"));
		o.addProperty("MaxPathPic", text(l, "MaxPathPic"));
		o.addProperty("CreateDate", text(l, "CreateDate"));
		o.addProperty("LenTime", l.has("LenTime") ? text(l, "LenTime") : "0");
		o.addProperty("MediaPath", text(l, "MediaPath"));
		o.addProperty("Face", u == null ? "" : pic(u));
		return o;
	}

	static int count(List<JsonObject> list, Predicate<JsonObject> where) {
		int n = 0;
		for (JsonObject o : list) {
			if (where.test(o)) {
				n++;
			}
		}
		return n;
	}
}
