// Stand-in server part: news and announcements of stocks. SOAP stockNews lists, newest first and
// paged, the CMS items whose "stocks" name a requested code (in0 "0"), the announcements of
// announcements.json (in0 "1"), or both (in0 "3"), as the positional rows the app reads. The
// announcement PDFs (xinpi.*/finalpage/<yyyy-MM>/<dd>/<id>.PDF) are made from their titles.
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockNews {

	/** The announcements; tests may add to them. */
	public static final List<JSONObject> announcements = new ArrayList<JSONObject>();

	StockNews(StandInServer server) throws Exception {
		announcements.addAll(StandInServer.dated("announcements.json"));
		server.soap("stockNews", request -> list(request.arg(0), request.arg(1), (int) Cms.number(request.arg(3)),
				(int) Cms.number(request.arg(4))));
		server.page("/finalpage/\\d{4}-\\d{2}/\\d{2}/\\w+\\.PDF", request -> {
			String id = request.path.replaceAll(".*/(\\w+)\\.PDF", "$1");
			for (JSONObject item : announcements) {
				if (item.getString("id").equals(id))
					return new StandInServer.Reply(200, "application/pdf", pdf(item.getString("code") + " " + id));
			}
			return new StandInServer.Reply(404, "text/plain", new byte[0]);
		});
	}

	public static JSONArray list(String kind, String codes, int size, int page) throws Exception {
		List<String> wanted = Arrays.asList(codes.split(","));
		List<JSONArray> rows = new ArrayList<JSONArray>();
		if (!kind.equals("1")) {
			synchronized (Cms.items) {
				for (JSONObject item : Cms.items) {
					for (String code : item.optString("stocks").split(",")) {
						if (wanted.contains(code))
							rows.add(row(item.getString("contentid"), item.getString("title"), code, item.getLong("published"),
									"http://news.example/article/" + item.getString("contentid"), 0, item.getString("description")));
					}
				}
			}
		}
		if (!kind.equals("0")) {
			for (JSONObject item : announcements) {
				if (wanted.contains(item.getString("code")))
					rows.add(row(item.getString("id"), item.getString("title"), item.getString("code"), item.getLong("published"), "", 1, ""));
			}
		}
		rows.sort((a, b) -> Long.compare(b.optLong(4), a.optLong(4)));
		JSONArray answer = new JSONArray();
		for (int i = (Math.max(page, 1) - 1) * size; i < rows.size() && i < Math.max(page, 1) * size; i++)
			answer.put(rows.get(i));
		return answer;
	}

	/** [0] id, [1] title, [2] time, [3] code, [4] seconds, [6] month, [7] day, [11] from, [12] url, [13] name, [14] type, [18] abstract. */
	private static JSONArray row(String id, String title, String code, long published, String url, int type, String summary) {
		Date time = new Date(published * 1000);
		Market.Security stock = Market.stocks.get(code);
		return new JSONArray(Arrays.asList(id, title, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time), code, published, "",
				new SimpleDateFormat("yyyy-MM").format(time), new SimpleDateFormat("dd").format(time), "", "", "",
				type == 1 ? "公告" : "新闻", url, stock == null ? "" : stock.name, type, "", "1", "", summary, "CMSTOP"));
	}

	/** A one-page PDF that shows the text. */
	static byte[] pdf(String text) {
		String stream = "BT /F1 18 Tf 40 760 Td (" + text + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
