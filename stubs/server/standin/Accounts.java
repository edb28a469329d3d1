// Stand-in server part: users (mod=user), the sign-up and find-password pages and the app's version
// (SOAP getApp_android_version). The users of users.json seed a store kept while the server runs; a
// login's reply carries the user's watch list (Watch.lists) and followed topics (Topics.follows).
package standin;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Accounts {

	/** The users by id: userid, username, password, nick, tel, email (third-party ones: face). */
	public static final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
	/** The app's versions (code, version, url) as loaded from versions.json; tests may change them. */
	public static final List<JSONObject> versions = new CopyOnWriteArrayList<JSONObject>();
	/** How many version checks were answered. */
	public static volatile int versionChecks;

	/** The sign-up form's fields and their labels. */
	private static final String[] SIGN_UP = { "username", "用户名", "password", "密码（不少于6位）", "tel", "手机号", "email", "邮箱" };

	Accounts(StandInServer server) throws Exception {
		JSONArray seed = new JSONArray(StandInServer.data("users.json"));
		for (int i = 0; i < seed.length(); i++)
			users.put(seed.getJSONObject(i).getString("userid"), seed.getJSONObject(i));
		JSONArray known = new JSONArray(StandInServer.data("versions.json"));
		for (int i = 0; i < known.length(); i++)
			versions.add(known.getJSONObject(i));

		server.app("user", "login", request -> {
			// LoginActivity encodes the name once more than the form does
			JSONObject user = byName(URLDecoder.decode(request.param("username"), "UTF-8"));
			if (user == null || !user.getString("password").equals(request.param("password")))
				return refused("用户名或密码错误");
			return loggedIn(user);
		});
		server.app("user", "login_other", request -> {
			String id = request.param("userid");
			if (id.isEmpty())
				return refused("缺少第三方用户标识");
			users.putIfAbsent(id, new JSONObject().put("userid", id).put("tel", "").put("email", "")
					.put("nick", URLDecoder.decode(request.param("thirdPartyName"), "UTF-8"))
					.put("face", request.param("thirdPartyPicture")));
			return loggedIn(users.get(id));
		});
		server.app("user", "logout", request -> users.containsKey(request.param("userid")) ? done() : refused("用户不存在"));
		server.app("user", "profile", request -> {
			JSONObject user = users.get(request.param("userid"));
			if (user == null)
				return refused("用户不存在");
			user.put("nick", request.param("nick")).put("tel", request.param("tel")).put("email", request.param("email"));
			return done();
		});
		server.app("user", "password", request -> {
			JSONObject user = users.get(request.param("userid"));
			if (user == null || !user.optString("password").equals(request.param("oldpassword")))
				return refused("原密码错误");
			user.put("password", request.param("password"));
			return done();
		});

		server.page("/app/xwzx/zc\\.html", request -> {
			boolean posted = request.params.containsKey("username");
			String name = request.param("username").trim();
			if (name.isEmpty() || request.param("password").length() < 6)
				return form("注册", posted ? "请填写用户名和不少于6位的密码" : "", SIGN_UP);
			synchronized (users) {
				if (byName(name) != null)
					return form("注册", "该用户名已被注册", SIGN_UP);
				long id = 1000;
				for (String taken : users.keySet())
					id = taken.matches("\\d{1,9}") ? Math.max(id, Long.parseLong(taken)) : id;
				String userid = String.valueOf(id + 1);
				users.put(userid, new JSONObject().put("userid", userid).put("username", name).put("nick", name)
						.put("password", request.param("password")).put("tel", request.param("tel")).put("email", request.param("email")));
				StandInServer.Reply moved = new StandInServer.Reply(302, "text/html", new byte[0]);
				moved.location = "http://mobile.news-app.example/index.jsp?userid=" + userid;
				return moved;
			}
		});
		server.page("/index\\.jsp", request -> "<html><body><p>注册成功</p></body></html>");
		server.page("/app/xwzx/findpwd\\.html", request -> {
			String note = "";
			if (request.params.containsKey("username")) {
				JSONObject user = byName(request.param("username").trim());
				note = user != null && user.optString("email").equals(request.param("email").trim())
						? "重置密码的邮件已发往 " + user.getString("email") : "用户名与注册邮箱不符";
			}
			return form("找回密码", note, "username", "用户名", "email", "注册邮箱");
		});

		server.soap("getApp_android_version", request -> {
			versionChecks++;
			JSONObject newest = null;
			for (JSONObject version : versions)
				newest = newest == null || version.getInt("code") > newest.getInt("code") ? version : newest;
			return newest == null || newest.getInt("code") <= Cms.number(request.arg(1).trim()) ? "no value" : newest;
		});
	}

	/** The account user of that name, or null. */
	static JSONObject byName(String name) {
		for (JSONObject user : users.values()) {
			if (!name.isEmpty() && name.equals(user.optString("username")))
				return user;
		}
		return null;
	}

	/** A login's reply: the user without the password, with its stocks and topics. */
	static JSONObject loggedIn(JSONObject user) throws Exception {
		JSONObject data = new JSONObject(user.toString());
		data.remove("password");
		List<String> codes = Watch.lists.get(data.getString("userid"));
		List<String> topics = Topics.follows.get(data.getString("userid"));
		data.put("secuCodes", codes == null ? "" : String.join(",", codes));
		data.put("subjectIds", topics == null ? "" : String.join(",", topics));
		return new JSONObject().put("ret", "0").put("data", data);
	}

	static JSONObject done() throws Exception {
		return new JSONObject().put("ret", "0").put("data", "1");
	}

	static JSONObject refused(String msg) throws Exception {
		return new JSONObject().put("ret", "1").put("data", "0").put("msg", msg);
	}

	/** A page with a form posting the named fields (name, label pairs) back to it. */
	static String form(String title, String note, String... fields) {
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3><p>" + StandInServer.escape(note) + "</p><form method=\"post\" action=\"\">");
		for (int i = 0; i < fields.length; i += 2) {
			page.append("<p>").append(fields[i + 1]).append("<input name=\"").append(fields[i]).append("\" type=\"")
					.append(fields[i].equals("password") ? "password" : "text").append("\"></p>");
		}
		return page.append("<input type=\"submit\" value=\"提交\"></form></body></html>").toString();
	}
}
