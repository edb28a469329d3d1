// Stand-in server part: the web pages the app loads, made from the Cms items. The article pages by
// model (news.example/article|picture|link|video|special/<id>), the video player page
// (wap.newsportal.example/video/<id>), the stock-news XML page (www.news.example/common/finalpage/
// cms/<month>/<day>/<id>.xml), and today's e-paper: the index (wap.newspaper.example/dzb/index.jsp)
// lists the pages (the items' "paper") with their PDF and the articles, each at
// /dzb/<yyyy-MM-dd>/<id>.html. SOAP getMoreDataBK answers the industries of the market, their
// stocks' average change rate, risers (HY_SQL_ZDF) or fallers (HY_SQL_ZDF2).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pages {

	static final StandInServer.Reply NOT_FOUND = new StandInServer.Reply(404, "text/plain", new byte[0]);

	Pages(StandInServer server) throws Exception {
		server.page("/(article|picture|link|video|special)/\\d+", request -> {
			JSONObject item = Cms.item(request.path.replaceAll(".*/", ""));
			if (item == null)
				return NOT_FOUND;
			if (request.host.startsWith("wap."))
				return page(item.getString("title"), "<video src=\"http://img.news.example/video/" + item.getString("contentid")
						+ ".mp4\" poster=\"" + item.optString("thumb") + "\" controls></video>");
			return page(item.getString("title"), item.optString("content"));
		});
		server.page("/common/finalpage/cms/+[\\w-]+/\\d+/\\d+\\.xml", request -> {
			JSONObject item = Cms.item(request.path.replaceAll(".*/(\\d+)\\.xml", "$1"));
			if (item == null)
				return NOT_FOUND;
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><article><textid>" + item.getString("contentid") + "</textid><title>"
					+ StandInServer.escape(item.getString("title")) + "</title><date>" + time(item, "yyyy-MM-dd HH:mm") + "</date><content>"
					+ StandInServer.escape(item.optString("content")) + "</content><source>" + item.optString("source", "财经日刊")
					+ "</source><pagecount>1</pagecount></article>";
			return new StandInServer.Reply(200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
		});
		server.page("/dzb/index.jsp", request -> {
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, List<JSONObject>> page : paper().entrySet()) {
				body.append("<h3>").append(page.getKey()).append("版 <a href=\"http://wap.newspaper.example/dzb/pdf/")
						.append(today.substring(0, 7)).append('/').append(today.substring(8)).append('/').append(page.getKey())
						.append(".pdf\">PDF</a></h3><ul>");
				for (JSONObject item : page.getValue())
					body.append("<li><a href=\"http://wap.newspaper.example/dzb/").append(today).append('/')
							.append(item.getString("contentid")).append(".html\">").append(item.getString("title")).append("</a></li>");
				body.append("</ul>");
			}
			return page("财经日刊电子报 " + today, body.toString());
		});
		server.page("/dzb/\\d{4}-\\d{2}-\\d{2}/\\d+\\.html", request -> {
			JSONObject item = Cms.item(request.path.replaceAll(".*/(\\d+)\\.html", "$1"));
			if (item == null || !item.has("paper"))
				return NOT_FOUND;
			return page(item.getString("title"), "<div class=\"app_con_tit_icon\">" + item.getString("title")
					+ "</div><div class=\"app_zhaiyao\">" + item.getString("description") + "</div>" + item.optString("content"));
		});
		server.page("/dzb/pdf/\\d{4}-\\d{2}/\\d{2}/[A-Z]\\d{3}\\.pdf", request -> new StandInServer.Reply(200, "application/pdf",
				StockNews.pdf(request.path.replaceAll(".*/", ""))));
		server.soap("getMoreDataBK", request -> industries(request.arg(0).equals("HY_SQL_ZDF"), (int) Cms.number(request.arg(1))));
	}

	/** The e-paper's pages, each with its articles. */
	static Map<String, List<JSONObject>> paper() {
		Map<String, List<JSONObject>> pages = new TreeMap<String, List<JSONObject>>();
		synchronized (Cms.items) {
			for (JSONObject item : Cms.items) {
				if (item.has("paper"))
					pages.computeIfAbsent(item.optString("paper"), p -> new ArrayList<JSONObject>()).add(item);
			}
		}
		return pages;
	}

	/** [[[industry, average change rate], ...]]: the risers highest first, or the fallers lowest first, count at most. */
	static JSONArray industries(boolean rising, int count) throws Exception {
		Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (Market.Security s : Market.stocks.values()) {
			if (!s.industry.isEmpty() && !s.halted) {
				double[] sum = sums.computeIfAbsent(s.industry, i -> new double[2]);
				sum[0] += Market.value(s, "changeRate");
				sum[1]++;
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			double rate = e.getValue()[0] / e.getValue()[1];
			if (rising ? rate > 0 : rate < 0)
				rows.add(new Object[] { e.getKey(), rate });
		}
		rows.sort((a, b) -> (rising ? -1 : 1) * Double.compare((Double) a[1], (Double) b[1]));
		JSONArray answer = new JSONArray();
		for (int i = 0; i < rows.size() && i < count; i++)
			answer.put(new JSONArray().put(rows.get(i)[0]).put(String.format("%.2f", rows.get(i)[1])));
		return new JSONArray().put(answer);
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/><title>"
				+ title + "</title></head><body>" + body + "</body></html>";
	}

	static String time(JSONObject item, String format) throws Exception {
		return new SimpleDateFormat(format).format(new Date(item.getLong("published") * 1000));
	}
}
