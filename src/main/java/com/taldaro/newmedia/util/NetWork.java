/*
 * Fetches the app's data over HTTP and SOAP. Every CMS helper builds a URL on the list endpoint,
 * fetches it through getData and hands the body to ParseData. When items come back, the helper
 * stores the raw body in LocalCache under a fixed name, so an earlier good copy is only replaced
 * by a non-empty one. checkActiveNetwork keeps the shared NetWorkState and a preference in step
 * with the system's connectivity. All calls block the calling thread, so they belong off the main
 * thread.
 */
package com.taldaro.newmedia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.taldaro.newmedia.bean.BulletinBean;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The app's requests. getData answers the reply's body, or "" when the request fails; it posts a
 * form when parameters are given and gets the URL otherwise.
 */
public class NetWork {

	/** "NONE", "WIFI" or "MOBILE", as the last checkActiveNetwork found it. */
	public static String NetWorkState = "NONE";

	/** The CMS list of contents; catid, page, size and the rest follow. */
	static final String CMS_LIST = "http://api.newsapp.example/mobile/?app=mobile&controller=content&action=index&key=YOUR_API_KEY&sign=YOUR_API_SIGN";

	/** True while a network is up; keeps NetWorkState and the pref "NetWork_State" ("" while up). */
	public static boolean checkActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		boolean up = info != null && info.isConnected();
		// Decided only after the null check, so info is never read when there is no network.
		NetWorkState = !up ? "NONE" : info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
		context.getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE).edit()
				.putString("NetWork_State", up ? "" : NetWorkState).apply();
		return up;
	}

	public static String getData(Context context, String url, List<NameValuePair> params) {
		// The context is not used.
		return getData(url, params);
	}

	public static String getData(String url) {
		return getData(url, (List<NameValuePair>) null);
	}

	/** With useCache, a copy fetched before is answered while LocalCache holds it fresh. */
	public static String getData(String url, boolean useCache) {
		// The key is built from the URL's hash, so the same URL maps to the same cache entry.
		String key = "url_" + url.hashCode();
		String data = useCache ? LocalCache.getFileCache(key) : null;
		if (data == null) {
			data = getData(url);
			// getData never answers null, and an empty body, which is the failure case, is not
			// cached.
			if (useCache && data.length() > 0)
				LocalCache.setFileCache(key, data, true);
		}
		return data;
	}

	public static String getData(String url, List<NameValuePair> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(encoded(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (params != null && !params.isEmpty()) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				// The pairs go as name=value joined by '&', each part percent-encoded in UTF-8.
				out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
				out.close();
			}
			// Any final status other than 200 gives "" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			return FileUtils.readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The URL as Android's HTTP client sends it: spaces and non-ASCII characters (a search keyword)
	 * percent-encoded as UTF-8. The JVM's client would send them raw.
	 */
	static String encoded(String url) throws UnsupportedEncodingException {
		// The class [^!-~] matches every character outside printable ASCII, spaces and control
		// characters included. A run like "a b" becomes "a%20b", while reserved characters such as
		// '&' or '?' stay as they are.
		Matcher m = Pattern.compile("[^!-~]+").matcher(url);
		StringBuffer sent = new StringBuffer();
		while (m.find())
			m.appendReplacement(sent, URLEncoder.encode(m.group(), "UTF-8").replace("+", "%20"));
		m.appendTail(sent);
		return sent.toString();
	}

	/**
	 * Calls a SOAP operation with the parameters as in0..inN and answers the first property of the
	 * reply, or null when the call fails.
	 */
	public static String getWebService(Context context, String namespace, String method, String url, Object[] params) {
		try {
			SoapObject rpc = new SoapObject(namespace, method);
			for (int i = 0; i < params.length; i++) {
				rpc.addProperty("in" + i, params[i]);
			}
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			// The SOAP action is the namespace and the method joined by '#', with a 10 second
			// timeout.
			new HttpTransportSE(url, 10000).call(namespace + "#" + method, envelope);
			// Only the first property of the reply is read; any failure, the cast included,
			// answers null.
			return ((SoapObject) envelope.bodyIn).getProperty(0).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A page of a CMS category; a reply with items is kept as the file cache
	 * "index_list_<catId>_<page>". Never null.
	 */
	public static List<BulletinBean> getNewsList(Context context, int catId, int page, int size) {
		String data = getData(CMS_LIST + "&catid=" + catId + "&page=" + page + "&size=" + size);
		// page > 1 tells parseBulletin whether this is a later page.
		List<BulletinBean> list = ParseData.parseBulletin(context, data, page > 1);
		// Only a page with items replaces the cached copy, so a failed fetch leaves the last good
		// one in place.
		if (list.size() > 0)
			LocalCache.setFileCache("index_list_" + catId + "_" + page, data, true);
		return list;
	}

	/** The 要闻 banner: the heaviest items of the category, kept as "slide_list_for_yaowen". */
	public static List<BulletinBean> getSlideNewsList(Context context) {
		return slides(context, CMS_LIST + "&catid=5&page=1&size=5&weight=90", "slide_list_for_yaowen");
	}

	/** The 视频 header: the newest video, kept as "slide_list_for_vedio". */
	public static List<BulletinBean> getVideoNews(Context context) {
		return slides(context, CMS_LIST + "&catid=24&modelid=4&page=1&size=1", "slide_list_for_vedio");
	}

	private static List<BulletinBean> slides(Context context, String url, String cacheName) {
		String data = getData(url);
		List<BulletinBean> list = ParseData.parseSlideNews(context, data);
		if (list.size() > 0)
			LocalCache.setFileCache(cacheName, data, true);
		return list;
	}

	/** News of the topics (comma-separated ids), older than lastTime when it is not 0. Never null. */
	public static List<BulletinBean> getTopicNewsList(Context context, String subjectIds, long lastTime, int size) {
		String data = getData(CMS_LIST + "&catid=0&page=1&size=" + size + "&time=" + lastTime + "&proid=" + subjectIds);
		// Passes along whether this fetch asks for news older than a given time.
		return ParseData.topicBulletin(context, data, lastTime > 0);
	}

	/**
	 * Fetches the advert of a CMS category and keeps its picture in LocalCache; the picture's URL
	 * is saved as the pref "ad_image_url" ("" when there is none) for AdvertActivity.
	 */
	public static String getAdImageUrl(Context context, int catId, int page, int size) {
		String url = "";
		List<BulletinBean> list = ParseData.parseSlideNews(context,
				getData(CMS_LIST + "&catid=" + catId + "&page=" + page + "&size=" + size));
		// The URL is kept only when the first item has an image and LocalCache.getBitmap answers a
		// bitmap for it.
		if (list.size() > 0 && !TextUtils.isEmpty(list.get(0).getImage())
				&& LocalCache.getBitmap(list.get(0).getImage()) != null) {
			url = list.get(0).getImage();
		}
		// Written on every call, so a category with no usable advert clears a URL saved earlier.
		context.getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE).edit()
				.putString("ad_image_url", url).commit();
		return url;
	}
}
