// Stand-in server part: device registration and push settings (/app/xwzx/?mod=device), and the
// stock list script that MyApp loads into its local table.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Device {

	/** Whether registration is taken now; while false the server answers data "0" (try again). */
	public static volatile boolean registrationOpen = true;
	/** How many registrations were asked for, and how many were confirmed. */
	public static volatile int requests, registered;
	/** Push on (1) or off (0) by push type, as the app last sent it. */
	public static final Map<String, String> pushFlags = new ConcurrentHashMap<String, String>();

	Device(StandInServer server) {
		server.app("device", "reg", request -> {
			requests++;
			if (!"1".equals(request.param("apptype")) || !registrationOpen)
				return new JSONObject().put("ret", "0").put("data", "0");
			registered++;
			return new JSONObject().put("ret", "0").put("data", "1");
		});
		server.app("device", "push", request -> {
			if (request.param("type").isEmpty() || !request.param("flag").matches("[01]"))
				return new JSONObject().put("ret", "1").put("msg", "type and flag (0 or 1) are needed");
			pushFlags.put(request.param("type"), request.param("flag"));
			return new JSONObject().put("ret", "0").put("data", "1");
		});
		server.page("/common/aigushequ/astock\\.js", request -> StandInServer.data("astock.js"));
	}
}
