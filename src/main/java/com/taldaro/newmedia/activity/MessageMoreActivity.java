/*
 * Shows a pull-to-refresh list of either stock announcements for the user's saved stocks or news
 * items, chosen by the int extra TYPE in the launching intent. A refresh runs mTasks on a plain
 * thread, which resets paging and fills list_cache; mHandler message 0 then swaps that list into
 * list_news and sets a new adapter. Load-more runs GetMoreTask, which appends the next page to
 * list_news. Tapping an announcement opens its PDF from external storage under stcn/, downloading
 * it first through pdfTasks, which reports back with message 1; tapping a news item opens
 * NewsDetailActivity. Refresh and load-more share the paging cursors page and lasttime, and a fast
 * rightward swipe on the list finishes the activity.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.FileUtils;
import com.taldaro.newmedia.util.HttpDownLoader;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.taldaro.newmedia.view.PullDownListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.vudroid.pdfdroid.PdfViewerActivity;

public class MessageMoreActivity extends Activity implements PullDownListView.OnRefreshListener,
        View.OnTouchListener {
    /**
     * Minimum horizontal speed in pixels per second, as getScrollVelocity measures it with a 1000
     * ms unit, for a swipe to close the activity.
     */
    private static final int XSPEED_MIN =250;
    /**
     * Minimum rightward travel in raw pixels for that swipe; a move from x=100 to x=550 gives 450
     * and passes.
     */
    private static final int XDISTANCE_MIN = 400;
    /**
     * Created on the first touch event and released on ACTION_UP, so it is null between gestures.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * 公告
     */
    public static final int GONGGAO = 0;
    /**
     * 要闻
     */
    public static final int YAOWEN = 1;
    /**
     * Intent extra key read in onCreate; its value selects GONGGAO or YAOWEN.
     */
    public static final String TYPE = "type";
    private int type = GONGGAO;
    private PullDownListView pdlv;
    private ListView listView;
    private CustomProgressDialog progressDialog;
    /**
     * Next announcement page to request; getGonggao sends it and then increments it, so a refresh
     * resets it to 1 first.
     */
    private int page = 1;
    /**
     * News paging cursor: 0 fetches the newest items, and later calls fetch items older than the
     * last one already shown.
     */
    private double lasttime = 0;
    /**
     * Backing list of the adapter; it is replaced in mHandler and appended to in
     * GetMoreTask.onPostExecute, both on the UI thread.
     */
    private List<BulletinBean> list_news;
    /**
     * Hand-off slot between the refresh thread and mHandler message 0.
     */
    private List<BulletinBean> list_cache;
    private MessageAdapter mAdapter;
    private SqlService sqlService;
    /**
     * Id of the announcement whose PDF is being fetched; set on item click and read both by
     * pdfTasks and by mHandler when the result arrives.
     */
    private String pdf_bulletinid;
    private String pdf_url;

    /**
     * Refresh job, started on a new thread from initAPP, that loads the first page for the current
     * type.
     */
    private Runnable mTasks = new Runnable() {
        public void run() {
            Looper.prepare();
            switch (type) {
                case GONGGAO:
                    // Resetting before the fetch makes a refresh always load page 1.
                    page = 1;

                    list_cache = getGonggao();
                    break;
                case YAOWEN:
                    // Resetting the cursor to 0 makes a refresh load the newest news items.
                    lasttime = 0;
                    list_cache = getYaowen();
                    break;

            }
            // Runs on the worker thread. The list is handed to the UI thread in list_cache, and
            // mHandler message 0 puts it in list_news.
            isLoadingMore = false;
            progressDialog.dismiss();
            mHandler.sendEmptyMessage(0);
            Looper.myLooper().quit();
            Looper.loop();
        }

    };

    /**
     * Downloads the clicked announcement's PDF to stcn/<id>.PDF and posts message 1 with the
     * downloader's int result in arg1.
     */
    private Runnable pdfTasks = new Runnable() {
        public void run() {
            Looper.prepare();

            HttpDownLoader downloader = new HttpDownLoader();
            int result = downloader.downFile(pdf_url, "stcn/",
                    pdf_bulletinid + ".PDF");
            Message msg = mHandler.obtainMessage(1);
            msg.arg1 = result;
            mHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }

    };


    /**
     * Created while the activity is constructed on the UI thread, so both messages are handled
     * there and can touch views.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                list_news = list_cache;
                // Each request asks for 15 items, so a shorter page means there is nothing further
                // and load-more is switched off.
                if (list_news.size() < 15) {
                    pdlv.setMore(false);
                }
                // A new adapter is set rather than notified because list_news now refers to a
                // different list object.
                mAdapter = new MessageAdapter();
                listView.setAdapter(mAdapter);
                pdlv.onRefreshComplete();
            } else if (msg.what == 1) {
                // Rebuilds the same path that pdfTasks wrote to.
                String SDPATH = Environment.getExternalStorageDirectory() + "/";
                File file = new File(SDPATH + "stcn/" + pdf_bulletinid + ".PDF");
                // arg1 carries the download result
                switch (msg.arg1) {
                    // Negative results show an error and remove any partial file; 0 and 1 both
                    // open the file.
                    case -2:
                    case -1:

                        Toast.makeText(MessageMoreActivity.this,
                                "下载出错,目前只支持SD卡下载",
                                Toast.LENGTH_SHORT).show();
                        // Deleting keeps a partial file from passing the isFileExist check on the
                        // next click, which would open it without downloading.
                        if (file.exists()) {
                            file.delete();
                        }
                        progressDialog.dismiss();
                        break;
                    case 0:
                        showPDF(file);
                        break;
                    case 1:
                        showPDF(file);
                        break;

                }
            }
        }
    };

    private float xDown;
    private float xMove;
    private float yDown;
    private float yMove;

    /**
     * Returns false so the list still scrolls and handles item clicks; the gesture only closes the
     * activity when every swipe condition holds.
     */
    public boolean onTouch(View v, MotionEvent event) {

        createVelocityTracker(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDown = event.getRawX();
                yDown = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                xMove = event.getRawX();
                yMove = event.getRawY();
                //滑动的距离
                int distanceX = (int) (xMove - xDown);
                int distanceY = (int) Math.abs(yMove - yDown);
                //获取顺时速度
                int xSpeed = getScrollVelocity();
                int ySpeed = getYScrollVelocity();
                // For 450 px right, 40 px vertical, x speed 800 and y speed 100, every condition
                // holds and finish is called. A two-finger move, or one with more vertical than
                // horizontal travel, never closes.
                if (distanceX > XDISTANCE_MIN&&xSpeed>XSPEED_MIN
                        && event.getPointerCount() == 1&&distanceY<300&&distanceY<distanceX&&ySpeed<xSpeed) {
                    finish();
                }
                break;
            case MotionEvent.ACTION_UP:
                recycleVelocityTracker();
                break;
        }


        return false;
    }

    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * Only called on ACTION_UP; the next ACTION_DOWN gets a new tracker through
     * createVelocityTracker.
     */
    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * 获取手指在content界面滑动的速度。
     *
     * @return 滑动速度，以每秒钟移动了多少像素值为单位。
     */
    private int getScrollVelocity() {
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }
    /**
     * 获取手指在content界面上下滑动的速度。
     *
     * @return 滑动速度，以每秒钟移动了多少像素值为单位。
     */
    private int getYScrollVelocity() {
        mVelocityTracker.computeCurrentVelocity(1000);
        int yvelocity = (int) mVelocityTracker.getYVelocity();
        return Math.abs(yvelocity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_more);

        // The activity must be started with an extras bundle; if TYPE is absent from it, getInt
        // returns 0, which is GONGGAO.
        type = getIntent().getExtras().getInt(TYPE);
        // initUI must run first because initAPP uses progressDialog and pdlv.
        initUI();
        initAPP();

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

    private void initUI() {

        list_news = new ArrayList<BulletinBean>();
        pdlv = (PullDownListView) findViewById(R.id.pulldownview);
        pdlv.setRefreshListener(this);
        listView = pdlv.mListView;
        listView.setOnTouchListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Click positions count header rows, so the header count is subtracted to index
                // list_news.
                BulletinBean bean = list_news.get(position
                        - listView.getHeaderViewsCount());
                if (type == GONGGAO) {
                    ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    try {
                        pdf_bulletinid = bean.getId();
                        // The remote PDF path is built from the bean's month, day and id.
                        pdf_url = "http://xinpi.newsportal.example/finalpage/"
                                + bean.getMonth() + "/" + bean.getDay() + "/"
                                + bean.getId() + ".PDF";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileUtils fileUtils = new FileUtils();
                    String fileName = "stcn/" + pdf_bulletinid + ".PDF";
                    // A PDF downloaded earlier is opened straight from storage without using the
                    // network.
                    if (fileUtils.isFileExist(fileName)) {
                        String SDPATH = Environment.getExternalStorageDirectory()
                                + "/";
                        File file = new File(SDPATH + "stcn/" + pdf_bulletinid
                                + ".PDF");
                        showPDF(file);
                    } else {
                        // The dialog is later dismissed by showPDF or by the error branch in
                        // mHandler.
                        progressDialog.show();
                        new Thread(pdfTasks).start();
                    }
                } else {
                    Intent actIntent = new Intent(MessageMoreActivity.this, NewsDetailActivity.class);
                    actIntent.putExtra("data", bean);
                    actIntent.putExtra("type", NewsDetailActivity.CMSTOP);
                    startActivity(actIntent);
                }
            }
        });
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(type == GONGGAO ? "个股公告" : "要闻提醒");
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setTitle(R.string.dialog_proc_title);
        progressDialog.setMessage(getString(R.string.dialog_proc_body));
        // Used by getGonggao to read the saved stocks.
        sqlService = new SqlService(this);
    }

    private void initAPP() {
        // Without a network only a toast is shown, and the list keeps its current contents.
        if (NetWork.checkActiveNetwork(this)) {
            progressDialog.show();
            // Re-enables load-more, since a short page from an earlier load may have turned it
            // off.
            pdlv.setMore(true);
            new Thread(mTasks).start();
        } else {
            Toast.makeText(MessageMoreActivity.this, R.string.setNetwork,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 获取个股公告
     */
    private List<BulletinBean> getGonggao() {
        List<BulletinBean> list;
        List<LocalStockBean> list_stocks = sqlService.findMyStocks();
        // Joins the saved stock codes with commas, putting no separator after the last code.
        StringBuilder sBuilder = new StringBuilder("");
        for (int i = 0; i < list_stocks.size(); i++) {
            LocalStockBean bean = list_stocks.get(i);
            sBuilder.append(bean.getCode());
            if (i != list_stocks.size() - 1) {
                sBuilder.append(",");
            }
        }
        // Sends the code list, the "15" that matches the page-size checks, and the current page
        // with the other fixed arguments.
        String respsonString = NetWork
                .getWebService(
                        this,
                        "http://stockDetail.service.newsportal.example",
                        "stockNews",
                        "http://service.newsportal.example/ws/StockDetailService",
                        new Object[]{"1",
                                sBuilder.toString(), "0", "15", page + ""});
        // Incremented even if parsing then fails, so a failed page is skipped by the next
        // load-more.
        page++;
        try {
            // A parse failure gives an empty list rather than an exception, which the callers
            // treat as a short page.
            list = ParseData.stockBulletin(this, respsonString);
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<BulletinBean>();
        }

        return list;

    }

    /**
     * 获取要闻提醒
     */
    private List<BulletinBean> getYaowen() {
        List<BulletinBean> list;
        try {
            // The time parameter carries lasttime as the paging cursor, and size=15 matches the
            // page-size checks.
            String url = "http://api.newsportal.example/mobile/?app=mobile&controller=content&action=index&key=YOUR_API_KEY&sign=YOUR_API_SIGN&catid=5,6,7,8,9,15&keyword=&contentid=0&page=0&time="
                    + lasttime + "&size=15&modelid=0&weight=90&proid=0";
            String result = NetWork.getData(url);
            result = Constant.jsonString(result);
            JSONObject object = new JSONObject(result);
            boolean state = object.getBoolean("state");
            if (state) {
                list = (ParseData.parseSearchNews(this, result));

                // The next request asks for items older than the last one: a last timestamp of
                // 1000 gives 999, sent as "999.0" because lasttime is a double. An empty page
                // makes get(-1) throw, which the catch turns into an empty list.
                lasttime = list.get(list.size() - 1).getTimestamp() - 1;
            } else {
                list = new ArrayList<BulletinBean>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<BulletinBean>();

        }

        return list;
    }

    /**
     * Opens the file in the bundled PDF viewer through a file URI and closes the progress dialog
     * shown before the download.
     */
    private void showPDF(File file) {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(MessageMoreActivity.this, PdfViewerActivity.class);
        startActivity(intent);
        progressDialog.dismiss();
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Pull-to-refresh reloads the first page through the same path as the initial load.
     */
    public void onRefresh() {
        initAPP();
    }

    /**
     * Reads list_news directly, so any change to that list needs either notifyDataSetChanged or a
     * new adapter.
     */
    class MessageAdapter extends BaseAdapter {

        public int getCount() {
            return list_news.size();
        }

        public Object getItem(int position) {
            return list_news.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(
                        R.layout.list_expand_child1, null);
            }
            TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            TextView tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            BulletinBean bean = list_news.get(position);
            tv_title.setText(bean.getTitle());
            if (type == GONGGAO) {
                // Announcement dates drop the first five characters of the month string and then
                // append the day.
                tv_date.setText(bean.getMonth().substring(5) + "-"
                        + bean.getDay());
            } else {
                // News timestamps are in seconds, so they are multiplied by 1000 for Date and
                // shown as month-day in the default time zone.
                DateFormat sdf = new SimpleDateFormat("MM-dd");
                String time = sdf.format(new Date(bean.getTimestamp() * 1000L));
                tv_date.setText(time);
            }

            return itemView;
        }

    }

    private boolean isLoadingMore = false;

    @Override
    public void onLoadMore() {
        isLoadingMore = true;
        GetMoreTask task = new GetMoreTask();
        task.execute();
    }

    /**
     * Fetches one page off the UI thread; getGonggao and getYaowen advance page or lasttime
     * themselves, so consecutive runs return consecutive pages.
     */
    class GetMoreTask extends AsyncTask<Void, Integer, List> {

        @Override
        protected List doInBackground(Void... params) {
            return type == GONGGAO ? getGonggao() : getYaowen();
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);
            if (result != null) {
                list_news.addAll(result);
                // A page shorter than 15 turns load-more off, and a full page keeps it on.
                if (result.size() < 15) {

                    pdlv.setMore(false);
                } else {
                    pdlv.setMore(true);
                }
            }
            isLoadingMore = false;
            progressDialog.dismiss();
            pdlv.onLoadMoreComplete();
            // Appending in place keeps the same list object, so notifying the existing adapter is
            // enough.
            mAdapter.notifyDataSetChanged();
        }

    }
}
