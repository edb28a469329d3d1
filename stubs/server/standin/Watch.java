// Stand-in server part: the user's watch list (mod=stock&code=add|del) and stock alerts (mod=device&code=stockpush).
package standin;

public class Watch {

	Watch(StandInServer server) throws Exception {
	}
}
