// Stand-in for the app's servers (the CMS, the /app/xwzx/ user and device API, the SOAP quote and
// news services and the web pages). It listens on 127.0.0.1 port 80 and, for the one https host,
// 443; the test JVM's hosts file (stubs/hosts) sends every host name the app uses here. Its
// answers are worked out from the data files in stubs/data and from the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

	/** Answers one request: a String (JSON, text, HTML), a byte[] or a Reply. */
	public interface Handler {
		Object handle(Request request) throws Exception;
	}

	/** A reply with its own status and content type. */
	public static class Reply {
		final int status;
		final String type;
		final byte[] body;
		/** Where a redirect (3xx) sends the client, or null. */
		public String location;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** One request: its host and path, and the query and form values together. */
	public static class Request {
		public final String host;
		public final String path;
		public final String body;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		/** For SOAP: the operation's name, and its children in0..inN by position. */
		public String operation;
		public final Map<Integer, String> args = new LinkedHashMap<Integer, String>();

		Request(String host, String path, String query, String body) {
			this.host = host;
			this.path = path;
			this.body = body;
			parseForm(query, params);
			if (!body.startsWith("<"))
				parseForm(body, params);
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public String arg(int i) {
			String value = args.get(i);
			return value == null ? "" : value;
		}
	}

	private static StandInServer running;
	/** The folder of the data files. */
	public static final File DATA = new File(System.getProperty("user.dir"), "stubs/data");

	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();

	/** Starts the server once a JVM; a port already taken counts as started. */
	public static synchronized StandInServer ensureStarted() {
		if (running != null)
			return running;
		running = new StandInServer();
		try {
			new Device(running);
			new Cms(running);
			new Market(running);
			new StockNews(running);
			new Pages(running);
			new Watch(running);
			new Charts(running);
			new Topics(running);
			new Accounts(running);
			new Messages(running);
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/", running::serve);
			http.setExecutor(Executors.newCachedThreadPool(daemon()));
			http.start();
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", running::serve);
			https.setExecutor(Executors.newCachedThreadPool(daemon()));
			https.start();
		} catch (BindException e) {
			System.out.println("stand-in server: port in use, taken as already started");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return running;
	}

	/** An /app/xwzx/?mod=..&code=.. call. */
	public void app(String mod, String code, Handler handler) {
		routes.put("app " + mod + "/" + code, handler);
	}

	/** A CMS call /mobile/?app=mobile&controller=..&action=.. . */
	public void cms(String controller, String action, Handler handler) {
		routes.put("cms " + controller + "/" + action, handler);
	}

	/** A SOAP operation, whatever its endpoint. */
	public void soap(String operation, Handler handler) {
		routes.put("soap " + operation, handler);
	}

	/** Any other path matching the regular expression. */
	public void page(String pathRegex, Handler handler) {
		routes.put("page " + pathRegex, handler);
	}

	private void serve(HttpExchange exchange) {
		Reply reply;
		try {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			// a path that starts "//" (as in "http://host//ws/...") parses as an authority: put it back
			java.net.URI uri = exchange.getRequestURI();
			String path = uri.getRawAuthority() == null ? uri.getPath() : "//" + uri.getRawAuthority() + uri.getPath();
			Request request = new Request(host, path, uri.getRawQuery(), body);
			Handler handler = route(request);
			Object answer = handler.handle(request);
			reply = request.operation == null || answer instanceof Reply ? toReply(answer) : soapReply(request, answer);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			if (reply.location != null)
				exchange.getResponseHeaders().set("Location", reply.location);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	private static final Pattern SOAP_OP = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:(\\w+):)?(\\w+)[^>]*>(.*)</(?:\\w+:)?\\2>", Pattern.DOTALL);
	private static final Pattern SOAP_ARG = Pattern.compile("<(?:\\w+:)?in(\\d+)[^>]*?(?:/>|>(.*?)</(?:\\w+:)?in\\1>)", Pattern.DOTALL);

	private Handler route(Request request) throws Exception {
		Handler handler = null;
		Matcher op = SOAP_OP.matcher(request.body);
		if (request.path.matches("/+ws/.*") && op.find()) {
			request.operation = op.group(2);
			Matcher arg = SOAP_ARG.matcher(op.group(3));
			while (arg.find())
				request.args.put(Integer.valueOf(arg.group(1)), arg.group(2) == null ? "" : unescape(arg.group(2)));
			handler = routes.get("soap " + request.operation);
		} else if (request.path.startsWith("/app/xwzx/") && request.params.containsKey("mod")) {
			handler = routes.get("app " + request.param("mod") + "/" + request.param("code"));
		} else if (request.path.equals("/mobile/") && request.params.containsKey("controller")) {
			handler = routes.get("cms " + request.param("controller") + "/" + request.param("action"));
		}
		if (handler == null) {
			for (Map.Entry<String, Handler> route : routes.entrySet()) {
				if (route.getKey().startsWith("page ") && request.path.matches(route.getKey().substring(5)))
					handler = route.getValue();
			}
		}
		if (handler == null)
			return r -> new Reply(404, "text/plain", ("no route for " + r.path).getBytes(StandardCharsets.UTF_8));
		return handler;
	}

	/** SOAP 1.1: the answer is the text of the first child of <opResponse>. */
	private static Reply soapReply(Request request, Object answer) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><ns:" + request.operation + "Response xmlns:ns=\"http://standin\"><ns:out>"
				+ escape(String.valueOf(answer)) + "</ns:out></ns:" + request.operation + "Response></soap:Body></soap:Envelope>";
		return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static Reply toReply(Object answer) {
		if (answer instanceof Reply)
			return (Reply) answer;
		if (answer instanceof byte[])
			return new Reply(200, "application/octet-stream", (byte[]) answer);
		String text = String.valueOf(answer);
		String type = text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
		return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** A data file's text. */
	public static String data(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	/** The items of a JSON data file, each item's "ago" (minutes) made its "published" time (seconds). */
	static List<JSONObject> dated(String name) throws Exception {
		JSONArray data = new JSONArray(data(name));
		long now = System.currentTimeMillis() / 1000;
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < data.length(); i++)
			items.add(data.getJSONObject(i).put("published", now - data.getJSONObject(i).optLong("ago") * 60));
		return items;
	}

	/** A data file's bytes. */
	public static byte[] bytes(String name) throws Exception {
		return Files.readAllBytes(new File(DATA, name).toPath());
	}

	static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				into.put(pair, "");
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(DATA.getParentFile(), "server.p12"))) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		// The JDK's TLS tables are set up now, before Robolectric puts its Conscrypt provider first:
		// with that first, they fail to set up in the server's threads.
		SSLContext.getDefault().createSSLEngine();
		return context;
	}

	private static java.util.concurrent.ThreadFactory daemon() {
		return r -> {
			Thread thread = new Thread(r, "stand-in server");
			thread.setDaemon(true);
			return thread;
		};
	}
}
