/*
 * Stand-in for the backend's MedicineCommunityService calls (part of the backend replacement, see Backend):
 * the medical community's collections, picture gallery, topics and doctors' posts, and their comments.
 * Tables (community.json): communityContents (Kind assemble / subject / live, one id space),
 * communityPics (ids of their own) and communityComments (Kind content / pic).
 */
package com.hk515.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class MedicineCommunityService {

	static void register(Backend b) {
		b.on("MedicineCommunityService/GetMedicineAssembleList", c -> list(b, "communityContents", "assemble", "content", c.qi("pageIndex")));
		b.on("MedicineCommunityService/GetMedicineSubjectList", c -> list(b, "communityContents", "subject", "content", c.qi("pageIndex")));
		b.on("MedicineCommunityService/GetMedicineLiveList", c -> list(b, "communityContents", "live", "content", c.qi("pageIndex")));
		b.on("MedicineCommunityService/GetMedicinePrettyPicList", c -> list(b, "communityPics", null, "pic", c.qi("pageIndex")));
		b.on("MedicineCommunityService/GetMedicineAssembleDetail", c -> detail(b, "communityContents", "content", c.q("medicineContentId")));
		b.on("MedicineCommunityService/GetMedicinePrettyPicDetail", c -> detail(b, "communityPics", "pic", c.q("medicinePrettyPicId")));
		b.on("MedicineCommunityService/GetMedicineCommunityComment", c -> comments(b, "content", c.q("medicineContentId"), c.qi("pageIndex")));
		b.on("MedicineCommunityService/GetMedicinePrettyPicComment", c -> comments(b, "pic", c.q("medicineContentId"), c.qi("pageIndex")));
		b.on("MedicineCommunityService/SendMedicineCommunityComment", c -> send(b, "communityContents", "content", c.body.getAsJsonObject("comment")));
		b.on("MedicineCommunityService/SendMedicinePrettyPicComment", c -> send(b, "communityPics", "pic", c.body.getAsJsonObject("comment")));
	}

	/** One page of a list, newest first; kind null takes the whole table. */
	private static JsonObject list(Backend b, String table, String kind, String commentKind, int pageIndex) {
		List<JsonObject> rows = b.rows(table, r -> kind == null || r.get("Kind").getAsString().equals(kind));
		rows.sort((x, y) -> y.get("CeateDate").getAsString().compareTo(x.get("CeateDate").getAsString()));
		JsonArray page = new JsonArray();
		for (JsonElement e : Backend.page(rows, pageIndex, 6)) {
			JsonObject r = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("MedicineContentId", r.get("MedicineContentId").getAsInt());
			o.addProperty("Title", r.get("Title").getAsString());
			o.addProperty("ShortContent", r.has("ShortContent") ? r.get("ShortContent").getAsString() : "");
			o.addProperty("CommunityContent", "");
			o.addProperty("CeateDate", r.get("CeateDate").getAsString());
			o.addProperty("SmallPicPath", r.get("SmallPicPath").getAsString());
			o.addProperty("CommentCount", count(b, commentKind, r.get("MedicineContentId").getAsString()));
			author(b, o, r.has("UserID") ? r.get("UserID").getAsString() : "0");
			o.addProperty("UserType", r.has("UserType") ? r.get("UserType").getAsInt() : 0);
			o.addProperty("Source", r.has("UserType") ? r.get("UserType").getAsInt() : 0);
			page.add(o);
		}
		return Backend.ok(page);
	}

	private static JsonObject detail(Backend b, String table, String commentKind, String id) {
		JsonObject r = b.find(table, "MedicineContentId", id);
		if (r == null) {
			return Backend.fail("该内容不存在");
		}
		JsonObject o = new JsonObject();
		o.addProperty("MedicineContentId", r.get("MedicineContentId").getAsInt());
		o.addProperty("Title", r.get("Title").getAsString());
		o.addProperty("CommentCount", count(b, commentKind, id));
		o.addProperty("CeateDate", r.get("CeateDate").getAsString());
		o.addProperty("Content", r.get("Content").getAsString());
		o.addProperty("ContentPicPath", r.get("ContentPicPath").getAsString());
		return Backend.ok(o);
	}

	private static JsonObject comments(Backend b, String kind, String id, int pageIndex) {
		List<JsonObject> rows = b.rows("communityComments", r -> r.get("Kind").getAsString().equals(kind) && r.get("MedicineContentId").getAsString().equals(id));
		rows.sort((x, y) -> y.get("Id").getAsInt() - x.get("Id").getAsInt());
		JsonArray page = new JsonArray();
		for (JsonElement e : Backend.page(rows, pageIndex, 6)) {
			JsonObject r = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("MedicineContentId", r.get("MedicineContentId").getAsInt());
			o.addProperty("CommunityContent", r.get("CommunityContent").getAsString());
			o.addProperty("CeateDate", r.get("CeateDate").getAsString());
			author(b, o, r.get("UserID").getAsString());
			o.addProperty("UserType", 1);
			o.addProperty("Source", 1);
			page.add(o);
		}
		return Backend.ok(page);
	}

	private static JsonObject send(Backend b, String table, String kind, JsonObject comment) {
		JsonObject user = b.find("users", "UserID", comment.get("UserID").getAsString());
		if (user == null) {
			return Backend.fail("请先登录");
		}
		if (b.find(table, "MedicineContentId", comment.get("MedicineContentId").getAsString()) == null) {
			return Backend.fail("该内容不存在");
		}
		String content = comment.get("CommunityContent").getAsString().trim();
		if (content.length() == 0) {
			return Backend.fail("回复内容不能为空！");
		}
		JsonObject r = new JsonObject();
		r.addProperty("Id", b.nextId("communityComments", "Id"));
		r.addProperty("Kind", kind);
		r.addProperty("MedicineContentId", comment.get("MedicineContentId").getAsInt());
		r.addProperty("UserID", user.get("UserID").getAsInt());
		r.addProperty("CommunityContent", content);
		r.addProperty("CeateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		b.table("communityComments").add(r);
		return Backend.ok("", "评论成功！");
	}

	private static int count(Backend b, String kind, String id) {
		return b.rows("communityComments", r -> r.get("Kind").getAsString().equals(kind) && r.get("MedicineContentId").getAsString().equals(id)).size();
	}

	/** The author's name and avatar (PicPath); an item by the editors (UserID 0) has none. */
	private static void author(Backend b, JsonObject o, String userId) {
		JsonObject u = b.find("users", "UserID", userId);
		o.addProperty("UserID", Integer.parseInt(userId));
		o.addProperty("UserName", u == null ? "编辑部" : u.get("DoctorName").getAsString());
		o.addProperty("PicPath", u == null ? "" : u.get("Face").getAsString());
	}
}
