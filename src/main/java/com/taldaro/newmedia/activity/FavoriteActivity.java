/*
 * Lists the saved articles from the local SqlService database, optionally filtered by the title in
 * the search box, and opens a tapped article in NewsDetailActivity. loadFavor replaces list_favor
 * and then notifies FavoriteAdapter. The adapter and the click listener both read that field
 * directly, so they always follow the latest query.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.util.SqlService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏：收藏的文章，可按标题搜索
 */
public class FavoriteActivity extends Activity {
	private EditText et_search;
	private ListView listView;
	/**
	 * Replaced by loadFavor rather than changed in place. Positions from the ListView therefore
	 * index the most recent result.
	 */
	private List<BulletinBean> list_favor = new ArrayList<BulletinBean>();
	private FavoriteAdapter mAdapter;
	private SqlService sqlService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		sqlService = new SqlService(this);
		et_search = (EditText) findViewById(R.id.et_search);
		listView = (ListView) findViewById(R.id.lv_favorite);
		mAdapter = new FavoriteAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BulletinBean bean = list_favor.get(position);
				Intent intent = new Intent(FavoriteActivity.this, NewsDetailActivity.class);
				// The whole bean travels as an extra, which works because BulletinBean is
				// Serializable. Its bulletinType is sent separately as the TYPE extra.
				intent.putExtra(NewsDetailActivity.DATA, bean);
				intent.putExtra(NewsDetailActivity.TYPE, bean.getBulletinType());
				startActivity(intent);
			}
		});
	}

	/**
	 * 每次回到本页都重新读取（文章可能已被取消收藏）
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		loadFavor();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 搜索框为空时列出全部收藏，否则按标题查找
	 */
	private void loadFavor() {
		String title = et_search.getText().toString().trim();
		try {
			// Empty or whitespace-only input lists every favourite. Anything else is passed
			// trimmed to searchFavor.
			if (TextUtils.isEmpty(title)) {
				list_favor = sqlService.findMyFavor();
			} else {
				list_favor = sqlService.searchFavor(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the query throws, the list becomes empty rather than keeping the previous rows.
			list_favor = new ArrayList<BulletinBean>();
		}
		mAdapter.notifyDataSetChanged();
	}

	public void search(View v) {
		loadFavor();
	}

	public void goBack(View v) {
		finish();
	}

	class FavoriteAdapter extends BaseAdapter {

		public int getCount() {
			return list_favor.size();
		}

		public Object getItem(int position) {
			return list_favor.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// Rows are recycled: a convertView handed back by the ListView is reused, and only its
			// title and time are reset.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.list_favorite_item, null);
			}
			TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
			TextView tv_time = (TextView) itemView.findViewById(R.id.tv_time);
			BulletinBean bean = list_favor.get(position);
			tv_title.setText(bean.getTitle());
			tv_time.setText(bean.getPubtime());
			return itemView;
		}
	}
}
