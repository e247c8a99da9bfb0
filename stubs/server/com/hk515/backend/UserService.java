/*
 * Stand-in for the backend's UserService calls (part of the backend replacement, see Backend): log in,
 * the update check, registration (is the name free, the SMS code, the pickers' lists, the submit) and
 * finding a lost password. The lists and the sent messages live in user.json; doctors in users.json.
 */
package com.hk515.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Random;

class UserService {

	private static final Random RANDOM = new Random();

	static void register(Backend b) {
		b.on("UserService/CheckUser", c -> {
			JsonObject u = b.find("users", "LoginName", c.q("userLogin"));
			if (u == null) {
				u = b.find("users", "Phone", c.q("userLogin"));
			}
			if (u == null || !u.get("PasswordDecrypt").getAsString().equals(c.q("password"))) {
				return Backend.fail("用户名或密码错误");
			}
			return Backend.ok(login(u), "登录成功");
		});
		b.on("UserService/GetVersionCode", c -> {
			JsonObject o = Backend.ok(new JsonObject(), "最新版本");
			o.addProperty("ReturnCode", b.db.get("version").getAsString());
			return o;
		});
		// Both registration steps read this answer: step 1 goes on unless IsSuccess is true with a
		// code other than 100; step 2 takes 100 to mean "the name is a phone number: use it as the
		// phone". So a free name answers 100 only when it is a phone number, and IsSuccess false
		// (no such user) otherwise; a taken name answers 101.
		b.on("UserService/GetByIsNotRepeatedLoignName", c -> {
			String name = c.q("loginName").trim();
			if (taken(b, name)) {
				return Backend.ok(101, "该用户名已被注册");
			}
			if (isPhone(name)) {
				return Backend.ok(100, "该手机号可以注册");
			}
			return Backend.fail("该用户名可以使用");
		});
		b.on("UserService/GetNewSecurityCode", c -> {
			String phone = c.q("phone").trim();
			if (!isPhone(phone)) {
				return Backend.fail("手机号码格式不正确！");
			}
			if (b.find("users", "Phone", phone) != null) {
				return Backend.fail("该手机号码已被注册！");
			}
			String code = String.valueOf(100000 + RANDOM.nextInt(900000));
			b.remove("securityCodes", r -> r.get("Phone").getAsString().equals(phone));
			JsonObject s = new JsonObject();
			s.addProperty("Phone", phone);
			s.addProperty("Code", code);
			b.table("securityCodes").add(s);
			send(b, phone, "您的注册验证码是" + code + "。");
			return Backend.ok(code, "验证码已发送，请查看手机！");
		});
		b.on("UserService/GetProvince", c -> Backend.ok(b.table("provinces")));
		b.on("UserService/GetCity", c -> {
			JsonArray a = new JsonArray();
			for (JsonObject o : b.rows("cities", r -> r.get("SID").getAsString().equals(c.q("sId")))) {
				a.add(o);
			}
			return Backend.ok(a);
		});
		b.on("UserService/GetHospitalDepartments", c -> Backend.ok(b.table("departments")));
		b.on("UserService/GetDoctorTitle", c -> Backend.ok(b.table("titles")));
		// The registration's last step (UserRegisterUploadingActivity): a POST of doctorUserInfo, with
		// the qualification photo as Base64 in SourceStream ("" when none was chosen).
		b.on("UserService/RegisterDoctorUser", c -> {
			JsonObject r = c.body.getAsJsonObject("doctorUserInfo");
			String name = text(r, "LoginName"), phone = text(r, "Phone");
			if (name.equals("") || text(r, "Password").equals("")) {
				return Backend.fail("用户名或密码没有填写！");
			}
			if (taken(b, name) || taken(b, phone)) {
				return Backend.fail("该用户名或手机号码已被注册！");
			}
			JsonObject u = new JsonObject();
			u.addProperty("UserID", b.nextId("users", "UserID"));
			u.addProperty("LoginName", name);
			u.addProperty("PasswordDecrypt", text(r, "Password"));
			u.addProperty("DoctorName", text(r, "DoctorName"));
			u.addProperty("Sex", r.get("Sex").getAsInt());
			u.addProperty("UserType", "1");
			// Under review until the qualification is checked.
			u.addProperty("IsExperienceState", "1");
			u.addProperty("LoginState", "1");
			u.addProperty("Phone", phone);
			u.addProperty("Email", "");
			u.addProperty("PhoneCertification", "1");
			u.addProperty("EmailCertification", "0");
			String pic = text(r, "SourceStream");
			u.addProperty("QualificationPic", pic.equals("") ? "" : b.saveUpload(pic, text(r, "ExtendName")));
			u.addProperty("Face", "");
			u.addProperty("Hospital", text(r, "Hospital"));
			u.addProperty("DepartmentID", r.get("DepartmentID").getAsInt());
			u.addProperty("SID", text(r, "SID"));
			u.addProperty("CID", text(r, "CID"));
			u.addProperty("ZcID", text(r, "ZcID"));
			u.addProperty("Hobby", text(r, "Hobby"));
			b.table("users").add(u);
			return Backend.ok(u.get("UserID").getAsInt(), "注册成功");
		});
		b.on("UserService/GetUsersByPhoneOrLoginNameOrEmail", c -> {
			String key = c.q("phoneOrLoginNameOrEmail").trim();
			JsonObject u = b.find("users", "LoginName", key);
			if (u == null) {
				u = b.find("users", "Phone", key);
			}
			if (u == null) {
				u = b.find("users", "Email", key);
			}
			if (u == null) {
				return Backend.fail("该用户不存在！");
			}
			JsonObject o = new JsonObject();
			o.addProperty("UserName", text(u, "DoctorName"));
			o.addProperty("Phone", text(u, "Phone"));
			o.addProperty("Email", text(u, "Email"));
			o.addProperty("LoginName", text(u, "LoginName"));
			o.addProperty("PhoneCertification", text(u, "PhoneCertification"));
			o.addProperty("EmailCertification", text(u, "EmailCertification"));
			// Passed along by the screens and never sent back: the password stays here.
			o.addProperty("PassWord", "");
			return Backend.ok(o);
		});
		// A new password replaces the old one and is sent to the bound phone (type 1) or e-mail (2).
		b.on("UserService/FindPwdByPhoneOrEmail", c -> {
			JsonObject u = b.find("users", "LoginName", c.q("loginName"));
			String field = c.qi("type") == 1 ? "Phone" : "Email";
			if (u == null || !text(u, field + "Certification").equals("1") || !text(u, field).equals(c.q("EmailOrPhone"))) {
				return Backend.fail(c.qi("type") == 1 ? "与绑定手机不匹配！" : "与绑定邮箱不匹配！");
			}
			String pwd = String.valueOf(100000 + RANDOM.nextInt(900000));
			u.addProperty("PasswordDecrypt", pwd);
			send(b, text(u, field), "您的新密码是" + pwd + "，请登录后及时修改。");
			return Backend.ok("", c.qi("type") == 1 ? "新密码已发送到您的手机，请查收！" : "新密码已发送到您的邮箱，请查收！");
		});
	}

