// Stand-in server part: the web pages the app loads (article pages by model, the video page, the e-paper).
package standin;

public class Pages {

	Pages(StandInServer server) throws Exception {
	}
}
