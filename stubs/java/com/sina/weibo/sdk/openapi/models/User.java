// Stand-in for the Weibo SDK's User (not served by any registry): the two fields the app reads from a
// user's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String screen_name;
	public String avatar_large;

	/** null when the text is not a JSON object. */
	public static User parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			User user = new User();
			// Only two fields are read here; the SDK's User fills many more.
			user.screen_name = o.optString("screen_name");
			user.avatar_large = o.optString("avatar_large");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
