// Stand-in server part: the topic catalogue and the followed topics (mod=subject).
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Topics {

	/** Each user's followed topic ids, kept while the server runs. */
	public static final Map<String, List<String>> follows = new ConcurrentHashMap<String, List<String>>();

	Topics(StandInServer server) throws Exception {
	}
}
