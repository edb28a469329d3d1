// Stand-in server part: the user's watch list (mod=stock&code=add|del) and stock alerts (mod=device&code=stockpush).
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Watch {

	/** Each user's watch list (stock codes in order), kept while the server runs; "" is the anonymous user. */
	public static final Map<String, List<String>> lists = new ConcurrentHashMap<String, List<String>>();
	/** Alert settings by "userid code": the form values the app last sent for that stock. */
	public static final Map<String, Map<String, String>> alerts = new ConcurrentHashMap<String, Map<String, String>>();

	private static final String[] ALERT_FIELDS = { "priceflag", "risepush", "fallpush", "ratepush", "newsflag", "ancmflag" };

	Watch(StandInServer server) throws Exception {
		server.app("stock", "add", request -> change(request, true));
		server.app("stock", "del", request -> change(request, false));
		server.app("device", "stockpush", request -> {
			Map<String, String> alert = new LinkedHashMap<String, String>();
			for (String field : ALERT_FIELDS)
				alert.put(field, request.param(field));
			if (!Market.stocks.containsKey(request.param("secucode"))
					|| !(alert.get("priceflag") + alert.get("newsflag") + alert.get("ancmflag")).matches("[01]{3}"))
				return failure("secucode and the flags priceflag, newsflag, ancmflag (0 or 1) are needed");
			String prices = alert.get("risepush") + "," + alert.get("fallpush") + "," + alert.get("ratepush");
			if (!prices.matches("((\\d+(\\.\\d+)?)?,){2}(\\d+(\\.\\d+)?)?") || alert.get("priceflag").equals("1") == prices.equals(",,"))
				return failure("risepush, fallpush and ratepush are numbers or empty; priceflag 1 needs one of them, 0 none");
			alerts.put(request.param("userid") + " " + request.param("secucode"), alert);
			return new JSONObject().put("ret", "0").put("data", 1);
		});
	}

	/** Adds the codes not yet on the user's list, or removes them; ret "1" for a code the market lacks. */
	static JSONObject change(StandInServer.Request request, boolean add) throws Exception {
		String[] codes = request.param("secucodes").split(",");
		if (!request.param("apptype").equals("1") || request.param("secucodes").isEmpty())
			return failure("apptype 1 and secucodes are needed");
		for (String code : codes) {
			if (!Market.stocks.containsKey(code))
				return failure("no stock " + code);
		}
		List<String> list = lists.computeIfAbsent(request.param("userid"), user -> new CopyOnWriteArrayList<String>());
		synchronized (list) {
			for (String code : codes) {
				if (!add)
					list.remove(code);
				else if (!list.contains(code))
					list.add(code);
			}
		}
		return new JSONObject().put("ret", "0").put("data", "1");
	}

	private static JSONObject failure(String message) throws Exception {
		return new JSONObject().put("ret", "1").put("data", "0").put("msg", message);
	}
}
