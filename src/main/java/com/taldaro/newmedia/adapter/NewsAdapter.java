/*
 * Renders news items (BulletinBean) in a list, using one of three layouts chosen by the type given
 * to the constructor. TYPE_KUAIXUN gives timeline rows with an HH:mm time, TYPE_SHIPIN gives video
 * rows with a duration and thumbnail, and any other type gives general rows with content badges.
 * Every row reuses its views through ViewHolder, greys titles SqlService marks as read, and on
 * click marks the item read and opens NewsDetailActivity or VedioActivity with the bean.
 * Thumbnails come from LocalCache or from a DownloadImageTask that checks the ImageView tag, so a
 * recycled row never shows another item's picture. The static helpers format relative times and
 * durations.
 */
package com.taldaro.newmedia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.VedioActivity;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.fragment.NewsListFragment;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.SqlService;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewsAdapter extends BaseAdapter {

	private Context context;
	private List<BulletinBean> list;
	private LayoutInflater inflater;
	/**
	 * Fixed for the adapter's lifetime, so a recycled convertView always carries the holder and
	 * layout of the same branch.
	 */
	private int type;
	/**
	 * One SqlService shared by every row's read check and click handler.
	 */
	private SqlService service;
	
	public NewsAdapter(Context context, List<BulletinBean> list, int type) {
		this.context = context;
		this.list = list;
		this.type = type;
		inflater = LayoutInflater.from(context);
		service = new SqlService(context);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each branch either inflates a new row or, on reuse, resets every view it may have changed
	 * before. Without that reset, a recycled row would keep the previous item's grey title, hidden
	 * marker, image or click listener.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BulletinBean bean = list.get(position);
		final ViewHolder holder;
		if (type == NewsListFragment.TYPE_KUAIXUN) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_news_3, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.view_oval_up = convertView.findViewById(R.id.view_oval_up);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.view_oval_up.setVisibility(View.VISIBLE);
				holder.tv_title.setTextColor(Color.BLACK);
				convertView.setOnClickListener(null);
			}
			// The top row hides view_oval_up; the reset on reuse shows it again for every other
			// position.
			if (position == 0) {
				holder.view_oval_up.setVisibility(View.GONE);
			}
			
			holder.tv_title.setText(bean.getTitle());
			if (service.isRead(bean.getId())) {
				holder.tv_title.setTextColor(Color.GRAY);
			}
			
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Timestamps are in seconds. Multiplying by 1000L keeps the arithmetic in long, so
			// 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow.
			String time = sdf.format(new Date(bean.getTimestamp() * 1000L));
			// The full date string is stored on the bean, which the click handler then passes in
			// the intent.
			bean.setPubtime(time);
			
			DateFormat sdf2 = new SimpleDateFormat("HH:mm");
			String time2 = sdf2.format(new Date(bean.getTimestamp() * 1000L));
			holder.tv_time.setText(time2);
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					service.setRead(bean.getId());
					holder.tv_title.setTextColor(Color.GRAY);
					Intent intent = new Intent(context, NewsDetailActivity.class);
					intent.putExtra("data", bean);
					intent.putExtra("type", NewsDetailActivity.CMSTOP);
					context.startActivity(intent);
				}
			});
		} else if (type == NewsListFragment.TYPE_SHIPIN) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_news_4, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_playtime = (TextView) convertView.findViewById(R.id.tv_playtime);
				holder.img_link = (ImageView) convertView.findViewById(R.id.img_link);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.tv_title.setTextColor(Color.BLACK);
				holder.img_link.setVisibility(View.GONE);
				holder.tv_playtime.setText("");
				convertView.setOnClickListener(null);
			}
			
			holder.tv_title.setMinLines(2);
			holder.tv_title.setText(bean.getTitle());

			if (service.isRead(bean.getId())) {
				holder.tv_title.setTextColor(Color.GRAY);
			}
			
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = sdf.format(new Date(bean.getTimestamp() * 1000L));
			holder.tv_time.setText(formatDisplayTime(time));
			bean.setPubtime(time);
			
			int dur = bean.getPlayTime();
			// A duration of zero or less leaves the text the reset cleared, so no "00:00" appears.
			if (dur > 0) {
				holder.tv_playtime.setText(secToTime(dur));
			}
			
			if (!TextUtils.isEmpty(bean.getImage())) {
				holder.img_link.setVisibility(View.VISIBLE);
				// The placeholder is shown and the tag set to this item's URL before any lookup;
				// DownloadImageTask compares against that tag later.
				holder.img_link.setImageResource(R.drawable.loading_placeholder_big);
				holder.img_link.setTag(bean.getImage());
				Bitmap bitmap = LocalCache.getLocalBitmap(bean.getImage());
				if (bitmap != null) {
					holder.img_link.setImageBitmap(bitmap);
				} else {
					DownloadImageTask task = new DownloadImageTask(holder.img_link, bean.getImage());
					task.execute();
				}
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					service.setRead(bean.getId());
					holder.tv_title.setTextColor(Color.GRAY);
					Intent intent = new Intent(context, VedioActivity.class);
					intent.putExtra("data", bean);
					context.startActivity(intent);
				}
			});
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_news_1, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.img_hot = (ImageView) convertView.findViewById(R.id.img_hot);
				holder.img_link = (ImageView) convertView.findViewById(R.id.img_link);
				holder.tv_type = (ImageView) convertView.findViewById(R.id.tv_type);
				holder.img_vedio_play = (ImageView) convertView.findViewById(R.id.img_vedio_play);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.img_hot.setVisibility(View.INVISIBLE);
				holder.tv_title.setTextColor(Color.BLACK);
				holder.tv_type.setVisibility(View.GONE);
				holder.img_link.setVisibility(View.GONE);
				holder.img_vedio_play.setVisibility(View.GONE);
				convertView.setOnClickListener(null);
			}
			holder.tv_title.setMinLines(2);
			holder.tv_title.setText(bean.getTitle());
			if (service.isRead(bean.getId())) {
				holder.tv_title.setTextColor(Color.GRAY);
			}
			
			// 按内容类型显示角标：2 图集，4 视频，10 专题
			switch (bean.getModelid()) {
			case 2: 
				holder.tv_type.setVisibility(View.VISIBLE);
				holder.tv_type.setImageResource(R.drawable.ico_picture);
				break;
			case 4: 
				holder.tv_type.setVisibility(View.VISIBLE);
				holder.tv_type.setImageResource(R.drawable.ico_vedio);
				break;
			case 10: 
				holder.tv_type.setVisibility(View.VISIBLE);
				holder.tv_type.setImageResource(R.drawable.ico_special);
				break;

			default:
				break;
			}
			
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = sdf.format(new Date(bean.getTimestamp() * 1000L));
			holder.tv_time.setText(formatDisplayTime(time));
			bean.setPubtime(time);
			
			if (!TextUtils.isEmpty(bean.getImage())) {
				holder.img_link.setVisibility(View.VISIBLE);
				holder.img_link.setImageResource(R.drawable.loading_placeholder_big);
				holder.img_link.setTag(bean.getImage());
				Bitmap bitmap = LocalCache.getLocalBitmap(bean.getImage());
				if (bitmap != null) {
					holder.img_link.setImageBitmap(bitmap);
				} else {
					DownloadImageTask task = new DownloadImageTask(holder.img_link, bean.getImage());
					task.execute();
				}
				// The play overlay is shown only for model 4 and only when a thumbnail is present.
				if (bean.getModelid() == 4) {
					holder.img_vedio_play.setVisibility(View.VISIBLE);
				} else {
					holder.img_vedio_play.setVisibility(View.GONE);
				}
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					service.setRead(bean.getId());
					holder.tv_title.setTextColor(Color.GRAY);
					// Model 4 items open the video screen; everything else opens the detail screen
					// as CMSTOP content.
					if (bean.getModelid() == 4) {
						Intent intent = new Intent(context, VedioActivity.class);
						intent.putExtra("data", bean);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, NewsDetailActivity.class);
						intent.putExtra("data", bean);
						intent.putExtra("type", NewsDetailActivity.CMSTOP);
						context.startActivity(intent);
					}
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_title, tv_time, tv_playtime;
		ImageView img_hot, img_link, img_new, tv_type, img_vedio_play;
		View view_oval_up;
	}
	
	/**
	 * Loads one thumbnail off the UI thread. The WeakReference keeps a pending task from holding a
	 * discarded ImageView alive.
	 */
	class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		
		private WeakReference<ImageView> viewReference;
		private String url;
		
		public DownloadImageTask(ImageView view, String url) {
			viewReference = new WeakReference<ImageView>(view);
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			ImageView view = viewReference.get();
			Bitmap bitmap = null;
			// If the view has been rebound to another URL, the download is skipped. The cache is
			// checked again in case another task stored this URL in the meantime.
			if (view != null && ((String)view.getTag()).equals(url)) {
				bitmap = LocalCache.getLocalBitmap(url);
				if (bitmap == null) {
					Log.i("pic", url);
					bitmap = LocalCache.getBitmap(url);
				}
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView view = viewReference.get();
				// The bitmap is cached even when the view has moved on, so a later bind of this
				// URL gets a cache hit.
				LocalCache.setLocalBitmap(url, result);
				if (view != null && ((String)view.getTag()).equals(url)) {
					view.setImageBitmap(result);
				} else {
					cancel(true);
				}
			} else {
				cancel(true);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string and returns a label relative to now. Null or
	 * unparsable input returns "".
	 */
	public static String formatDisplayTime(String time) {
		String display = "";
		int tSec = 1000;
		int tMin = tSec * 60;
		int tHour = tMin * 60;
		final int tDay = tHour * 24;
		if (time != null) {
			try {
				SimpleDateFormat zeroDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date tDate = zeroDf.parse(time);
				Date today = new Date();
				SimpleDateFormat thisYearDf = new SimpleDateFormat("yyyy");
				SimpleDateFormat todayDf = new SimpleDateFormat("yyyy-MM-dd");
				// thisYear is January 1st 00:00 of the current year; yesterday is 1 ms before
				// today's midnight, so tDate.after(yesterday) means "today".
				Date thisYear = new Date(thisYearDf.parse(thisYearDf.format(today)).getTime());
				Date yesterday = new Date(todayDf.parse(todayDf.format(today)).getTime() - 1);
				Date dayBeforYes = new Date(yesterday.getTime() - tDay);
				if (tDate != null) {
					SimpleDateFormat halfDf = new SimpleDateFormat("MM-dd HH:mm");
					long dTime = today.getTime() - tDate.getTime();
					// Times before this year get the full date. Under a minute gives the just-now
					// text, and a negative dTime (a future time) also lands there. Under an hour
					// gives minutes, and today within 24 h gives hours: for example, 90 minutes
					// ago gives 5,400,000 / 3,600,000 = 1. Anything else gives "MM-dd HH:mm".
					if (tDate.before(thisYear))
						display = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(tDate);
					else {
						if (dTime < tMin)
							display = "刚刚";
						else if (dTime < tHour)
							display = Integer.toString((int) Math.ceil(dTime / tMin)) + "分钟前";
						else if (dTime < tDay && tDate.after(yesterday))
							display = Integer.toString((int) Math.ceil(dTime / tHour)) + "小时前";
						else
							display = halfDf.format(tDate);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return display;
	}
	
	/**
	 * Formats seconds as mm:ss below one hour, for example 125 gives "02:05". From one hour up it
	 * gives hh:mm:ss, for example 3725 gives hour 1, minute 62 % 60 = 2, second 3725 − 3600 − 120
	 * = 5, so "01:02:05". Zero or less gives "00:00", and 360,000 s or more (hour above 99) is
	 * capped at "99:59:59".
	 */
	public static String secToTime(int time) {
		String timeStr = null;
		int hour = 0;
		int minute = 0;
		int second = 0;
		if (time <= 0)
			return "00:00";
		else {
			minute = time / 60;
			if (minute < 60) {
				second = time % 60;
				timeStr = unitFormat(minute) + ":" + unitFormat(second);
			} else {
				hour = minute / 60;
				if (hour > 99)
					return "99:59:59";
				minute = minute % 60;
				second = time - hour * 3600 - minute * 60;
				timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
			}
		}
		return timeStr;
	}

	/**
	 * Pads 0–9 to two digits; negatives and values of 10 or more are returned unpadded.
	 */
	public static String unitFormat(int i) {
		String retStr = null;
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}
}
