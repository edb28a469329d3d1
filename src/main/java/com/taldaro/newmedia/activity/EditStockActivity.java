/*
 * Lets the user edit the locally stored stock watchlist: reorder it by dragging or pinning to the
 * top, tick entries for deletion, and open a per-stock alert screen. SqlService loads the rows
 * into stockList, and the adapter is built on that same list, so every adapter remove or insert
 * also reorders stockList. A copy taken on the first load is compared with stockList in onPause;
 * if the order differs, it is saved and an "action_stock_change" broadcast is sent. The activity
 * also listens for that broadcast and reloads. Deletions remove the local row and the list entry,
 * then start an UploadTask for each stock.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.UploadTask;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditStockActivity extends Activity {
   public static final String TAG = EditStockActivity.class.getSimpleName();
   private DragSortListView dslv;
   private StockEditAdapter mAdapter;
   private List<LocalStockBean> stockList;
   private SqlService sqlService;
   private LocalStockBean selectedStock;
	/**
	 * Snapshot of the list in the order first loaded. It is set only when still null, so later
	 * pauses always compare against the first order, not the last saved one.
	 */
	private List<LocalStockBean> origin_stocks;//从数据取出来的排序后的股票代码信息
	private JSONArray infoArray;
	/**
	 * Holds stock codes rather than positions, so a selection survives reordering and view
	 * recycling.
	 */
	private List<String> selectDelIds;//选中待删除的股票代码
	/**
	 * Receives results posted from worker runnables and applies them on the main thread.
	 */
	private MyHandler myHandler = new MyHandler(this);
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_edit_stock);
      // Both lists must exist before initData fills stockList and the adapter binds to it.
      stockList = new ArrayList<LocalStockBean>();
      selectDelIds=new ArrayList<String>();       
      initUI();
      initData();
   }
   
   @Override
   protected void onResume() {
	   super.onResume();
	   MobclickAgent.onResume(this);
   }
   
   @Override
   protected void onPause() {
      super.onPause();
      // Saving here covers every way of leaving the screen: the back button, finish(), or going to
      // the background.
      orderStocks(); // 退出时排序
      MobclickAgent.onPause(this);
   }
   
   @Override
   protected void onDestroy() {
	   //取消注册广播接收器
	  LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(this);
	  // Pairs with the registration in initUI. The receiver stays active while paused, so the
	  // broadcast sent by orderStocks also reaches this activity and triggers a reload.
	  broadcastManager.unregisterReceiver(mReceiver);
	  super.onDestroy();
   }
   
   private void initUI(){
      dslv = (DragSortListView) findViewById(R.id.dslv_stock);
      dslv.setDropListener(dropListener);
      dslv.setChoiceMode(DragSortListView.CHOICE_MODE_MULTIPLE);
      ImageButton backBtn=(ImageButton) findViewById(R.id.ib_back);
      backBtn.setOnClickListener(mClickListener);
      ImageButton delBtn=(ImageButton) findViewById(R.id.ib_del);
      delBtn.setOnClickListener(mClickListener);
      ImageButton selectBtn=(ImageButton) findViewById(R.id.btn_selectall);
      selectBtn.setOnClickListener(mClickListener);
      sqlService=new SqlService(this);
      //注册广播接收器，自选数据变化时，重新加载数据
      LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(this);
      IntentFilter intentFilter=new IntentFilter("action_stock_change");
      broadcastManager.registerReceiver(mReceiver, intentFilter);
   }
   
   /**
    * Refills stockList in place instead of replacing it, because the adapter keeps a reference to
    * this exact list object. Assigning a new list would leave the adapter showing stale rows.
    */
   private void initData(){
      SqlService service = new SqlService(this);
      stockList.clear();
      stockList.addAll(service.findMyStocks());
      if(origin_stocks==null){
    	  origin_stocks = new ArrayList<LocalStockBean>(stockList);
      }      
      if(mAdapter==null){
         mAdapter = new StockEditAdapter();
         dslv.setAdapter(mAdapter);
      }else{
         mAdapter.notifyDataSetChanged();
      }
   }
   
   private void orderStocks(){
      if(origin_stocks!=null && stockList!=null && //非初始值 
    		  !Arrays.equals(origin_stocks.toArray(), stockList.toArray())){//集合不相等 
         if(!sqlService.orderStock(stockList)){
            Toast.makeText(this, "排序失败", Toast.LENGTH_SHORT).show();
         }
         //发送广播通知自选页面数据已做出改变，刷新
         LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(this);
         broadcastManager.sendBroadcast(new Intent("action_stock_change"));
      }
   }
   
   private void delStock() {
      if(selectDelIds.isEmpty()){      
         Toast.makeText(this, "抱歉，没有选项可删除", Toast.LENGTH_SHORT).show();
      }else{
         AlertDialog.Builder builder=new AlertDialog.Builder(this);
         builder.setTitle("确定要删除吗？");
         builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               // Matches are gathered into a separate list first. mAdapter.remove changes
               // stockList, and removing while iterating over it would break the loop.
               List<LocalStockBean> list=new ArrayList<LocalStockBean>();
               for(LocalStockBean bean:stockList){
                	 if(selectDelIds.contains(bean.getCode())){
                		 list.add(bean);
                	 }
               }
               for(final LocalStockBean bean:list){
                  // The try block is per stock, so one failed delete shows a toast and the
                  // remaining stocks are still processed.
                  try {
                	  sqlService.delStock(bean);
                      mAdapter.remove(bean);
                      // 调用上传用户自选接口
               	      UploadTask uploadTask = new UploadTask(EditStockActivity.this,UploadTask.DEL_STOCK, bean.getCode());
                      uploadTask.execute();
                  } catch (Exception e) {
                     e.printStackTrace();
                     Toast.makeText(EditStockActivity.this, "删除失败:" +e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                  }
               }
               // Runs only when the user confirms; cancelling keeps the current selection.
               selectDelIds.clear();
            }
         });
         builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               
            }
         });
         builder.create().show();
      }
   }
   
	private View.OnClickListener mClickListener = new View.OnClickListener() {// 按钮点击监听
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_selectall:
				// Works as a toggle based on whether anything is selected. With 3 stocks and 1
				// ticked, a press clears the selection rather than ticking the other 2. With none
				// ticked, it ticks all 3.
				if(selectDelIds.isEmpty()){
					for(LocalStockBean bean:stockList){//全选
						selectDelIds.add(bean.getCode());
					}
				}else{//全不选
					selectDelIds.clear();
				}
				// Rows redraw their check state from selectDelIds in getView.
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.ib_back:
				finish();
				break;
			case R.id.ib_del:
				delStock();
				break;

			default:
				break;
			}
		}
	};
   
	/**
	 * 自定义适配器
	 *
	 */
	private class StockEditAdapter extends ArrayAdapter<LocalStockBean> {
		public StockEditAdapter() {
			// Backed directly by stockList, so remove and insert on this adapter edit the
			// activity's list.
			super(EditStockActivity.this, R.layout.list_edit_stock_item, stockList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			StockEditHolder holder;
			if (rowView == null) {
				rowView = LayoutInflater.from(EditStockActivity.this).inflate(
						R.layout.list_edit_stock_item, parent, false);
				holder = new StockEditHolder();
				TextView tv_name = (TextView) rowView
						.findViewById(R.id.tv_name);
				TextView tv_code = (TextView) rowView
						.findViewById(R.id.tv_code);
				ImageButton ib_alert = (ImageButton) rowView.findViewById(R.id.ib_alert);
				ImageButton ib_select = (ImageButton) rowView.findViewById(R.id.ib_select);
				ImageButton ib_top = (ImageButton) rowView.findViewById(R.id.ib_top);

				holder.tv_name = tv_name;
				holder.tv_code = tv_code;
				holder.ib_alert=ib_alert;
				holder.ib_top = ib_top;
				holder.ib_select = ib_select;

				rowView.setTag(holder);
			} else {
				holder = (StockEditHolder) rowView.getTag();
				// A recycled row still carries the previous stock's states and listener. They are
				// cleared here before binding the new bean.
				holder.ib_select.setSelected(false);
				holder.ib_alert.setSelected(false);
				holder.ib_top.setOnClickListener(null);
			}
			final LocalStockBean bean = stockList.get(position);			
			holder.ib_select.setSelected(selectDelIds.contains(bean.getCode()));
			holder.ib_select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v.isSelected()){//取消选中
						v.setSelected(false);						
						// Removes the code from the shared selection used by delStock and
						// select-all.
						selectDelIds.remove(bean.getCode());
					}else{//选中
						v.setSelected(true);
						selectDelIds.add(bean.getCode());
					}
				}
			});
			holder.ib_top.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Moves the row to the top. For example, [A,B,C] with C pinned becomes
					// [C,A,B]. The new order is saved on the next pause.
					mAdapter.remove(bean);
					mAdapter.insert(bean, 0);
				}
			});
			// The alert button shows as selected when the bean's push state is 1.
			holder.ib_alert.setSelected(bean.getPushState()==1);
			// Final copy of the position so the click listener can capture it.
			final int position_t = position;    
			holder.ib_alert.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Kept in selectedStock so the push-setting code can read the stock later.
					selectedStock=getItem(position_t);
					Intent intent=new Intent(EditStockActivity.this,StockAlertActivity.class);
					intent.putExtra("data",selectedStock);
					startActivity(intent);
				}
			});
			holder.tv_code.setText(bean.getCode());
			holder.tv_name.setText(bean.getName());

			return rowView;
		}

		class StockEditHolder {
			TextView tv_name, tv_code;
			ImageButton ib_select,ib_top,ib_alert;
		}
	}
	
	/**
	 * Takes a View so it can be bound as a click handler from a layout.
	 */
	public void notifyHint(View v){
		Toast toast = Toast.makeText(this, "涨跌超过7%自动提醒", 3000);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	
	private Runnable mSetupPublishTask=new Runnable() {
		
		@Override
		public void run() {
			Looper.prepare();
			// Captures the bean before the request so the handler flips the same bean even if
			// selectedStock changes meanwhile.
			LocalStockBean bean=selectedStock;
			int isSet=setupStockPublish();
			Message msg = myHandler.obtainMessage();
            msg.what = 1;
            // Carries setupStockPublish's result; MyHandler treats only 1 as success.
            msg.arg1=isSet;
            msg.obj=bean;
            myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	
	// 取消自选个股
	private class DelStockRunnable implements Runnable {
		private LocalStockBean bean;

		public DelStockRunnable(LocalStockBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {
			Looper.prepare();
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("userid", Constant
					.getUserID(EditStockActivity.this)));
			paramList.add(new BasicNameValuePair("secucodes", bean.getCode()));
			paramList.add(new BasicNameValuePair("apptype", "1"));

			NetWork.getData(EditStockActivity.this,
					"http://mobile.app.example/app/xwzx/?mod=stock&code=del",
					null);
			myHandler.sendEmptyMessage(2);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Static, holding the activity only through a WeakReference, so queued messages do not keep
	 * the activity alive.
	 */
	private static class MyHandler extends Handler {
		WeakReference<EditStockActivity> weakReference;

		public MyHandler(EditStockActivity activity) {
			weakReference = new WeakReference<EditStockActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if(msg.arg1==1){
					LocalStockBean bean=(LocalStockBean) msg.obj;
					// On success the push state toggles between 0 and 1, is saved locally, and the
					// list reloads to show it.
					bean.setPushState(bean.getPushState()==0?1:0);
					weakReference.get().sqlService.pushStock(bean);
					weakReference.get().initData();
				}
				Toast.makeText(weakReference.get(), (msg.arg1==1)?"设置成功":"设置失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:

				break;
			}
		}
	}
	
	/**
	 * Returns 0 unless the network is up and the JSON reply's "data" field parses. Any exception
	 * leaves the result at 0.
	 */
	protected int setupStockPublish(){
		int result = 0;
		if (NetWork.checkActiveNetwork(EditStockActivity.this)) {// 若网络可用
			

			try {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("type", "5"));
				paramList
						.add(new BasicNameValuePair("flag", selectedStock.getPushState()==0?"1":"0"));
				paramList.add(new BasicNameValuePair("secucodes", selectedStock.getCode()));

				String ret = NetWork.getData(EditStockActivity.this,
						"http://mobile.app.example/app/xwzx/?mod=device&code=push",
						paramList);

				Log.i("stock_push", ret);
				JSONObject jsonObject = new JSONObject(ret);
				result = jsonObject.getInt("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(EditStockActivity.this, R.string.setNetwork,
					Toast.LENGTH_LONG).show();
		}
		
		return result;
	}
   
   /**
    * 实现对自选股拖拽功能的Listener
    */
   private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
      
      @Override
      public void drop(int from, int to) {
         // Removes the row, then inserts it at the target position. For example, [A,B,C] with from
         // 0 and to 2 gives [B,C] and then [B,C,A].
         if (from != to) {
            LocalStockBean bean = stockList.get(from);
            mAdapter.remove(bean);
            mAdapter.insert(bean, to);
         }
      }
   };
   
	/**
	 * 接收广播，当自选股信息改变后，重新加载
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads whenever any sender reports a watchlist change, including this activity's
			// own orderStocks.
			initData();
		}
	};
	
}
