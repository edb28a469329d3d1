// Stand-in server part: the topic catalogue and the followed topics (mod=subject).
package standin;

public class Topics {

	Topics(StandInServer server) throws Exception {
	}
}
