// Stand-in server part: intraday and K-line charts (SOAP getQuotation), market breadth (mod=stock&code=zdb) and company figures (mod=stock&code=jianjie|caiwu|lastcaiwu).
// The intraday chart is Market's minutes of the day; the day bars are Market's daily closes (open,
// high, low and volume drawn from the code and the bar) and today's quote, grouped by week or month
// for "03" and "04". The profiles and report figures of f10.json are made up for the stocks it names.
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Charts {

	/** One K-line bar. */
	public static class Bar {
		public String day;
		public double open, high, low, close, volume, value;

		Bar(String day, double open, double high, double low, double close, double volume, double value) {
			this.day = day;
			this.open = open;
			this.high = high;
			this.low = low;
			this.close = close;
			this.volume = volume;
			this.value = value;
		}
	}

	/** Profiles ("profile", data[2..8] of jianjie) and the last two reports ("reports", data[2..14]) by code. */
	public static JSONObject f10;

	Charts(StandInServer server) throws Exception {
		f10 = new JSONObject(StandInServer.data("f10.json"));
		server.soap("getQuotation", request -> {
			Market.Security s = security(request.arg(0), request.arg(1));
			if (s == null)
				return new JSONObject();
			return request.arg(2).equals("01") ? intraday(s) : kline(s, request.arg(2), (int) Cms.number(request.arg(4)));
		});
		server.app("stock", "zdb", request -> breadth(request.param("marketid")));
		for (String code : new String[] { "jianjie", "caiwu", "lastcaiwu" })
			server.app("stock", code, request -> figures(code, request.param("secucode")));
	}

	/** The stock or index with the code in that market (002 Shanghai: 6xxxxx, 9xxxxx, index 000001; 001 Shenzhen), or null. */
	public static Market.Security security(String market, String code) {
		for (Market.Security s : new Market.Security[] { Market.stocks.get(code), Market.indices.get(code) }) {
			if (s != null && market.equals(s.code.matches(s.index ? "000.*" : "[69].*") ? "002" : "001"))
				return s;
		}
		return null;
	}

	/** The day so far: the session's 241 minutes in timeZ, the minutes gone by in data. */
	public static JSONObject intraday(Market.Security s) throws Exception {
		double[][] day = Market.minutes(s);
		double prev = Market.prevClose(s), volume = 0, value = 0;
		JSONArray times = new JSONArray(), data = new JSONArray();
		for (int i = 0; i <= 240; i++) {
			int minute = i <= 120 ? 9 * 60 + 30 + i : 13 * 60 + i - 120;
			times.put(String.format("%02d%02d", minute / 60, minute % 60));
		}
		for (double[] minute : day) {
			volume += minute[1];
			value += minute[0] * minute[1];
			data.put(new JSONObject().put("newPrice", minute[0]).put("turnoverVolumeMinute", minute[1]).put("turnoverVolume", volume)
					.put("turnoverValue", Market.round(value)).put("avgPrice", volume > 0 ? Market.round(value / volume) : minute[0])
					.put("change", Market.round(minute[0] - prev)).put("changePCT", (minute[0] - prev) / prev));
		}
		return new JSONObject().put("secCode", s.code).put("secName", s.name).put("prevClosePrice", prev)
				.put("openPrice", Market.value(s, "openPrice")).put("highPrice", Market.value(s, "highPrice"))
				.put("lowPrice", Market.value(s, "lowPrice")).put("lastTimePoint", Integer.parseInt(times.getString(day.length - 1)))
				.put("timeZ", times).put("data", data);
	}

	/** The day bars, oldest first: one for each daily close (on the weekdays before today), and today's. */
	public static List<Bar> days(Market.Security s) {
		List<Bar> bars = new ArrayList<Bar>();
		Random random = new Random((s.code + s.index).hashCode());
		double base = s.index ? 2e7 * 241 : s.floatShares * 0.006;
		LocalDate date = LocalDate.now();
		String[] dates = new String[s.closes.length];
		for (int i = dates.length - 1; i >= 0; i--) {
			do
				date = date.minusDays(1);
			while (date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY);
			dates[i] = date.toString();
		}
		for (int i = 0; i < dates.length; i++) {
			double close = s.closes[i], open = Market.round(i == 0 ? close : s.closes[i - 1] * (1 + random.nextGaussian() * 0.005));
			double high = Market.round(Math.max(open, close) * (1 + Math.abs(random.nextGaussian()) * 0.008));
			double low = Market.round(Math.min(open, close) * (1 - Math.abs(random.nextGaussian()) * 0.008));
			double volume = Math.round(base * (0.5 + random.nextDouble()) / 100) * 100;
			bars.add(new Bar(dates[i], open, high, low, close, volume, volume * (open + high + low + close) / 4));
		}
		if (!s.halted)
			bars.add(new Bar(LocalDate.now().toString(), Market.value(s, "openPrice"), Market.round(Market.value(s, "highPrice")),
					Market.round(Market.value(s, "lowPrice")), Market.value(s, "nowPrice"), Market.value(s, "turnoverVolume"),
					Market.value(s, "turnoverValue")));
		return bars;
	}

	/** Bars of type 02 (day), 03 (week) or 04 (month), oldest first; a week or month is dated by its last day. */
	public static List<Bar> bars(Market.Security s, String type) {
		List<Bar> bars = new ArrayList<Bar>();
		for (Bar b : days(s)) {
			Bar last = bars.isEmpty() ? null : bars.get(bars.size() - 1);
			if (last != null && !type.equals("02") && period(last.day, type).equals(period(b.day, type))) {
				last.high = Math.max(last.high, b.high);
				last.low = Math.min(last.low, b.low);
				last.close = b.close;
				last.volume += b.volume;
				last.value += b.value;
				last.day = b.day;
			} else {
				bars.add(b);
			}
		}
		return bars;
	}

	private static String period(String day, String type) {
		return type.equals("03") ? LocalDate.parse(day).with(DayOfWeek.MONDAY).toString() : day.substring(0, 7);
	}

	/** The newest count bars, newest first, with their moving averages (-1 while fewer bars than the average's length). */
	static JSONObject kline(Market.Security s, String type, int count) throws Exception {
		List<Bar> bars = bars(s, type);
		JSONArray data = new JSONArray();
		for (int i = bars.size() - 1; i >= 0 && data.length() < count; i--) {
			Bar b = bars.get(i);
			double prev = i > 0 ? bars.get(i - 1).close : b.open;
			data.put(new JSONObject().put("tradingDay", b.day).put("openPrice", b.open).put("newPrice", b.close).put("highPrice", b.high)
					.put("lowPrice", b.low).put("prevClosePrice", prev).put("avgPrice", Market.round(b.volume > 0 ? b.value / b.volume : b.close))
					.put("avgPriceFive", average(bars, i, 5, false)).put("avgPriceTen", average(bars, i, 10, false))
					.put("avgPriceThirty", average(bars, i, 30, false)).put("change", Market.round(b.close - prev))
					.put("changePCT", Market.round((b.close - prev) / prev * 100)).put("turnoverVolume", b.volume)
					.put("turnoverValue", Market.round(b.value)).put("turnoverVolumeFive", average(bars, i, 5, true))
					.put("turnoverVolumeTen", average(bars, i, 10, true)).put("turnoverVolumeThirty", average(bars, i, 30, true)));
		}
		return new JSONObject().put("secCode", s.code).put("secName", s.name).put("data", data);
	}

	/** The average close (or volume) of the n bars up to bar i, -1 when there are fewer. */
	public static double average(List<Bar> bars, int i, int n, boolean volume) {
		if (i < n - 1)
			return -1;
		double sum = 0;
		for (int j = i - n + 1; j <= i; j++)
			sum += volume ? bars.get(j).volume : bars.get(j).close;
		return volume ? Math.round(sum / n) : Market.round(sum / n);
	}

	/** Up, flat and down counts of the constituents of marketid 1 (000001), 2 (399001) or 4 (399006), as the index lists them. */
	public static JSONObject breadth(String marketid) throws Exception {
		String market = marketid.equals("1") ? "002" : marketid.equals("2") ? "001" : marketid.equals("4") ? "00103" : null;
		if (market == null)
			return new JSONObject().put("ret", "1").put("msg", "unknown market");
		StandInServer.Request quotes = new StandInServer.Request("", "", "", "");
		quotes.args.put(1, market);
		quotes.args.put(3, "-1");
		quotes.args.put(4, "change");
		JSONArray rows = Market.quotes(quotes).getJSONArray("result");
		int up = 0, flat = 0, down = 0;
		for (int i = 0; i < rows.length(); i++) {
			double change = rows.getJSONArray(i).getDouble(0);
			if (change > 0)
				up++;
			else if (change < 0)
				down++;
			else
				flat++;
		}
		return new JSONObject().put("ret", "0").put("data", new JSONObject().put("up", up).put("flat", flat).put("down", down));
	}

	/** jianjie: [code, name, 公司名称..注册地址]; caiwu / lastcaiwu: [code, name, report date, 12 figures]; ret 1 for a stock without figures. */
	static JSONObject figures(String code, String secucode) throws Exception {
		JSONObject stock = f10.optJSONObject(secucode);
		if (stock == null)
			return new JSONObject().put("ret", "1").put("msg", "no data");
		JSONArray fields = code.equals("jianjie") ? stock.getJSONArray("profile") : stock.getJSONArray("reports").getJSONArray(code.equals("caiwu") ? 0 : 1);
		JSONArray data = new JSONArray().put(secucode).put(Market.stocks.get(secucode).name);
		for (int i = 0; i < fields.length(); i++)
			data.put(fields.get(i));
		return new JSONObject().put("ret", "0").put("data", data);
	}
}
