/*
 * Shows two three-column grids of topic tiles: the user's own topics and the hot topics, leaving
 * out those for which findTopic is true. Tapping a tile moves it to the other grid. A bitmap
 * snapshot of the tile is animated from its position to the next free cell of the target grid,
 * while the real tile is added to that grid. The tap also updates SqlService, starts an
 * UploadTask, and broadcasts "action_topic_change". A shared isMoving flag ignores further taps
 * until the running animation ends.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldaro.newmedia.bean.TopicBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.UploadTask;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class EditTopicActivity extends Activity{
	
	private SqlService sqlService;
	private GridLayout grid_custom,grid_hot;
	private List<TopicBean> list_custom,list_hot;
	/**
	 * Window width in pixels from Constant. getLP derives tile sizes from it, so it must be set
	 * before any tile is added.
	 */
	private int width=0;
	/**
	 * Set at the start of a move and cleared in onAnimationEnd, so only one tile moves at a time.
	 */
	private boolean isMoving=false;
	/**
	 * Overlay view that shows the moving tile's snapshot during the animation.
	 */
	private ImageView image_cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_topic);
		grid_custom=(GridLayout) findViewById(R.id.grid_custom);
		grid_hot=(GridLayout) findViewById(R.id.grid_hot);
		image_cache=(ImageView) findViewById(R.id.image_cache);
		sqlService=new SqlService(this);
		width = Constant.getWindowsWidth(this);
		loadTopic();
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void loadTopic(){
		//获取自定义板块和热门板块数据
		list_custom=new ArrayList<TopicBean>();
		list_hot=new ArrayList<TopicBean>();
		// Any exception stops loading the remaining tiles, but tiles already added stay on screen.
		try {
			list_custom=sqlService.findMyTopic();
			list_hot=sqlService.findAllTopic();
			//在界面上显示自定义板块
			for(TopicBean topic_custom:list_custom){
				addCustomTopic(topic_custom);
			}
			//在界面上显示热门板块
			for(TopicBean topic_hot:list_hot){
				// Hot topics for which findTopic(id) is true are not added to the hot grid.
				if(!sqlService.findTopic(topic_hot.getId())){
					addHotTopic(topic_hot);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addCustomTopic(final TopicBean bean){
		final RelativeLayout rl = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.layout_topic_item2, null);
        LinearLayout layout_topic=(LinearLayout) rl.findViewById(R.id.layout_topic);
        final TextView tv_topic= (TextView) rl.findViewById(R.id.tv_topic_name);
        ImageView img_new=(ImageView) rl.findViewById(R.id.img_new);
        tv_topic.setText(bean.getName());
        tv_topic.setSingleLine();
        // The "new" marker appears only when Constant.isInAMonth accepts the topic's hot value.
        if(Constant.isInAMonth(bean.getHot())){
        	img_new.setVisibility(View.VISIBLE);
        }
        layout_topic.setSelected(false);
        layout_topic.setPadding(0, 5, 0, 5);
        rl.setLayoutParams(getLP());
        rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//点击进入热门板块
				if(!isMoving){
					isMoving=true;
					int[] loc_hot=new int[2];
					grid_hot.getLocationInWindow(loc_hot);
					int[] loc_custom=new int[2];
					rl.getLocationInWindow(loc_custom);
					// The destination is the cell after the hot grid's last child. For example,
					// with 4 children the column is 4%3=1 and the row is 4/3+1=2.
					int column=grid_hot.getChildCount()%3;
					int row=grid_hot.getChildCount()/3+1;
					GridLayout.LayoutParams gl=getLP();
					// Each column spans leftMargin+width+rightMargin. With a width of 1080 that is
					// 3+354+3=360, so column 1 gives x=3+360=363, measured from the window's left
					// edge.
					int x=gl.leftMargin+(gl.leftMargin+gl.width+gl.rightMargin)*column;
					int y=loc_hot[1]+gl.topMargin+(gl.topMargin+gl.height+gl.bottomMargin)*(row-1);
					// The offsets are the target minus the tile's own window position, because the
					// snapshot starts where the tile is.
					Animation anim=new TranslateAnimation(0,x-loc_custom[0],0,y-loc_custom[1]);
					anim.setDuration(250);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
							// The source tile is emptied but kept until the animation ends, so the
							// grid does not reflow mid-move. The real tile is added to the target
							// grid at once.
							rl.removeAllViewsInLayout();
							addHotTopic(bean);
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							//恢复到初始区域
							grid_custom.removeView(rl);
							image_cache.setImageBitmap(null);
							isMoving=false;
						}
					});
					int[] loc=new int[2];
					findViewById(R.id.frame).getLocationInWindow(loc);
					// Padding places the snapshot over the tile. The vertical padding is relative
					// to the top of R.id.frame.
					image_cache.setPadding(loc_custom[0], loc_custom[1]-loc[1], 0, 0);
					rl.setDrawingCacheEnabled(true);
					// The bitmap is taken while the drawing cache is enabled; the cache is
					// switched off again right after.
					Bitmap bmp=Bitmap.createBitmap(rl.getDrawingCache());
					image_cache.setImageBitmap(bmp);
					rl.setDrawingCacheEnabled(false);
					image_cache.startAnimation(anim);
					//更新板块数据到sql
					sqlService.deleteTopic(bean);
					UploadTask uploadTask=new UploadTask(EditTopicActivity.this,UploadTask.DEL_TOPIC,bean.getId());
					uploadTask.execute();
					LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(EditTopicActivity.this);
					broadcastManager.sendBroadcast(new Intent("action_topic_change"));
				}
			}
		});
        grid_custom.addView(rl);
	}
	
	private void addHotTopic(final TopicBean bean){
		final RelativeLayout rl = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.layout_topic_item2, null);
        LinearLayout layout_topic=(LinearLayout) rl.findViewById(R.id.layout_topic);
        final TextView tv_topic= (TextView) rl.findViewById(R.id.tv_topic_name);
        ImageView img_new=(ImageView) rl.findViewById(R.id.img_new);
        tv_topic.setText(bean.getName());
        tv_topic.setSingleLine();
        if(Constant.isInAMonth(bean.getHot())){
        	img_new.setVisibility(View.VISIBLE);
        }
        layout_topic.setSelected(false);
        layout_topic.setPadding(0, 5, 0, 5);
        rl.setLayoutParams(getLP());
        rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//点击进入自定义板块
				if(!isMoving){
					isMoving=true;
					int[] loc_hot=new int[2];
					rl.getLocationInWindow(loc_hot);
					int[] loc_custom=new int[2];
					grid_custom.getLocationInWindow(loc_custom);
					// Same cell arithmetic as the custom-to-hot move, computed against the custom
					// grid's child count.
					int column=grid_custom.getChildCount()%3;
					int row=grid_custom.getChildCount()/3+1;
					GridLayout.LayoutParams gl=getLP();
					int x=gl.leftMargin+(gl.leftMargin+gl.width+gl.rightMargin)*column;
					int y=loc_custom[1]+gl.topMargin+(gl.topMargin+gl.height+gl.bottomMargin)*(row-1);
					Animation anim=new TranslateAnimation(0,x-loc_hot[0],0,y-loc_hot[1]);
					anim.setDuration(250);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
							rl.removeAllViewsInLayout();
							addCustomTopic(bean);
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							//恢复到初始区域
							grid_hot.removeView(rl);
							image_cache.setImageBitmap(null);
							isMoving=false;
						}
					});
					int[] loc=new int[2];
					findViewById(R.id.frame).getLocationInWindow(loc);
					image_cache.setPadding(loc_hot[0], loc_hot[1]-loc[1], 0, 0);
					rl.setDrawingCacheEnabled(true);
					Bitmap bmp=Bitmap.createBitmap(rl.getDrawingCache());
					image_cache.setImageBitmap(bmp);
					rl.setDrawingCacheEnabled(false);
					image_cache.startAnimation(anim);
					//更新板块数据到sql
					sqlService.addTopic(bean);
					UploadTask uploadTask=new UploadTask(EditTopicActivity.this,UploadTask.ADD_TOPIC,bean.getId());
					uploadTask.execute();
					LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(EditTopicActivity.this);
					broadcastManager.sendBroadcast(new Intent("action_topic_change"));
				}
			}
		});
        grid_hot.addView(rl);
	}
	
	/**
	 * Builds fresh params for each tile because a params object cannot be shared between views.
	 * Width is a third of the window minus 6 for the margins, and height is half the width; for
	 * example, 1080 gives 354 by 177.
	 */
	private GridLayout.LayoutParams getLP(){
		GridLayout.LayoutParams gl=new GridLayout.LayoutParams();
		gl.width=width/3-6;
		gl.height=gl.width/2;
		gl.leftMargin=3;
        gl.rightMargin=3;
        gl.topMargin=3;
        gl.bottomMargin=3;
        return gl;
	}
	
	/**
	 * 返回上一级
	 * @param v
	 */
	public void goBack(View v){
		// Takes a View so it can be bound as a layout click handler; it only closes the screen.
		finish();
	}
}
