// Stand-in server part: new-stock hints (mod=stock&code=iponews).
package standin;

public class Messages {

	Messages(StandInServer server) throws Exception {
	}
}
