// Stand-in server part: the market. The stocks of astock.js (stocks.csv adds industry, shares, eps
// and a halt flag) and the three indices close as bars.csv says; today's minutes are a walk the
// server draws from the stock and the date, up to the current minute of the session (the whole
// session outside it). SOAP quanqiushichangextend (quotes by field list) and zhishuData (the
// three indices) are answered from that.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Market {

	public static final String[][] INDICES = { { "000001", "上证指数" }, { "399001", "深证成指" }, { "399006", "创业板指" } };

	/** One stock or index: what the data files say of it. */
	public static class Security {
		public String code, name, industry = "";
		public boolean index, halted;
		public double totalShares, floatShares, eps;
		/** Daily closes, oldest first; the last is yesterday's. */
		public double[] closes;
	}

	public static final Map<String, Security> stocks = new LinkedHashMap<String, Security>();
	public static final Map<String, Security> indices = new LinkedHashMap<String, Security>();

	Market(StandInServer server) throws Exception {
		JSONArray list = new JSONArray(StandInServer.data("astock.js").replaceFirst("^\\s*aigustocks\\s*=", ""));
		for (int i = 0; i < list.length(); i++) {
			Security s = new Security();
			s.code = list.getJSONObject(i).getString("F2");
			s.name = list.getJSONObject(i).getString("F3");
			stocks.put(s.code, s);
		}
		for (String[] index : INDICES) {
			Security s = new Security();
			s.code = index[0];
			s.name = index[1];
			s.index = true;
			indices.put(s.code, s);
		}
		for (String line : StandInServer.data("stocks.csv").split("\n")) {
			String[] f = line.split(",");
			Security s = stocks.get(f[0]);
			if (line.startsWith("#") || s == null)
				continue;
			s.industry = f[1];
			s.totalShares = Double.parseDouble(f[2]) * 10000;
			s.floatShares = Double.parseDouble(f[3]) * 10000;
			s.eps = Double.parseDouble(f[4]);
			s.halted = f[5].equals("1");
		}
		for (String line : StandInServer.data("bars.csv").split("\n")) {
			String[] f = line.split(",");
			Security s = line.startsWith("i") ? indices.get(f[0].substring(1)) : stocks.get(f[0]);
			if (line.startsWith("#") || s == null)
				continue;
			String[] closes = f[1].trim().split(" ");
			s.closes = new double[closes.length];
			for (int i = 0; i < closes.length; i++)
				s.closes[i] = Double.parseDouble(closes[i]);
		}
		server.soap("quanqiushichangextend", request -> quotes(request));
		server.soap("zhishuData", request -> {
			JSONArray rows = new JSONArray();
			for (String code : request.arg(0).split(",")) {
				Security s = indices.get(code);
				if (s != null)
					rows.put(row(s, "secuCode,secuAbbr,prevClosePrice,openPrice,nowPrice,highPrice,lowPrice,change,changeRate"));
			}
			return rows;
		});
	}

	/** in1 market, in2 type, in3 codes or -1 (all of the market), in4 fields, in6 sort field, in7 "1" down "0" up, in8 count. */
	static JSONObject quotes(StandInServer.Request request) throws Exception {
		List<Security> found = new ArrayList<Security>();
		String market = request.arg(1);
		if (request.arg(3).equals("-1")) {
			for (Security s : stocks.values()) {
				if (market.equals("002") ? s.code.startsWith("6") : market.equals("00103") ? s.code.startsWith("3")
						: market.equals("001") ? !s.code.matches("[69].*") : true)
					found.add(s);
			}
		} else {
			for (String code : request.arg(3).split(",")) {
				Security s = market.equals("009") ? stocks.get(code) : indices.get(code);
				if (s != null)
					found.add(s);
			}
		}
		String sort = request.arg(6);
		if (!sort.isEmpty() && !sort.equals("-1") && (request.arg(7).equals("0") || request.arg(7).equals("1"))) {
			int order = request.arg(7).equals("1") ? -1 : 1;
			found.sort((a, b) -> order * Double.compare(value(a, sort), value(b, sort)));
		}
		int count = request.arg(8).matches("\\d+") ? Integer.parseInt(request.arg(8)) : found.size();
		JSONArray rows = new JSONArray();
		for (int i = 0; i < found.size() && i < count; i++)
			rows.put(row(found.get(i), request.arg(4)));
		return new JSONObject().put("result", rows);
	}

	/** The values of the fields named, in that order. */
	public static JSONArray row(Security s, String fields) throws Exception {
		JSONArray row = new JSONArray();
		for (String field : fields.split(",")) {
			if (field.equals("secuCode"))
				row.put(s.code);
			else if (field.equals("secuAbbr"))
				row.put(s.name);
			else if (field.equals("tradingDay"))
				row.put(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastMinute()));
			else
				row.put(round(value(s, field)));
		}
		return row;
	}

	/** A numeric field of today's quote. */
	public static double value(Security s, String field) {
		double[][] day = minutes(s);
		double prev = prevClose(s), now = s.halted ? prev : day[day.length - 1][0];
		double high = 0, low = 0, volume = 0, amount = 0;
		for (double[] minute : day) {
			high = Math.max(high, minute[0]);
			low = low == 0 ? minute[0] : Math.min(low, minute[0]);
			volume += minute[1];
			amount += minute[0] * minute[1];
		}
		double value = s.index ? totalValue(s) : s.totalShares * now;
		switch (field) {
		case "nowPrice": return now;
		case "prevClosePrice": return prev;
		case "change": return now - prev;
		case "changeRate": return (now - prev) / prev * 100;
		case "openPrice": return s.halted ? 0 : day[0][0];
		case "highPrice": return high;
		case "lowPrice": return low;
		case "amplitude": return (high - low) / prev * 100;
		case "turnoverVolume": return volume;
		case "turnoverValue": return amount;
		case "turnover": return s.index ? 0 : volume / s.floatShares * 100;
		case "PERatio": return s.eps == 0 ? 0 : now / s.eps;
		case "totalMarketValue": return value;
		case "circulateMarketValue": return s.index ? value : s.floatShares * now;
		default: return 0;
		}
	}

	public static double prevClose(Security s) {
		return s.closes[s.closes.length - 1];
	}

	private static double totalValue(Security index) {
		double sum = 0;
		for (Security s : stocks.values()) {
			if (index.code.equals("000001") ? s.code.startsWith("6") : index.code.equals("399006") ? s.code.startsWith("3") : !s.code.matches("[69].*"))
				sum += s.totalShares * value(s, "nowPrice");
		}
		return sum;
	}

	/** The minute of the session the quotes stand at: now within it, else its end. */
	public static Date lastMinute() {
		Calendar c = Calendar.getInstance();
		int minutes = sessionMinutes(c);
		c.set(Calendar.HOUR_OF_DAY, minutes <= 120 ? 9 : 13);
		c.set(Calendar.MINUTE, minutes <= 120 ? 30 + minutes : minutes - 120);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}

	/** Minutes of the session gone by (0 at 09:30, 120 at 11:30, 240 at 15:00); 240 outside it. */
	static int sessionMinutes(Calendar now) {
		int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (m < 9 * 60 + 30 || m >= 15 * 60)
			return 240;
		return m < 11 * 60 + 30 ? m - (9 * 60 + 30) : m < 13 * 60 ? 120 : 120 + m - 13 * 60;
	}

	/**
	 * Today's minutes so far, each {price, volume}: a walk from the open, drawn from the code and
	 * the date, kept within the 10% limit.
	 */
	public static double[][] minutes(Security s) {
		Random random = new Random((s.code + s.index + new SimpleDateFormat("yyyyMMdd").format(new Date())).hashCode());
		double prev = prevClose(s), price = prev * (1 + random.nextGaussian() * 0.006);
		double drift = random.nextGaussian() * 0.0001, baseVolume = s.index ? 2e7 : s.floatShares * 0.006 / 241;
		int count = sessionMinutes(Calendar.getInstance()) + 1;
		double[][] day = new double[count][];
		for (int i = 0; i < count; i++) {
			if (i > 0)
				price = Math.max(prev * 0.9, Math.min(prev * 1.1, price * (1 + drift + random.nextGaussian() * 0.0012)));
			day[i] = new double[] { s.halted ? prev : round(price), s.halted ? 0 : Math.round(baseVolume * (0.3 + random.nextDouble() * 1.4) / 100) * 100 };
		}
		return day;
	}

	public static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
