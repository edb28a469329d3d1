/*
 * Loads a stock's F10 data on one worker thread: three blocking requests run in turn, each writing
 * text into the shared items array. mHandler then copies all 33 items into the text cells on the
 * main thread and closes the progress dialog. The stock comes from the intent extras stock_code
 * and stock_name. A failed request, a non-"0" ret, a wrong array length or a JSON error leaves
 * that fetch's cells null, and a TextView shows null as empty text.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 财报（F10）：公司简介和最近两期主要财务指标。数据来自 mod=stock 的 jianjie、caiwu、lastcaiwu，
 * read as StockDetailActivity's F10 code reads them, into the 33 cells of list_f10.
 */
public class FtenActivity extends Activity {

	/**
	 * The cells of list_f10, in the order of items: 0–6 profile, 7–18 caiwu, 19–30 lastcaiwu, 31 and
	 * 32 the dates of the two reports.
	 */
	private static final int[] ITEM_IDS = { R.id.tv_item_0, R.id.tv_item_1, R.id.tv_item_2,
			R.id.tv_item_3, R.id.tv_item_4, R.id.tv_item_5, R.id.tv_item_6, R.id.tv_item_7,
			R.id.tv_item_8, R.id.tv_item_9, R.id.tv_item_10, R.id.tv_item_11, R.id.tv_item_12,
			R.id.tv_item_13, R.id.tv_item_14, R.id.tv_item_15, R.id.tv_item_16, R.id.tv_item_17,
			R.id.tv_item_18, R.id.tv_item_19, R.id.tv_item_20, R.id.tv_item_21, R.id.tv_item_22,
			R.id.tv_item_23, R.id.tv_item_24, R.id.tv_item_25, R.id.tv_item_26, R.id.tv_item_27,
			R.id.tv_item_28, R.id.tv_item_29, R.id.tv_item_30, R.id.tv_item_31, R.id.tv_item_32 };

	private String stock_name; // 股票名缩写
	private String stock_code; // 股票号码
	/**
	 * One entry per ITEM_IDS cell, so both arrays must keep length 33 and the same order. Only the
	 * worker thread writes it, before it sends the message; mHandler reads it afterwards.
	 */
	private String[] items = new String[33];
	private CustomProgressDialog progressDialog;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// items[i] goes to ITEM_IDS[i]. Reordering either array alone moves values into the
			// wrong cells.
			for (int i = 0; i < ITEM_IDS.length; i++) {
				((TextView) findViewById(ITEM_IDS[i])).setText(items[i]);
			}
			progressDialog.dismiss();
		}
	};

	private Runnable F10Tasks = new Runnable() {// F10异步处理

		@Override
		public void run() {
			// The three fetches run in sequence. Each writes only its own cells, so one failing
			// does not clear the others.
			getStockF10_jianjie();
			getStockF10_caiwu("caiwu", 7, 31);
			getStockF10_caiwu("lastcaiwu", 19, 32);
			mHandler.sendEmptyMessage(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ften);
		stock_name = getIntent().getStringExtra("stock_name");
		stock_code = getIntent().getStringExtra("stock_code");
		((TextView) findViewById(R.id.tv_title)).setText(stock_name);

		progressDialog = new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		// Without an active network nothing is fetched or shown: the dialog stays hidden and the
		// cells keep the layout's text.
		if (NetWork.checkActiveNetwork(this)) {
			progressDialog.show();
			new Thread(F10Tasks).start();
		} else {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * 公司简介：data 须有9项，第2–8项依次填入 items[0]–items[6]，items[2] 加“元”，items[3] 加“万股”
	 */
	private void getStockF10_jianjie() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("secucode", stock_code));
		String s = NetWork.getData(this, "http://mobile.taldaro.com/app/xwzx/?mod=stock&code=jianjie", list);
		if (!TextUtils.isEmpty(s)) {
			try {
				JSONObject jo = new JSONObject(s);
				if ("0".equals(jo.getString("ret"))) {
					JSONArray ja = jo.getJSONArray("data");
					// Any other length is ignored and all seven profile cells stay null.
					if (ja.length() == 9) {
						items[0] = ja.getString(2);
						items[1] = ja.getString(3);
						// For example, a capital of "123456789" gives "1.23亿元", and a blank or
						// non-numeric value gives "--".
						items[2] = getFormatString(ja.getString(4), "元", "--");
						items[3] = getFormatString(ja.getString(5), "万股", "--");
						items[4] = ja.getString(6);
						items[5] = ja.getString(7);
						items[6] = ja.getString(8);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 一期财务指标（code 为 caiwu 本期或 lastcaiwu 上期）：data 须有15项，第3–14项依次填入 items[from]
	 * 起的12格，其中第7–10项加“%”，第11–14项先去掉“.”；第2项为报告日期，“.”换成“-”后填入 items[date]
	 */
	private void getStockF10_caiwu(String code, int from, int date) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("secucode", stock_code));
		String s = NetWork.getData(this, "http://mobile.taldaro.com/app/xwzx/?mod=stock&code=" + code, list);
		if (!TextUtils.isEmpty(s)) {
			try {
				JSONObject jo = new JSONObject(s);
				if ("0".equals(jo.getString("ret"))) {
					JSONArray ja = jo.getJSONArray("data");
					if (ja.length() == 15) {
						for (int i = 3; i <= 14; i++) {
							// Field i goes to cell from + i - 3, so for caiwu (from 7) field 3
							// lands in items[7] and field 14 in items[18]. Fields 11–14 lose every
							// dot before parsing, so "1.234" becomes 1234 and is shown as
							// "1234.00". Fields 7–10 keep their dots and get "%", so "12.5" is
							// shown as "12.50%".
							String value = i >= 11 ? ja.getString(i).replaceAll("\\.", "") : ja.getString(i);
							items[from + i - 3] = getFormatString(value, i >= 7 && i <= 10 ? "%" : "", "--");
						}
						items[date] = ja.getString(2).replace(".", "-");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 按万亿、亿、万换算并保留2位小数，非数字时返回默认值
	private String getFormatString(String str_org, String unit, String str_default) {
		// Float parsing keeps about seven significant digits. The largest threshold the value
		// reaches picks the unit: 123456789 is at least 100000000, so it becomes "1.23亿", while
		// 9999 becomes "9999.00". Negative numbers pass no threshold, so -50000 gives "-50000.00".
		if (!TextUtils.isEmpty(str_org)) {
			try {
				float f_org = Float.valueOf(str_org);
				if (f_org >= 1000000000000f) {
					return String.format("%.2f万亿", f_org / 1000000000000f) + unit;
				} else if (f_org >= 100000000) {
					return String.format("%.2f亿", f_org / 100000000) + unit;
				} else if (f_org >= 10000) {
					return String.format("%.2f万", f_org / 10000) + unit;
				} else {
					return String.format("%.2f", f_org) + unit;
				}
			} catch (NumberFormatException e) {
			}
		}
		return str_default;
	}
}
