/*
 * A settings screen that stores the article font size in shared preferences, switches push
 * notifications on and off both in the local database and on the server, checks the server for a
 * newer app version, and closes on a rightward swipe. onCreate wires the views, restores the font
 * choice, seeds and reads the local push rows, and starts versionTask on a worker thread. That
 * thread reports back through mHandler, which runs on the main thread and sets isNeedUp for
 * checkUpdate. Push toggles first write the local row for type "1" with "0" as its second
 * argument. AsyncChangePush then sends the request and writes the server's answer with "1".
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.bean.LocalPushStateBean;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MoreActivity extends Activity implements OnTouchListener{

	private SharedPreferences sp;

	private ImageButton btn_font_s, btn_font_m, btn_font_l;
	private ImageView btn_switch_push;
	
	private SqlService service;
	
	private boolean isNeedUp = false;
	
	private TextView tv_isneedup;
	
	
	
	/**
	 * Distances are in raw screen pixels; speeds are in pixels per second, because both velocity
	 * getters call computeCurrentVelocity(1000).
	 */
	private static final int XDISTANCE_MIN = 250; // 滑动的最小距离 
	private static final int YDISTANCE_MIN = 60; // 滑动的最小距离 
	private static final int XSPEED_MIN = 250; // 滑动的最小速度 
	private static final int YSPEED_MIN = 250; // 滑动的最小速度 
	private VelocityTracker mVelocityTracker; // 用于判断甩动手势 
	private float xDown, xMove,yDown, yMove;//按下时的x,y坐标;滑动时的X,Y坐标
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event, including ACTION_DOWN, is fed to the tracker before the switch, so the
		// speeds cover the whole gesture since the finger went down.
		createVelocityTracker(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			//当手指按下时，记录按下时的X坐标
			//xDown获得按下时相对于屏幕的X坐标
			xDown=event.getRawX();
			yDown=event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			//当手指滑动时，记录手指滑动时的x坐标
			xMove=event.getRawX();
			yMove=event.getRawY();
			//滑动的距离 
			int distanceX = (int) (xMove - xDown); 
			int distanceY = (int) (yMove - yDown); 
			//获取顺时速度 
			int xSpeed = getScrollVelocity(); 
			int ySpeed = getYScrollVelocity(); 
			//当滑动的距离大于我们设定的最小距离且滑动的瞬间速度大于我们设定的速度时， 
			  //结束当前activity，返回上一个界面
			if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN && event.getPointerCount()==1&& distanceY<YDISTANCE_MIN&& ySpeed<YSPEED_MIN) { 
				    
				  // Worked case: down at (100,300), move to (400,320) with one finger, x speed 800
				  // and y speed 100 gives distanceX 300>250 and distanceY 20<60, so the screen
				  // closes. Leftward swipes give a negative distanceX and never close it.
				  // distanceY is signed, so only downward drift of 60 px or more blocks the swipe.
				  finish();
				  
					
				} 
			
			break;
		case MotionEvent.ACTION_UP:
			//当手指抬起时，也需要释放VelocityTracker 
			recycleVelocityTracker();
			// The next ACTION_DOWN obtains a fresh tracker through createVelocityTracker.
			break;
		}
		// Returning false leaves each event to the layout's own handling.
		return false;
	}
	
	/** 
	 * 创建VelocityTracker 
	 */ 
	private void createVelocityTracker(MotionEvent event) { 
	// The tracker is obtained lazily, so after each recycle the first event of the next gesture
	// starts a new one.
	if (mVelocityTracker == null) { 
	mVelocityTracker = VelocityTracker.obtain(); 
	}
	//向VelocityTracker中添加MotionEvent
	mVelocityTracker.addMovement(event); 
	} 
	/** 
	 * 释放VelocityTracker 
	 */ 
	private void recycleVelocityTracker() { 
		//回收VelocityTracker对象
	mVelocityTracker.recycle(); 
	mVelocityTracker = null; 
	} 
	/** 
	 * 获取手指在content界面滑动的速度。 
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。 
	 */ 
	private int getScrollVelocity() { 
	   //初始化当前速度的单位
	mVelocityTracker.computeCurrentVelocity(1000); 
	//返回默认路径中当前触摸的速度。
    int velocity = (int) mVelocityTracker.getXVelocity(); 
	// The sign is dropped here, so direction comes only from distanceX in onTouch.
	return Math.abs(velocity); 
	} 
	
	/**
	 * Same as getScrollVelocity but on the vertical axis; it recomputes over the same tracked
	 * events.
	 */
	private int getYScrollVelocity() { 
		   //初始化当前速度的单位
		mVelocityTracker.computeCurrentVelocity(1000); 
		//返回默认路径中当前触摸的速度。
	    int yvelocity = (int) mVelocityTracker.getYVelocity(); 
		return Math.abs(yvelocity); 
		} 
	
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
		// The same preferences file and "font_size" key are written by changeFontsize.
		sp = getSharedPreferences("com.taldaro.newmedia",Context.MODE_PRIVATE);
		service = new SqlService(this);
		
		btn_font_s = (ImageButton) findViewById(R.id.btn_font_s);
		btn_font_m = (ImageButton) findViewById(R.id.btn_font_m);
		btn_font_l = (ImageButton) findViewById(R.id.btn_font_l);
		btn_switch_push = (ImageView) findViewById(R.id.btn_switch_push);
		LinearLayout ly_more = (LinearLayout)findViewById(R.id.ly_more);
		tv_isneedup = (TextView)findViewById(R.id.tv_isneedup);
		
		//修改手势滑动返回
		ly_more.setLongClickable(true);
		// The layout is made long-clickable before the listener is set. Otherwise a non-clickable
		// view that declines ACTION_DOWN would not receive the following ACTION_MOVE events.
		ly_more.setOnTouchListener(this);
		
		// Missing preference defaults to 16, the medium button. Any stored value other than 14, 16
		// or 18 leaves no button selected.
		int fontSize = sp.getInt("font_size", 16);
		
		switch(fontSize){
		case 14:
			btn_font_s.setSelected(true);
			break;
		case 16:
			btn_font_m.setSelected(true);
			break;
		case 18:
			btn_font_l.setSelected(true);
			break;
		}
		
		refreshPushInfo();
		
		//checkversion
        new Thread(versionTask).start();  
	}

    /* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
    @Override
	protected void onResume() {
		super.onResume();
		// The analytics session is opened here and closed in onPause, so the two calls must stay
		// paired.
		MobclickAgent.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void refreshPushInfo(){
		// The switch shows "on" unless a stored row for type "1" has operate state "0".
		btn_switch_push.setSelected(true);
		HashMap<String,LocalPushStateBean> map =service.findLocalPushStateBeanList();
		// With no rows, types 1 to 4 are seeded and their server state is fetched. When map is
		// null the method returns after seeding, leaving the switch on.
		if(map == null||map.size()<=0){
			service.insertLocalPushState(new String[]{"1","2","3","4"});
			updatePushState();
		}
		if(map == null){
			return;
		}
		if(map.containsKey("1")){
			if(map.get("1").getOperateState().equals("0")){
				btn_switch_push.setSelected(false);
			}
		}else{
			service.insertLocalPushState(new String[]{"1"});
		}
	}
	
	private void updatePushState(){
		
		// Offline, nothing is fetched and the seeded rows stay as inserted.
		if(!NetWork.checkActiveNetwork(this)){
			return;
		}
		
		new Thread(){
			public void run() {
				super.run();
				
				// Each slot defaults to "0". If the type 3 request throws, the loop stops and
				// types 3 and 4 are recorded as "0".
				String[] res = new String[]{"0","0","0","0"};
				
				try{
					// Loop index i is the push type sent to the server; its answer goes into
					// res[i-1].
					for (int i = 1; i <= 4; i++) {

						List<NameValuePair> list = new ArrayList<NameValuePair>();
						list.add(new BasicNameValuePair("type", Integer
								.valueOf(i).toString()));
						list.add(new BasicNameValuePair("flag", "1"));
						String result = NetWork
								.getData(
										MoreActivity.this,
										"http://mobile.newsapp.example/app/xwzx/?mod=device&code=push",
										list);
						if (!TextUtils.isEmpty(result)) {
							JSONObject rootJsonObject = new JSONObject(result);
							if ("0".equals(rootJsonObject.getString("ret"))) {
							 res[i-1] = rootJsonObject.getString("data");
							}
						}

					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// A SqlService of its own: the screen's, used meanwhile on the main thread, shares one database it closes.
					SqlService service = new SqlService(MoreActivity.this);
					// Running in finally means all four rows are updated even when the requests
					// fail.
					for(int i=1;i<=4;i++){
						service.updateLocalPushStateByPushtype(Integer.valueOf(i).toString(), "1", res[i-1]);
					}
				}
				
			}
		}.start();
	}
	
	
	public void goBack(View v){
		finish();
	}
	
	AsyncChangePush push;
	
	public void changePush(View v){
		
		// A new task is created on each tap because an AsyncTask instance can be executed only
		// once.
		push = new AsyncChangePush();
		
		// The switch flips at once and the local row is written before the network call;
		// onPostExecute later overwrites it with the server's answer.
		if(btn_switch_push.isSelected()){//关闭状态 box_switch_off
			btn_switch_push.setSelected(false);
			service.updateLocalPushStateByPushtype("1", "0", "0");
			push.execute(new String[]{"1","0"});
		}else{
			btn_switch_push.setSelected(true);
			service.updateLocalPushStateByPushtype("1", "0", "1");
			push.execute(new String[]{"1","1"});
		}
	}
	
	public void aboutMe(View v){
		
		startActivity(new Intent(this,AboutActivity.class));
	}

	public void checkUpdate(View v){
		// isNeedUp is set only by mHandler after versionTask finishes, so a tap before then shows
		// the no-update toast.
		if(isNeedUp){
			 //对话框 
			new AlertDialog.Builder(this).setMessage(R.string.new_version)
			     .setPositiveButton(getString(R.string.update_now),
	                new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int which) {
		                         Intent intent = new Intent();
		                         intent.setAction("android.intent.action.VIEW");
		                         // versioninfo[2] is the "url" field of the server's version JSON.
		                         Uri content_url = Uri.parse(versioninfo[2]);
		                         intent.setData(content_url);
		                         startActivity(intent);
		                         dialog.dismiss();
		                      }
		               }).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		}else{
			Toast.makeText(this, R.string.no_update, Toast.LENGTH_SHORT).show();					
		}
	}
	
	/**
	 * The tapped view decides the size; an unrecognised id keeps the default of 16. commit writes
	 * synchronously before returning.
	 */
	public void changeFontsize(View v){
		btn_font_s.setSelected(false);
		btn_font_m.setSelected(false);
		btn_font_l.setSelected(false);
		v.setSelected(true);
		int fontSize = 16;
		switch(v.getId()){
		case R.id.btn_font_s:
			fontSize = 14;
			break;
		case R.id.btn_font_m:
			fontSize = 16;
			break;
		case R.id.btn_font_l:
			fontSize = 18;
			break;
		}
		
		Editor editor = sp.edit();
		editor.putInt("font_size", fontSize);
		editor.commit();
	}
	
	/**
	 * doInBackground runs off the main thread; onPostExecute applies its result on the main thread
	 * using the activity's service.
	 */
	private class AsyncChangePush extends AsyncTask<String, Integer, String[]>{


		@Override
		protected void onPostExecute(String[] result) {
			
			// result[0] is the push type sent and result[1] the server's data, or "0" on any
			// failure.
			service.updateLocalPushStateByPushtype(result[0], "1", result[1]);
		}

		@Override
		protected String[] doInBackground(String... param) {
	//		"0" - "关闭成功";
	//		"1" - "开启成功";
			String res[] = new String[]{param[0],"0"};
			// res starts as [type, "0"], so an empty reply, a ret other than "0" or an exception
			// all record "0".
			try{
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("type", param[0]));
				list.add(new BasicNameValuePair("flag", param[1]));
				String result = NetWork.getData(MoreActivity.this,
						"http://mobile.newsapp.example/app/xwzx/?mod=device&code=push", list);
				if (!TextUtils.isEmpty(result)) {
					JSONObject rootJsonObject = new JSONObject(result);
					if ("0".equals(rootJsonObject.getString("ret"))) {
						res[1] = rootJsonObject.getString("data");
						//0 关闭，  1开启push通知
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return res;
		}
	}
	
    /**
     * Written on the versionTask thread and read on the main thread in mHandler and the update
     * dialog. It is null when the server answers "no value" and holds code, version and url
     * otherwise.
     */
    private String[] versioninfo;  
    //定义Handler对象  
    final Handler mHandler = new Handler(){  
        //创建处理消息的函数:   
        public void handleMessage(Message msg){  
              // The handler is built during field initialisation on the main thread, so this runs
              // there. Only message 1 is handled; message 2 from a failed check is ignored, which
              // leaves isNeedUp false.
              if(msg.what == 1)  
              {  
            	  // A three-element array means the server's JSON was parsed, so the label turns
            	  // red and tapping opens the update dialog.
            	  if(versioninfo!=null && versioninfo.length>=3){
            		  isNeedUp = true;
            		  tv_isneedup.setText("检测到新版本，点击更新");
            		  tv_isneedup.setTextColor(Color.RED);            		  
            	  }else{
            		  isNeedUp = false;
            	  }
                 
                  //清除线程  
                  mHandler.removeCallbacks(versionTask);   
              }        
        }  
    };  
   //查询新版本线程  
   private Runnable versionTask = new Runnable(){  
      public void run(){                
            Looper.prepare(); 
            try {  
                PackageManager pm = MoreActivity.this.getPackageManager();  
                // The installed versionCode, as a string, is sent as "in1" with "NewMedia" as
                // "in0".
                PackageInfo pi= pm.getPackageInfo("com.taldaro.newmedia.activity", 0);  
                String nowversionName = String.valueOf(pi.versionCode);   
                if(TextUtils.isEmpty(nowversionName)){  
                     nowversionName = "0";  
                } 
              SoapObject request = new SoapObject("http://newStockMobileClient.service.newsapp.example","getApp_android_version"); 
      
                request.addProperty("in0","NewMedia");  
                request.addProperty("in1",nowversionName); 
              SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
                
              envelope.bodyOut = request;  
              envelope.dotNet = true;   
              envelope.setOutputSoapObject(request);  
              //通过网址传递soap协议  
              HttpTransportSE ht = new HttpTransportSE("http://service.newsapp.example//ws/NewStockMobileClientService"); 
              ht.debug = true;  
              ht.call("http://newStockMobileClient.service.newsapp.example#getApp_android_version", envelope);  
              // The answer is the first property of the SOAP response body, either "no value" or a
              // JSON object.
              String strResult = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
            	
            	if("no value".equals(strResult)){
            		versioninfo = null;
            	}else{
	                //版本信息为JSON：code、version、url
	                JSONObject root = new JSONObject(strResult);
	                String codeString = root.getString("code");
	                String version = root.getString("version");
	                String appurl = root.getString("url");
	                versioninfo = new String[3];
	                versioninfo[0] = codeString;
	                versioninfo[1] = version;
	                versioninfo[2] = appurl;
        	}
            
                // Message 1 is sent only after versioninfo is assigned, so the handler sees the
                // finished array.
                Message msg = mHandler.obtainMessage();  
                msg.what =1;  
                mHandler.sendMessage(msg);
                
            } catch (Exception e) {  
                e.printStackTrace();  
                // Any failure, whether network, SOAP or JSON, ends here and sends message 2.
                Message msg = mHandler.obtainMessage();  
                msg.what =2;  
                mHandler.sendMessage(msg);  
            }   

            // The prepared looper is quit before loop() runs, so loop() returns at once and the
            // thread ends.
            Looper.myLooper().quit();
            Looper.loop();
          }  
       };
	
}
