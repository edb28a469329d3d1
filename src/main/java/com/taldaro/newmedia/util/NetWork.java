package com.taldaro.newmedia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.taldaro.newmedia.bean.BulletinBean;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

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
		NetWorkState = !up ? "NONE" : info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
		context.getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE).edit()
				.putString("NetWork_State", up ? "" : NetWorkState).apply();
		return up;
	}

	public static String getData(Context context, String url, List<NameValuePair> params) {
		return getData(url, params);
	}

	public static String getData(String url) {
		return getData(url, (List<NameValuePair>) null);
	}

	/** With useCache, a copy fetched before is answered while LocalCache holds it fresh. */
	public static String getData(String url, boolean useCache) {
		String key = "url_" + url.hashCode();
		String data = useCache ? LocalCache.getFileCache(key) : null;
		if (data == null) {
			data = getData(url);
			if (useCache && data.length() > 0)
				LocalCache.setFileCache(key, data, true);
		}
		return data;
	}

	public static String getData(String url, List<NameValuePair> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (params != null && !params.isEmpty()) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			return FileUtils.readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Fetches the advert of a CMS category and keeps its picture in LocalCache; the picture's URL
	 * is saved as the pref "ad_image_url" ("" when there is none) for AdvertActivity.
	 */
	public static String getAdImageUrl(Context context, int catId, int page, int size) {
		String url = "";
		List<BulletinBean> list = ParseData.parseSlideNews(context,
				getData(CMS_LIST + "&catid=" + catId + "&page=" + page + "&size=" + size));
		if (list.size() > 0 && !TextUtils.isEmpty(list.get(0).getImage())
				&& LocalCache.getBitmap(list.get(0).getImage()) != null) {
			url = list.get(0).getImage();
		}
		context.getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE).edit()
				.putString("ad_image_url", url).commit();
		return url;
	}
}
