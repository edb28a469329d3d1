/*
 * Shows an e-paper site in a WebView, loading it only when a network flag read from
 * SharedPreferences is empty and showing a retry view otherwise. Link taps are intercepted: dated
 * article pages and PDF links open NewsDetailActivity with a BulletinBean and a type constant, and
 * other links load in place. The pdfTasks runnable turns pdf_url into a date key and a page code,
 * asks a web service for the page order, downloads a JPG and posts the result to mHandler.
 * mHandler then opens PDFImageActivity or reports failure. detectNetWork runs on creation, on the
 * retry tap and on connectivity broadcasts.
 */
package com.taldaro.newmedia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.PDFImageActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.util.HttpDownLoader;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.util.WebViewHelp3;
import com.taldaro.newmedia.view.CustomProgressDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EPaperFragment extends Fragment {

	private View rootView;
	private WebView wv_epaper;
	private LayoutInflater inflater;
	private String netState;
	private SharedPreferences sp;
	private View netWorkError;
	private CustomProgressDialog progressDialog;
	private String pdf_url = "";
	private String jpg_url = "";
	/**
	 * Set once initUI has started the first page load; later offline checks in detectNetWork then
	 * leave the error view hidden.
	 */
	private boolean hasLoad = false;

	/**
	 * Reads the flag stored under "NetWork_State". A non-empty value shows a toast, plus the error
	 * view if nothing has loaded yet. An empty value hides the error view and runs initUI, which
	 * rebuilds the dialog and reloads the start page each time. sp must be assigned first;
	 * onCreateView does this before its own call.
	 */
	protected void detectNetWork() {
		netState = sp.getString("NetWork_State", "");

		if (!netState.equalsIgnoreCase("")) {
			ToastUtil.showToast(getActivity(), getText(R.string.setNetwork));
			if (!hasLoad) {
				netWorkError.setVisibility(View.VISIBLE);
			}
		} else {
			netWorkError.setVisibility(View.INVISIBLE);
			initUI(rootView);
		}
	}

	public static EPaperFragment newInstance(Bundle bundle) {
		EPaperFragment fragment = new EPaperFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A View can have only one parent, so the cached rootView is detached from its old
		// container before it is returned again; adding it while still attached would throw
		// IllegalStateException.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			this.inflater = getActivity().getLayoutInflater();
			rootView = inflater.inflate(R.layout.fragment_epaper, container,
					false);
			this.getArguments();
			netWorkError = rootView.findViewById(R.id.netWorkError);
			TextView tv_retry = (TextView) netWorkError
					.findViewById(R.id.tv_retry);
			tv_retry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					detectNetWork();
				}
			});
			sp = getActivity().getSharedPreferences(
					"com.taldaro.newmedia",
					Context.MODE_PRIVATE);
			detectNetWork();

		}
		return rootView;

	}

	private void initUI(View v) {
		progressDialog = new CustomProgressDialog(getActivity());
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		wv_epaper = (WebView) v.findViewById(R.id.wv_epaper);
		wv_epaper.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("load_url", url);
				if (url.length() > 10) {
					// Matches only dated article pages whose file name is digits plus .html; for a
					// path ending "/4567.html" the id below is 4567.
					String regex = "http://wap.newspaper.example/dzb/\\d{4}-\\d{2}-\\d{2}/\\d+.html";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(url);
					if (m.matches()) {
						BulletinBean bean = new BulletinBean();
						// article id is the file name without ".html"
						String id = url.substring(
								url.lastIndexOf("/") + 1,
								url.length() - 5);
						bean.setId(id);
						bean.setUrl(url);
						Intent intent = new Intent(getActivity(),
								NewsDetailActivity.class);
						intent.putExtra("data", bean);
						intent.putExtra("type", NewsDetailActivity.DZB);
						startActivity(intent);
						return true;
					} else {
						// PDF links are kept in pdf_url, the input that pdfTasks parses, and are
						// also passed on to NewsDetailActivity.
						if (url.endsWith(".pdf")) {
							pdf_url = url;
							BulletinBean bean = new BulletinBean();
							bean.setUrl(pdf_url);
							Intent intent = new Intent(getActivity(),
									NewsDetailActivity.class);
							intent.putExtra("data", bean);
							intent.putExtra("type", NewsDetailActivity.PDF);
							startActivity(intent);
							return true;
						}
					}
				}
				return false;
			}
		});
		WebViewHelp3.webViewSetZoom(wv_epaper, getActivity());
		wv_epaper.loadUrl("http://wap.newspaper.example/dzb/index.jsp?f=a");
		hasLoad = true;
	}

	private Runnable pdfTasks = new Runnable() {

		@Override
		public void run() {
			// The Handler and toast code used inside need a Looper on this thread. It is quit
			// before Looper.loop(), so the thread ends after the work.
			Looper.prepare();
			try {
				// Example: a match of the form yyyy-MM-dd/A001 gives key yyyy-MM-dd (slashes
				// turned to dashes, first ten characters), valueTem yyyy/MM/dd for the image path,
				// and value A001 from position 11 on. If nothing matches, group() throws, the
				// catch below swallows it, and no message reaches mHandler.
				String reg = "\\d{4}-\\d{2}[/-]\\d{2}/[A-Z]\\d{3}";
				Pattern pat = Pattern.compile(reg);
				Matcher mat = pat.matcher(pdf_url);
				mat.find();
				String exp = mat.group();
				String key = exp.replaceAll("/", "-").substring(0, 10);
				String valueTem = exp.replaceAll("-", "/").substring(0, 10);
				String value = exp.substring(11);
				String responString = NetWork.getWebService(
						getActivity(),
						"http://dianzibaoData.service.newspaper.example",
						"getPageJsonStr",
						"http://service.newspaper.example/ws/dianzibaoData",
						new Object[] { "stcn", key });
				Log.i("dzb", responString);
				jpg_url = "http://quicknews.newspaper.example/paper/jpg/" + valueTem
						+ "/" + getPage(responString, value) + ".jpg";
				Log.i("jpg_url", jpg_url);
				HttpDownLoader downLoader = new HttpDownLoader();
				// The download result code goes in arg1 and the file stem key+value in obj;
				// mHandler uses both to rebuild the same file path.
				int result = downLoader.downFile(jpg_url, "stcn/pdf_jpg/", key
						+ value + ".jpg");
				Message msg = mHandler.obtainMessage(0);
				msg.arg1 = result;
				msg.obj = key + value;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Looper.myLooper().quit();
			Looper.loop();

		}
	};

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the
	 * fragment, and handleMessage runs there rather than on the download thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				String SDPATH = Environment.getExternalStorageDirectory() + "/";
				File file = new File(SDPATH + "stcn/pdf_jpg/"
						+ (String) msg.obj + ".jpg");
				// Codes 0 and 1 open the image; -1 and any other code show an error toast and
				// delete the file if it exists.
				switch (msg.arg1) {
				case -1:
					ToastUtil.showToast(getActivity(), "文件下载出错"); // 文件下载出错
					if (file.exists())
						file.delete();
					break;
				case 0:
					showPDF(file);
					break;
				case 1:
					showPDF(file);
					break;
				default:
					ToastUtil.showToast(getActivity(), "文件下载出错"); // 文件下载出错
					if (file.exists())
						file.delete();
					break;
				}
				break;
			}
		}
	};

	private void showPDF(File file) {
		String path = "";
		path = file.getAbsolutePath();
		Intent intent = new Intent(getActivity(), PDFImageActivity.class);
		intent.putExtra("url", path);
		intent.putExtra("img_from_url", jpg_url);
		startActivity(intent);
		progressDialog.dismiss();
	}

	/**
	 * Returns the one-based position of title in the JSON "result" array, zero-padded to three
	 * digits; for example, ["A001","A002"] with "A002" gives "002". A missing title gives "000",
	 * and unparsable JSON gives "001".
	 */
	private String getPage(String strResult, String title) {
		int result = 0;
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jArray = jsonObj.getJSONArray("result");
			for (int i = 0; i < jArray.length(); i++) {
				String opt = jArray.optString(i);
				if (title.equals(opt)) {
					result = i + 1;
					break;
				}

			}
			return String.format("%03d", result);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return "001";
			} catch (Exception e1) {
				e1.printStackTrace();
				return "001";
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume registers the receiver and onDestroy removes it; every matching broadcast
		// re-runs detectNetWork.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		localBroadcastManager.registerReceiver(mNetworkChangeReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(mNetworkChangeReceiver);
		super.onDestroy();
	}
	private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			detectNetWork();
		}
	};

}
