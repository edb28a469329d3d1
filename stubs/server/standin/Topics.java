// Stand-in server part: the topic catalogue and the followed topics (mod=subject). The catalogue
// is stubs/data/topics.json: a topic's "daysAgo" makes its addTime ("yyyy-MM-dd HH:mm:ss")
// relative to today, and its followNum is its "followers" plus the users following it here.
// code=add|del take userid ("" for a user not logged in) and subjectids ("id,id"); the topic
// news is the CMS list (Cms) filtered by proid.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topics {

	/** Each user's followed topic ids, kept while the server runs. */
	public static final Map<String, List<String>> follows = new ConcurrentHashMap<String, List<String>>();
	/** The catalogue by id, as loaded from topics.json. */
	public static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();

	Topics(StandInServer server) throws Exception {
		JSONArray data = new JSONArray(StandInServer.data("topics.json"));
		for (int i = 0; i < data.length(); i++)
			catalogue.put(data.getJSONObject(i).getString("subjectId"), data.getJSONObject(i));
		server.app("subject", "all", request -> all((int) Cms.number(request.param("num"))));
		server.app("subject", "add", request -> change(request, true));
		server.app("subject", "del", request -> change(request, false));
	}

	/** The catalogue, the first num topics when num is above 0. */
	static JSONObject all(int num) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray answer = new JSONArray();
		for (JSONObject topic : catalogue.values()) {
			if (num > 0 && answer.length() == num)
				break;
			int following = 0;
			for (List<String> ids : follows.values())
				following += ids.contains(topic.getString("subjectId")) ? 1 : 0;
			answer.put(new JSONObject().put("subjectId", topic.getString("subjectId"))
					.put("subjectName", topic.getString("subjectName")).put("summary", topic.getString("summary"))
					.put("secuCodes", topic.getString("secuCodes"))
					.put("addTime", format.format(System.currentTimeMillis() - topic.getLong("daysAgo") * 86400000L))
					.put("followNum", String.valueOf(topic.getInt("followers") + following)));
		}
		return new JSONObject().put("ret", "0").put("data", answer);
	}

	/** Adds or removes the user's topics; unknown ids are refused. */
	static JSONObject change(StandInServer.Request request, boolean add) throws Exception {
		List<String> ids = Arrays.asList(request.param("subjectids").split(","));
		if (!"1".equals(request.param("apptype")) || !catalogue.keySet().containsAll(ids))
			return new JSONObject().put("ret", "1").put("data", "0").put("msg", "apptype 1 and known subjectids are needed");
		List<String> followed = follows.computeIfAbsent(request.param("userid"), user -> new ArrayList<String>());
		synchronized (followed) {
			for (String id : ids) {
				followed.remove(id);
				if (add)
					followed.add(id);
			}
		}
		return new JSONObject().put("ret", "0").put("data", "1");
	}
}