	/** What CheckUser returns: the saved login (doc.cfg). */
	static JsonObject login(JsonObject u) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "LoginName", "UserType", "DoctorName", "IsExperienceState", "LoginState", "Phone", "QualificationPic", "PasswordDecrypt" }) {
			o.addProperty(k, u.has(k) ? u.get(k).getAsString() : "");
		}
		o.addProperty("UserID", u.get("UserID").getAsString());
		o.addProperty("Password", Backend.hash(u.get("PasswordDecrypt").getAsString()));
		return o;
	}

	/** A login name or phone that a doctor already has. */
	static boolean taken(Backend b, String name) {
		return !b.rows("users", r -> text(r, "LoginName").equalsIgnoreCase(name) || text(r, "Phone").equals(name)).isEmpty();
	}

	static boolean isPhone(String s) {
		return s.matches("1[3-9]\\d{9}");
	}

	/** A text message or mail the backend sends: kept in the outbox. */
	static void send(Backend b, String to, String content) {
		JsonObject m = new JsonObject();
		m.addProperty("To", to);
		m.addProperty("Content", content);
		b.table("outbox").add(m);
	}

	static String text(JsonObject r, String key) {
		return r.has(key) && !r.get(key).isJsonNull() ? r.get(key).getAsString() : "";
	}
}
