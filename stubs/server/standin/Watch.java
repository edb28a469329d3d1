// Stand-in server part: the user's watch list (mod=stock&code=add|del) and stock alerts (mod=device&code=stockpush).
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Watch {

	/** Each user's watch list (stock codes in order), kept while the server runs. */
	public static final Map<String, List<String>> lists = new ConcurrentHashMap<String, List<String>>();

	Watch(StandInServer server) throws Exception {
	}
}
