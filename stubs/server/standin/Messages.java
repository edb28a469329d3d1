// Stand-in server part: new-stock hints (mod=stock&code=iponews) from ipo.json, whose days are
// counted from today: subscriptions (shengou), winning numbers (zhongqian) and listings (shangshi)
// from today on, each grouped by date, earliest first.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Messages {

	/** The new stocks; tests may add to them. */
	public static final List<JSONObject> ipos = new ArrayList<JSONObject>();

	Messages(StandInServer server) throws Exception {
		JSONArray data = new JSONArray(StandInServer.data("ipo.json"));
		for (int i = 0; i < data.length(); i++)
			ipos.add(data.getJSONObject(i));
		server.app("stock", "iponews", request -> {
			JSONObject hints = new JSONObject();
			for (String kind : new String[] { "shengou", "zhongqian", "shangshi" }) {
				Map<String, JSONArray> days = new TreeMap<String, JSONArray>();
				for (JSONObject ipo : ipos) {
					if (ipo.getInt(kind) >= 0)
						days.computeIfAbsent(day(ipo.getInt(kind)), d -> new JSONArray()).put(ipo.getString("name"));
				}
				JSONArray list = new JSONArray();
				for (Map.Entry<String, JSONArray> day : days.entrySet())
					list.put(new JSONObject().put(day.getKey(), day.getValue()));
				if (list.length() > 0)
					hints.put(kind, list);
			}
			return new JSONObject().put("ret", "0").put("data", hints);
		});
	}

	/** The date the given number of days from today, yyyy-MM-dd. */
	static String day(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
	}
}
