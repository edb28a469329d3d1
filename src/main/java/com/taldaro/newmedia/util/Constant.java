/*
 * Reads and writes the signed-in user's fields in one private preferences file, and each setter
 * commits at once. It also offers stateless helpers for stock ids, reply text, screen width and
 * dates. Logout goes through clearUserInfo, which removes the same keys the setters write and then
 * empties the account's stored stocks and topics through SqlService.
 */
package com.taldaro.newmedia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The signed-in user as kept in the shared preferences "com.taldaro.newmedia", and small helpers
 * the screens share. An empty user id means nobody is logged in.
 */
public class Constant {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
	}

	public static String getToken(Context context) throws Exception {
		// Answers the device's Android id from the secure settings, not a value kept in the
		// preferences.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getUserID(Context context) {
		return prefs(context).getString("userid", "");
	}

	public static void setUserID(Context context, String userid) {
		prefs(context).edit().putString("userid", userid).commit();
	}

	public static String getUserNick(Context context) {
		return prefs(context).getString("userNick", "");
	}

	public static void setUserNick(Context context, String nick) {
		prefs(context).edit().putString("userNick", nick).commit();
	}

	/** Keeps the id, phone and e-mail of a login reply's "data", and its nick where it has one. */
	public static void setUserInfo(Context context, JSONObject data) throws Exception {
		// optString gives "" for a missing nick, which keeps the stored nick; getString throws on
		// a missing userid before commit, so nothing is written then.
		String nick = data.optString("nick");
		prefs(context).edit().putString("userid", data.getString("userid")).putString("userNick", nick.isEmpty() ? getUserNick(context) : nick)
				.putString("userTel", data.optString("tel")).putString("userEmail", data.optString("email")).commit();
	}

	public static void setUserInfo(Context context, String tel, String email, String nick) {
		prefs(context).edit().putString("userTel", tel).putString("userEmail", email).putString("userNick", nick).commit();
	}

	public static int getLoginType(Context context) {
		// -1 means no login type was ever saved.
		return prefs(context).getInt("login_type", -1);
	}

	public static void setLoginType(Context context, int type) {
		prefs(context).edit().putInt("login_type", type).commit();
	}

	public static int getUserFace(Context context) {
		return prefs(context).getInt("userFace", 0);
	}

	public static String getFaceUrl(Context context) {
		return prefs(context).getString("faceUrl", "");
	}

	public static void setFaceUrl(Context context, String url) {
		prefs(context).edit().putString("faceUrl", url).commit();
	}

	/** Logout: forgets the user and the watch list and topics kept for the account. */
	public static void clearUserInfo(Context context) {
		prefs(context).edit().remove("userid").remove("userNick").remove("userTel").remove("userEmail")
				.remove("login_type").remove("faceUrl").remove("userFace").commit();
		SqlService service = new SqlService(context);
		service.clearUserStocks();
		service.clearUserTopic();
	}

	/** The local stock id of a code: Shanghai codes (6 and 9) get "sh", the others "sz". */
	public static String getFullId(String stockCode) {
		if (stockCode == null)
			return "";
		// For example "600000" gives "sh600000" and "000001" gives "sz000001"; an empty code
		// matches neither prefix and gives "sz".
		return (stockCode.startsWith("6") || stockCode.startsWith("9") ? "sh" : "sz") + stockCode;
	}

	/** The JSON object inside a reply, without what may stand around it. */
	public static String jsonString(String raw) {
		// The reply must hold a '{' and a later '}': with no '{' the begin index is -1, and with
		// no '}' the end index is 0, and substring throws in both cases.
		return raw.substring(raw.indexOf('{'), raw.lastIndexOf('}') + 1);
	}

	public static int getWindowsWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** True when the date ("yyyy-MM-dd ...") lies within the last month. */
	public static boolean isInAMonth(String date) {
		try {
			// parse reads only the leading date and ignores what follows, so the time part does
			// not matter; the date counts as midnight in the default time zone.
			Date added = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
			Calendar monthAgo = Calendar.getInstance();
			monthAgo.add(Calendar.MONTH, -1);
			// after is strict, and a parse error or any other failure answers false, so an
			// unparsable date never counts as recent.
			return added.after(monthAgo.getTime());
		} catch (Exception e) {
			return false;
		}
	}
}
