/*
 * Sends one add or remove change for followed stocks or topics and, after a success reply, mirrors
 * it in the local store. doInBackground builds the form pairs and sends them through
 * NetWork.getData off the main thread. onPostExecute then parses the reply on the main thread and
 * passes the same codes to the matching SqlService sync method.
 */
package com.taldaro.newmedia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<Void, Integer, String> {

	/**
	 * These operation codes for type choose both the endpoint and which local sync runs.
	 */
	public static final int ADD_STOCK = 1;
	public static final int DEL_STOCK = 2;
	public static final int ADD_TOPIC = 3;
	public static final int DEL_TOPIC = 4;
	private String codes;
	private int type;
	private Context context;
	private SqlService service;

	public UploadTask(Context context, int type, String codes) {
		this.context = context;
		this.type = type;
		this.codes = codes;
		service = new SqlService(context);
	}

	@Override
	protected String doInBackground(Void... params) {

        Log.i("sync_param", "type:" + type + " codes:" + codes);

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("userid", Constant
				.getUserID(context)));
		pairs.add(new BasicNameValuePair("apptype", "1"));
		// Stock operations send the codes as secucodes; topic operations send them as subjectids.
		pairs.add(new BasicNameValuePair((type == ADD_STOCK || type == DEL_STOCK) ? "secucodes" : "subjectids", codes));

        String url = "";
		// A type outside the four constants leaves url empty.
		switch (type) {
		case ADD_STOCK:
            url = "http://mobile.newsapp.example/app/xwzx/?mod=stock&code=add";
			break;
		case DEL_STOCK:
            url = "http://mobile.newsapp.example/app/xwzx/?mod=stock&code=del";
			break;
		case ADD_TOPIC:
            url = "http://mobile.newsapp.example/app/xwzx/?mod=subject&code=add";
			break;
		case DEL_TOPIC:
            url = "http://mobile.newsapp.example/app/xwzx/?mod=subject&code=del";
			break;
		}

		String result = NetWork.getData(context, url, pairs);
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
            Log.i("sync_result", result);

            JSONObject json = new JSONObject(result);
			// Success means ret "0" together with data "1". Any other reply leaves the local store
			// unchanged, and so does a missing key, which raises JSONException.
			if ("0".equals(json.getString("ret")) && "1".equals(json.getString("data"))) {
				switch (type) {
				case ADD_STOCK:
				case DEL_STOCK:
                    service.synchronizedStocks(codes);
					break;
				case ADD_TOPIC:
				case DEL_TOPIC:
					service.synchronizedTopic(codes);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
