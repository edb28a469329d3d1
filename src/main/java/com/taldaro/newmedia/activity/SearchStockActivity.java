/*
 * The StockKeyboard feeds tv_input through the OnBtnClickListener callbacks, and every change
 * reruns search. search refills the shared stocks list from SqlService and refreshes
 * SearchAdapter. Empty input shows up to 20 history rows with the clear bar; any input shows
 * matches and hides the bar. Each row asks the database whether its stock is watched to label its
 * button, and changeStock flips that state.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.util.UploadTask;
import com.taldaro.newmedia.view.StockKeyboard;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 股票搜索。代码或拼音首字母用自定义键盘输入，边输入边匹配本地股票；没有输入时列出搜索历史（看过的股票）。
 * Each row's button adds the stock to or removes it from the watch list the way StockDetailActivity's
 * 自选 button does, and a tap on the row opens the stock.
 */
public class SearchStockActivity extends Activity implements StockKeyboard.OnBtnClickListener {

	private TextView tv_input;
	private View ly_history;
	private StockKeyboard keyboard;
	private SqlService sqlService;
	/**
	 * Cleared and refilled in place by search. The adapter and the row click listener index the
	 * current results through it.
	 */
	private List<LocalStockBean> stocks = new ArrayList<LocalStockBean>();
	private SearchAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_stock);
		sqlService = new SqlService(this);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from another screen, the history and the watch list may have changed.
		search();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initUI() {
		tv_input = (TextView) findViewById(R.id.tv_input);
		tv_input.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the input shows the keyboard again after onHide has hidden it.
				keyboard.setVisibility(View.VISIBLE);
			}
		});
		keyboard = (StockKeyboard) findViewById(R.id.keyboard);
		keyboard.setBtnClickListener(this);

		ly_history = findViewById(R.id.ly_history);
		Button btn_clear_history = (Button) findViewById(R.id.btn_clear_history);
		btn_clear_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sqlService.deleteAllHistory();
				// search runs again so the list is rebuilt from the database; with empty input,
				// this also updates the history bar.
				search();
			}
		});

		ListView lv_stock = (ListView) findViewById(R.id.lv_stock);
		mAdapter = new SearchAdapter();
		lv_stock.setAdapter(mAdapter);
		lv_stock.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocalStockBean bean = stocks.get(position);
				Intent intent = new Intent(SearchStockActivity.this, StockDetailActivity.class);
				intent.putExtra("stock_code", bean.getCode());
				intent.putExtra("stock_name", bean.getName());
				startActivity(intent);
			}
		});
	}

	/**
	 * 无输入时列出最近的搜索历史，否则列出匹配的股票（最多20条）
	 */
	private void search() {
		String key = tv_input.getText().toString();
		stocks.clear();
		if (key.length() == 0) {
			stocks.addAll(sqlService.queryHistoryStocks(20));
			// The clear-history bar is shown only when there is history to clear.
			ly_history.setVisibility(stocks.isEmpty() ? View.GONE : View.VISIBLE);
		} else {
			stocks.addAll(sqlService.matchStocks(key));
			ly_history.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onInput(String value) {
		// Each key appends to the end of the input: "60" followed by "0" gives "600", and the list
		// is re-queried at once.
		tv_input.setText(tv_input.getText().toString() + value);
		search();
	}

	@Override
	public void onDelete() {
		String key = tv_input.getText().toString();
		// Deleting from an empty input does nothing and skips the query.
		if (key.length() > 0) {
			tv_input.setText(key.substring(0, key.length() - 1));
			search();
		}
	}

	@Override
	public void onClear() {
		tv_input.setText("");
		search();
	}

	@Override
	public void onHide() {
		keyboard.setVisibility(View.GONE);
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * 加入或删除自选，同 StockDetailActivity 的自选按钮：本地库、上传、广播自选变化
	 */
	private void changeStock(LocalStockBean stock) {
		// A fresh bean carries the row's name and code plus the full id from Constant.getFullId.
		// findStock is checked with that full id.
		LocalStockBean bean = new LocalStockBean();
		bean.setName(stock.getName());
		bean.setCode(stock.getCode());
		bean.setFullId(Constant.getFullId(stock.getCode()));
		// The database decides the action, not the row's button: the stock is removed when
		// findStock is true and added otherwise.
		if (sqlService.findStock(bean.getFullId())) {
			sqlService.delStock(bean);
			ToastUtil.makeText(this, getText(R.string.del_success), Toast.LENGTH_SHORT, 1).show();
			//删除自选
			new UploadTask(this, 2, bean.getCode()).execute();
		} else {
			sqlService.addStock(bean);
			ToastUtil.makeText(this, getText(R.string.add_success), Toast.LENGTH_SHORT, 1).show();
			//添加自选
			new UploadTask(this, 1, bean.getCode()).execute();
		}
		// The broadcast tells action_stock_change listeners that the watch list changed.
		// notifyDataSetChanged relabels this list's buttons from the database.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_stock_change"));
		mAdapter.notifyDataSetChanged();
	}

	private class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return stocks.size();
		}

		@Override
		public Object getItem(int position) {
			return stocks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the texts, the selected state, the label and the click
			// listener are all reset for every position.
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchStockActivity.this).inflate(
						R.layout.list_search_stock_item, parent, false);
			}
			// final so the listener below keeps this row's stock. A recycled view gets a new
			// listener that replaces it.
			final LocalStockBean bean = stocks.get(position);
			((TextView) convertView.findViewById(R.id.tv_code)).setText(bean.getCode());
			((TextView) convertView.findViewById(R.id.tv_name)).setText(bean.getName());
			// Selected means the stock is in the watch list, so the button removes it.
			boolean added = sqlService.findStock(Constant.getFullId(bean.getCode()));
			Button btn_status = (Button) convertView.findViewById(R.id.btn_status);
			btn_status.setSelected(added);
			btn_status.setText(added ? "删自选" : "加自选");
			btn_status.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changeStock(bean);
				}
			});
			return convertView;
		}
	}
}
