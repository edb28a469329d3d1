// Stand-in server part: intraday and K-line charts (SOAP getQuotation), market breadth (mod=stock&code=zdb) and company figures (mod=stock&code=jianjie|caiwu|lastcaiwu).
package standin;

public class Charts {

	Charts(StandInServer server) throws Exception {
	}
}
