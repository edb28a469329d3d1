// Stand-in server part: the CMS (/mobile/?app=mobile&controller=..&action=..). Lists are drawn
// from the items of stubs/data/news*.json, filtered by the request's catid, keyword, modelid,
// weight (at least), proid (topic ids, any of) and time (at or before), newest first, and paged by
// page and size. An item's "ago" (minutes) makes its time relative to now. The search's catid 11
// is the news section: the channels 5, 6, 7, 8 and 24 together. An article's content
// (action=content of any model's controller) answers the item with its content and share URL.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cms {

	/** The news items, as loaded from news.json; tests may add to or clear them. */
	public static final List<JSONObject> items = new ArrayList<JSONObject>();

	Cms(StandInServer server) throws Exception {
		for (String file : StandInServer.DATA.list()) {
			if (file.matches("news.*\\.json"))
				items.addAll(StandInServer.dated(file));
		}
		server.cms("content", "index", request -> list(request));
		for (String model : "article,picture,link,video,activity,vote,survey,special".split(","))
			server.cms(model, "content", request -> content(request.param("contentid")));
		server.page(".*\\.(png|jpg)", request -> StandInServer.bytes("thumb.png"));
	}

	static JSONObject list(StandInServer.Request request) throws Exception {
		String catids = ("," + request.param("catid") + ",").replace(",11,", ",5,6,7,8,24,");
		String keyword = request.param("keyword");
		int modelid = (int) number(request.param("modelid"));
		double weight = number(request.param("weight"));
		String topics = "," + request.param("proid") + ",";
		double time = number(request.param("time"));
		int size = request.param("size").isEmpty() ? 15 : (int) number(request.param("size"));
		int page = Math.max(1, (int) number(request.param("page")));
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (items) {
			for (JSONObject item : items) {
				if ((catids.equals(",,") || catids.equals(",0,") || catids.contains("," + item.getString("catid") + ","))
						&& (keyword.isEmpty() || item.getString("title").contains(keyword) || item.getString("description").contains(keyword))
						&& (modelid == 0 || item.optInt("modelid", 1) == modelid)
						&& item.optDouble("weight", 0) >= weight && (topics.replace(",", "").isEmpty() || topics.equals(",0,") || anyOf(item.optString("topics"), topics))
						&& (time <= 0 || item.getLong("published") <= time))
					found.add(item);
			}
		}
		found.sort((a, b) -> Long.compare(b.optLong("published"), a.optLong("published")));
		JSONArray answer = new JSONArray();
		for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
			JSONObject item = new JSONObject(found.get(i).toString());
			item.remove("content");
			answer.put(item);
		}
		return new JSONObject().put("state", true).put("data", answer);
	}

	/** The item with its content and share URL, state false for an unknown id. */
	static JSONObject content(String id) throws Exception {
		JSONObject item = item(id);
		if (item == null)
			return new JSONObject().put("state", false).put("error", "no content " + id);
		String[] models = { "article", "article", "picture", "link", "video" };
		int model = item.optInt("modelid", 1);
		JSONObject data = new JSONObject(item.toString()).put("sorttime", item.getLong("published"))
				.put("thumb", item.optString("thumb")).put("content", item.optString("content"))
				.put("shareurl", "http://news.example/" + (model == 10 ? "special" : model < 5 ? models[model] : "article") + "/" + id);
		return new JSONObject().put("state", true).put("data", data);
	}

	/** The item of that contentid, or null. */
	public static JSONObject item(String id) {
		synchronized (items) {
			for (JSONObject item : items) {
				if (item.optString("contentid").equals(id))
					return item;
			}
		}
		return null;
	}

	/** Whether one of the comma-separated ids is in the ",a,b," list. */
	static boolean anyOf(String ids, String list) {
		for (String id : ids.split(",")) {
			if (!id.isEmpty() && list.contains("," + id + ","))
				return true;
		}
		return false;
	}

	/** A request's number, 0 when absent. */
	static double number(String value) {
		return value.isEmpty() ? 0 : Double.parseDouble(value);
	}
}
