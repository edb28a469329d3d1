/*
 * Shows the user's saved stocks with their latest quotes, plus three market index tiles, in a
 * pull-to-refresh list. onCreateView inflates the layout once, and initUI wires up the headers and
 * listeners and then calls initData. initData shows a progress dialog and runs mTasks on a new
 * thread. mTasks reads the saved codes from SqlService and fetches quotes and index data through
 * NetWork.getWebService, or reads LocalCache when there is no network or the NetWork_State
 * preference is set. It parses the JSON into list_cache and price_indexs and then posts message 0
 * to MyHandler. On the UI thread, the handler moves the rows into the adapter's list, paints the
 * tiles and ends the dialog and the refresh. A local broadcast receiver reruns the fetch, and taps
 * on the column headers sort the rows.
 */
package com.taldaro.newmedia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.newmedia.activity.EditStockActivity;
import com.taldaro.newmedia.activity.IndexDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.SearchStockActivity;
import com.taldaro.newmedia.activity.StockDetailActivity;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.bean.PriceStock;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.taldaro.newmedia.view.PullDownListView;
import com.taldaro.newmedia.view.PullDownListView.OnRefreshListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its list's pull-down listener and as the click listener for the six index tiles.
 */
public class StockFragment extends Fragment implements OnRefreshListener,
        OnClickListener {

    public static final String KEY_TITLE = "title";
    /**
     * Taken from the hosting activity in onCreateView and used by initUI to inflate the list
     * headers.
     */
    private LayoutInflater inflater;
    /**
     * Kept across onCreateView calls, so a recreated view reuses the same tree, adapter and data
     * instead of inflating and fetching again.
     */
    private View rootView;
    private PullDownListView pdlv;
    private ListView listView;
    /**
     * Created on the first refreshUI and wraps price_stocks itself, so later updates change that
     * list in place and only notify.
     */
    private StockAdapter<PriceStock> mAdapter;
    /**
     * Backing list of the adapter; rows are replaced only on the UI thread in refreshUI, and
     * sorting reorders it.
     */
    private List<PriceStock> price_stocks;
    /**
     * Saved stocks read from the local database on the worker thread; only their codes are used,
     * to build the quote request.
     */
    private List<LocalStockBean> opt_stocks;
    private Context cxt;
    private CustomProgressDialog progressDialog;
    private View header_stock;
    private View header_index;
    private MyHandler myHandler;
    private SharedPreferences sp;
    /**
     * Value of the NetWork_State preference; network fetches run only when it is empty, and any
     * other value forces the cached responses and shows the network banner.
     */
    private String netState;
    private LinearLayout ly_network;
    private View priceView, rateView;
    private View includeView1, includeView2, includeView3;
    private View hincludeView1, hincludeView2, hincludeView3;
    /**
     * Slots 0 to 2 hold the tiles in the fragment layout and slots 3 to 5 the same tiles in the
     * list header; refreshIndexPrice fills slot i from index i % 3.
     */
    private View[] indexViews = new View[6];
    private LinearLayout ly_search_container;
    private LinearLayout llstockHeader;
    private TextView tv_price;
    private TextView tv_rate;
    private TextView tv_name;
    private View header_search;
    private LinearLayout ll_list_header;
    // 是否升序，一开始为降序
    private boolean isAsc = false;
    /**
     * Id of the column tapped last (price or rate), which the comparator in sortByItem reads to
     * choose the sort key.
     */
    private int which;
    /**
     * Hand-off from the worker thread to refreshUI; null means no new rows arrived, and refreshUI
     * resets it to null after copying.
     */
    private List<PriceStock> list_cache;

    /**
     * Written by getIndexPrice on the worker thread and read by refreshIndexPrice on the UI
     * thread, in the order the response lists the indexes.
     */
    private List<PriceStock> price_indexs;

    /**
     * Holds the fragment only weakly, so a delayed message does not keep it alive. It is built in
     * onCreateView on the main thread, so its messages run there: 0 means new data is ready, 1
     * hides the network banner.
     */
    private static class MyHandler extends Handler {
        private WeakReference<StockFragment> fragRef;

        public MyHandler(StockFragment frag) {
            fragRef = new WeakReference<StockFragment>(frag);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Runnable mTask = null;
            switch (msg.what) {
                case 0:
                    // After the rows and tiles are refreshed, ll_list_header is hidden when there
                    // are rows and shown when the list is empty.
                    fragRef.get().refreshUI();
                    mTask = fragRef.get().mTasks;
                    if (fragRef.get().price_stocks.size() > 0) {
                        fragRef.get().ll_list_header.setVisibility(View.GONE);
                    } else {
                        fragRef.get().ll_list_header.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    fragRef.get().ly_network.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // Both message kinds end here, so the delayed message 1 from showNetWorkState also
            // dismisses the dialog and ends the pull-down refresh.
            removeCallbacks(mTask);
            fragRef.get().progressDialog.dismiss();
            fragRef.get().pdlv.onRefreshComplete();
        }
    }

    /**
     * Registered in onAttach for the two stock actions and the connectivity action; on any of them
     * it re-reads the preference and starts a new fetch thread only when a network is active and
     * the preference is empty.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            netState = sp.getString("NetWork_State", "");

            if (NetWork.checkActiveNetwork(cxt)
                    && netState.equalsIgnoreCase("")) {
                new Thread(mTasks).start();
            }
        }
    };

    /**
     * Each run fetches the stock quotes and then the index data before sending message 0, so
     * refreshUI sees both results together.
     */
    private Runnable mTasks = new Runnable() {

        @Override
        public void run() {
            // Every start uses a new Thread, which matters because Looper.prepare may be called
            // only once per thread.
            Looper.prepare();

            getOptStockPrice();
            getIndexPrice();
            myHandler.sendEmptyMessage(0);

            Looper.myLooper().quit();
            Looper.loop();

        }
    };

    /**
     * Shows the banner and schedules message 1 after 3000 ms; that message hides the banner again
     * and also dismisses the progress dialog.
     */
    private void showNetWorkState() {
        if (ly_network.getVisibility() == View.GONE) {
            ly_network.setVisibility(View.VISIBLE);
        }
        Message message = myHandler.obtainMessage(1);
        myHandler.sendMessageDelayed(message, 3000);
    }

    /**
     * Stores the given bundle as the fragment's arguments.
     */
    public static StockFragment newInstance(Bundle bundle) {
        StockFragment stockFragment = new StockFragment();
        stockFragment.setArguments(bundle);
        return stockFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so on a repeat call the cached root is detached from
        // its old container before it is returned, and no setup runs again.
        if (rootView != null) {
            if ((ViewGroup) rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            // First creation: the fields, the handler and the preferences are set before initUI,
            // which needs all of them.
            this.inflater = getActivity().getLayoutInflater();
            rootView = inflater.inflate(R.layout.fragment_stock, container,
                    false);
            header_index = inflater.inflate(R.layout.list_header_zx2, null);
            cxt = getActivity();
            myHandler = new MyHandler(this);
            // Opens the preference file that holds the NetWork_State value read throughout this
            // class.
            sp = getActivity().getSharedPreferences(
                    "com.taldaro.newmedia",
                    cxt.MODE_PRIVATE);
            initUI(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search box in the first list header is hidden again each time the fragment resumes.
        ly_search_container.setVisibility(View.GONE);

    }

    @Override
    public void onAttach(Activity activity) {
        // Registers for the two stock actions and connectivity changes through
        // LocalBroadcastManager; onDetach unregisters the same receiver.
        super.onAttach(activity);
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(activity);
        IntentFilter filter = new IntentFilter("action_stock_change");
        filter.addAction("action_stock_refresh");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        manager.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDetach() {
        // Uses cxt, which onCreateView sets, to reach the same LocalBroadcastManager instance that
        // registered the receiver.
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(cxt);
        manager.unregisterReceiver(mReceiver);
        super.onDetach();
    }

    private void initUI(View view) {

        progressDialog = new CustomProgressDialog(cxt);
        progressDialog.setTitle(R.string.dialog_proc_title);
        progressDialog.setMessage(getString(R.string.dialog_proc_body));

        pdlv = (PullDownListView) view.findViewById(R.id.pulldownview);
        pdlv.setRefreshListener(this);
        // The list is the ListView held inside PullDownListView, so the headers, adapter and
        // listeners all go on it.
        listView = pdlv.mListView;

        header_search = inflater.inflate(R.layout.list_header_zx1, null);
        header_stock = inflater.inflate(R.layout.list_stock_tableheader, null);
        ly_search_container = (LinearLayout) header_search
                .findViewById(R.id.ly_search_container);
        // Header order fixes the list positions: the search header is 0, the index header 1 and
        // the table header 2, so stock rows start at position 3.
        listView.addHeaderView(header_search);
        ly_search_container.setVisibility(View.GONE);
        pdlv.isShow = true;
        listView.addHeaderView(header_index);
        listView.addHeaderView(header_stock);
        listView.setDivider(getResources().getDrawable(R.drawable.dashed_line));
        listView.setFooterDividersEnabled(false);

        // The adapter passed in here is the one that wraps the headers, so getItem takes the raw
        // list position with no offset.
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Only positions above 3 are read as stock rows and open the detail screen with
                // the row's code and name.
                if (position > 3) {
                    // the list adapter wraps the stock adapter because of the header views
                    PriceStock bean = (PriceStock) parent
                            .getAdapter().getItem(position);
                    Intent intent = new Intent(cxt, StockDetailActivity.class);
                    intent.putExtra("stock_code", bean.getCode());
                    intent.putExtra("stock_name", bean.getName());
                    startActivity(intent);
                }

            }
        });

        llstockHeader = (LinearLayout) view
                .findViewById(R.id.ll_stock_header);
        // The network banner opens the system wireless settings when tapped.
        ly_network = (LinearLayout) view.findViewById(R.id.ly_network);
        ly_network.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(
                        new Intent(Settings.ACTION_WIRELESS_SETTINGS), 1);
            }
        });
        ll_list_header = (LinearLayout) view
                .findViewById(R.id.ll_list_header);

        // The ids in1, in2 and in3 occur both in the fragment layout and in the index header; the
        // two sets are set up in step below.
        includeView1 = view.findViewById(R.id.in1);
        includeView2 = view.findViewById(R.id.in2);
        includeView3 = view.findViewById(R.id.in3);

        hincludeView1 = header_index.findViewById(R.id.in1);
        hincludeView2 = header_index.findViewById(R.id.in2);
        hincludeView3 = header_index.findViewById(R.id.in3);

        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Once the first visible item is 3 or later, the three list headers have scrolled
                // away, so the pinned table header appears; at item 2 the in-list table header is
                // still shown, so the pinned one stays hidden.
                if (firstVisibleItem >= 3) {
                    llstockHeader.setVisibility(View.VISIBLE);

                } else {
                    llstockHeader.setVisibility(View.GONE);
                }
            }
        });
        View emptyView = view.findViewById(R.id.emptyView);
        ImageButton btn_add = (ImageButton) view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(cxt, SearchStockActivity.class));
            }
        });

        TextView tv_search = (TextView) header_search
                .findViewById(R.id.tv_search);
        Button btn_edit = (Button) header_search.findViewById(R.id.btn_edit);
        tv_search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(cxt, SearchStockActivity.class));
            }
        });
        btn_edit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(cxt, EditStockActivity.class));
            }
        });

        WindowManager wManager = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        // On displays up to 720 pixels wide the empty view gets a 100-pixel bottom margin, and 150
        // pixels on wider ones.
        int windows_width = wManager.getDefaultDisplay().getWidth();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emptyView
                .getLayoutParams();
        if (windows_width <= 720) {
            lp.setMargins(0, 0, 0, 100);
        } else {
            lp.setMargins(0, 0, 0, 150);
        }
        emptyView.setLayoutParams(lp);
        // The list shows this view while the adapter has no stock rows.
        listView.setEmptyView(emptyView);

        // 设置指数背景
        includeView1.setBackgroundResource(R.drawable.bg_quote_gray);
        // Each tile starts grey with its index name; refreshIndexPrice later sets the figures and
        // replaces the background with a colour.
        hincludeView1.setBackgroundResource(R.drawable.bg_quote_gray);
        includeView1.setOnClickListener(this);
        hincludeView1.setOnClickListener(this);
        ((TextView) includeView1.findViewById(R.id.tv_stock_name))
                .setText(R.string.stock_sh);
        ((TextView) hincludeView1.findViewById(R.id.tv_stock_name))
                .setText(R.string.stock_sh);
        indexViews[0] = includeView1;
        indexViews[3] = hincludeView1;

        includeView2.setBackgroundResource(R.drawable.bg_quote_gray);
        hincludeView2.setBackgroundResource(R.drawable.bg_quote_gray);
        includeView2.setOnClickListener(this);
        hincludeView2.setOnClickListener(this);
        ((TextView) includeView2.findViewById(R.id.tv_stock_name))
                .setText(R.string.stock_sz);
        ((TextView) hincludeView2.findViewById(R.id.tv_stock_name))
                .setText(R.string.stock_sz);
        indexViews[1] = includeView2;
        indexViews[4] = hincludeView2;

        includeView3.setBackgroundResource(R.drawable.bg_quote_gray);
        hincludeView3.setBackgroundResource(R.drawable.bg_quote_gray);
        includeView3.setOnClickListener(this);
        hincludeView3.setOnClickListener(this);
        ((TextView) includeView3.findViewById(R.id.tv_stock_name))
                .setText(R.string.stock_gem);
        ((TextView) hincludeView3.findViewById(R.id.tv_stock_name))
                .setText(R.string.stock_gem);
        indexViews[2] = includeView3;
        indexViews[5] = hincludeView3;

        priceView = view.findViewById(R.id.rl_price);
        // Passes the current isAsc and then flips it, so the first tap sorts with isAsc false and
        // the next with true. Price and rate share this one flag, so switching columns continues
        // the alternation.
        OnClickListener sortByPrice = new OnClickListener() {

            @Override
            public void onClick(View v) {
                which = R.id.rl_price;
                sortByItem(isAsc);
                isAsc = !isAsc;
            }
        };
        priceView.setOnClickListener(sortByPrice);
        // The same listener goes on the pinned header and on the column in the in-list table
        // header, so both sort the list.
        header_stock.findViewById(R.id.tv_header_price).setOnClickListener(sortByPrice);
        rateView = view.findViewById(R.id.rl_rate);
        OnClickListener sortByRate = new OnClickListener() {

            @Override
            public void onClick(View v) {
                which = R.id.rl_rate;
                sortByItem(isAsc);
                isAsc = !isAsc;
            }
        };
        rateView.setOnClickListener(sortByRate);
        header_stock.findViewById(R.id.tv_header_rate).setOnClickListener(sortByRate);
        tv_price = (TextView) view.findViewById(R.id.tv_price);
        tv_rate = (TextView) view.findViewById(R.id.tv_rate);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_name.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Both lists exist before initData starts the worker, so the worker and the handler never
        // see them as null.
        price_stocks = new ArrayList<PriceStock>();
        price_indexs = new ArrayList<PriceStock>();
        initData();
    }

    private void initData() {
        // Shows the dialog only if it is not already up, since a pull-down refresh calls this
        // method again.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        netState = sp.getString("NetWork_State", "");
        // A non-empty preference shows the banner; the fetch still runs and reads the cached
        // responses instead.
        if (!netState.equalsIgnoreCase("")) {
            showNetWorkState();
        }
        new Thread(this.mTasks).start();

    }

    /**
     * Runs on the worker thread. It joins the saved codes with commas (codes A, B and C give
     * "A,B,C") and fetches their quotes or reads the last cached response. Each row of the
     * "result" array is read in the order of the requested field list: code, name, price, change,
     * rate and open price. With no saved stocks, list_cache becomes an empty list, so the screen
     * clears.
     */
    private void getOptStockPrice() {
        // 从本地获取自选
        SqlService service = new SqlService(cxt);
        opt_stocks = service.findMyStocks();

        if (opt_stocks.size() != 0) {
            StringBuilder sBuilder = new StringBuilder();
            for (int i = 0; i < opt_stocks.size(); i++) {
                LocalStockBean bean = opt_stocks.get(i);
                sBuilder.append(bean.getCode());
                if (i != opt_stocks.size() - 1) {
                    sBuilder.append(",");
                }
            }

            String respsonString = null;
            if (NetWork.checkActiveNetwork(cxt) && netState.equalsIgnoreCase("")) {
                // 抓取自选股的最新报价
                respsonString = NetWork
                        .getWebService(
                                cxt,
                                "http://priceCenterIndexData.service.newsapp.example",
                                "quanqiushichangextend",
                                "http://service.newsapp.example/ws/priceCenterIndexData",
                                new Object[]{"YOUR_APP_ID", "009",
                                        "-1", sBuilder.toString(),
                                        "secuCode,secuAbbr,nowPrice,change,changeRate,openPrice",
                                        "json", "-1", "2", "-1"});
                // Only a non-null response is cached, so an empty call keeps the last good
                // response on disk.
                if (respsonString != null) {
                    LocalCache.setFileCache(
                            "zx_stock_list_data", respsonString,
                            true);
                }
            } else {
                // Without a network, or with the preference set, the last cached text is used; it
                // is null if nothing was ever stored.
                respsonString = LocalCache
                        .getFinalFileCache("zx_stock_list_data");
            }

            try {
                if (respsonString != null) {
                    JSONObject rootObJsonObject = new JSONObject(respsonString);
                    JSONArray rootArray = rootObJsonObject.getJSONArray("result");
                    if (rootArray != null && rootArray.length() > 0) {
                        List<PriceStock> list = new ArrayList<PriceStock>();
                        for (int i = 0; i < rootArray.length(); i++) {
                            PriceStock priceStock = new PriceStock();
                            JSONArray array = rootArray.getJSONArray(i);
                            priceStock.setCode(array.getString(0));
                            priceStock.setName(array.getString(1));
                            priceStock.setNowprice(array.getString(2));
                            priceStock.setChange(array.getString(3));
                            priceStock.setRate(array.getString(4));
                            priceStock.setOpenPrice(array.getDouble(5));
                            list.add(priceStock);
                        }
                        // The list is replaced only when the response has rows, so an empty result
                        // keeps the previous quotes. The adapter wraps price_stocks, so the rows are
                        // handed over in list_cache and refreshUI puts them in it on the UI thread.
                        list_cache = list;
                    }

                }
            } catch (JSONException e) {
                // A parse failure leaves list_cache as it was, so the screen keeps its previous
                // quotes.
                e.printStackTrace();
            }
        } else {
            list_cache = new ArrayList<PriceStock>();
        }
    }

    /**
     * Called only from MyHandler on the UI thread. It copies the hand-off rows into the adapter's
     * own list, clears the hand-off, paints the index tiles, and then creates the adapter or
     * notifies it.
     */
    private void refreshUI() {
        if (list_cache != null) {
            price_stocks.clear();
            price_stocks.addAll(list_cache);
            list_cache = null;
        }
        refreshIndexPrice();
        if (mAdapter == null) {
            mAdapter = new StockAdapter<PriceStock>(cxt,
                    R.layout.item_stock_opt, price_stocks);
            listView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs on the worker thread with the same pattern: a live call whose non-null response is
     * cached, or the cached text otherwise. The response is a top-level array of rows, and columns
     * 0, 1, 4, 7 and 8 give the code, name, price, change and rate. The three codes requested are
     * the ones onClick passes for the three tiles.
     */
    private void getIndexPrice() {

        String respsonString = null;
        if (NetWork.checkActiveNetwork(cxt) && netState.equalsIgnoreCase("")) {
            respsonString = NetWork.getWebService(cxt,
                    "http://stockDetail.service.newsapp.example",
                    "zhishuData",
                    "http://service.newsapp.example/ws/StockDetailService",
                    new Object[]{"000001,399001,399006"});
            if (respsonString != null) {
                LocalCache.setFileCache(
                        "zx_stock_index_data", respsonString,
                        true);
            }
        } else {
            respsonString = LocalCache
                    .getFinalFileCache("zx_stock_index_data");
        }
        if (respsonString != null) {
            try {
                JSONArray rootArray = new JSONArray(respsonString);
                if (rootArray != null && rootArray.length() > 0) {
                    // The old entries are cleared only when the new response has rows, so an empty
                    // or failed response keeps the previous index data.
                    price_indexs.clear();
                    for (int i = 0; i < rootArray.length(); i++) {
                        PriceStock priceStock = new PriceStock();
                        JSONArray array = rootArray.getJSONArray(i);
                        priceStock.setCode(array.getString(0));
                        priceStock.setName(array.getString(1));
                        priceStock.setNowprice(array.getString(4));
                        priceStock.setChange(array.getString(7));
                        priceStock.setRate(array.getString(8));
                        price_indexs.add(priceStock);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void refreshIndexPrice() {

        // With no index data the tiles are left as initUI set them. Otherwise i % 3 maps slots 0
        // to 5 onto entries 0, 1, 2, 0, 1, 2, so each pair of tiles shows the same index, and at
        // least three entries are read.
        if (price_indexs.size() > 0) {
            for (int i = 0; i < indexViews.length; i++) {
                View view = indexViews[i];
                int y = i % 3;
                PriceStock bean = price_indexs.get(y);
                TextView tv_stock_price = (TextView) view
                        .findViewById(R.id.tv_stock_price);
                float f_value = Float.valueOf(bean.getNowprice());
                // Values are shown with two decimals, so a rate of 1.2345 reads "1.23%". The tile
                // turns red when the rate is above zero, green below zero and grey at zero.
                tv_stock_price.setText(String.format("%.2f", f_value));

                TextView tv_stock_updown = (TextView) view
                        .findViewById(R.id.tv_stock_updown);
                f_value = Float.valueOf(bean.getChange());
                tv_stock_updown.setText(String.format("%.2f", f_value));

                TextView tv_stock_rate = (TextView) view
                        .findViewById(R.id.tv_stock_rate);
                f_value = Float.valueOf(bean.getRate());
                tv_stock_rate.setText(String.format("%.2f%%", f_value));
                if (f_value > 0) {
                    view.setBackgroundColor(Color.rgb(234, 85, 87));
                } else if (f_value < 0) {
                    view.setBackgroundColor(Color.rgb(72, 175, 92));
                } else {
                    view.setBackgroundColor(Color.rgb(131, 131, 131));
                }
            }

        }
    }

    /**
     * 自选列表
     *
     * @param <T>
     */
    private class StockAdapter<T> extends ArrayAdapter<T> {

        public StockAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_stock, parent, false);
            }
            // The holder is stored as the row's tag, so a recycled row skips the findViewById
            // lookups.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_stock_name);
                holder.tv_code = (TextView) convertView
                        .findViewById(R.id.tv_stock_code);
                holder.tv_price = (TextView) convertView
                        .findViewById(R.id.tv_stock_price);
                holder.tv_rate = (TextView) convertView
                        .findViewById(R.id.tv_stock_rate);
                convertView.setTag(holder);
            }

            PriceStock bean = (PriceStock) getItem(position);

            holder.tv_name.setText(bean.getName());
            holder.tv_code.setText(bean.getCode());
            // With an empty price the row shows "--" in the layout's colour, as a new row does.
            if (!TextUtils.isEmpty(bean.getNowprice())) {
                float f_value = Float.valueOf(bean.getNowprice());
                holder.tv_price.setText(String.format("%.2f", f_value));
                // An open price of 0 or of at least 99999 marks the stock as suspended: the rate
                // column shows the 停牌 label and both texts are grey. Otherwise the price and rate
                // turn red above zero, green below zero and grey at zero.
                if (bean.getOpenPrice() == 0.0
                        || bean.getOpenPrice() >= 99999.0) {// 停牌
                    holder.tv_rate.setText("停牌");
                    holder.tv_price.setTextColor(Color.rgb(130, 135, 141));
                    holder.tv_rate.setTextColor(Color.rgb(130, 135, 141));
                } else {
                    f_value = Float.valueOf(bean.getRate());
                    holder.tv_rate.setText(String.format("%.2f%%", f_value));
                    if (f_value > 0) {
                        holder.tv_price.setTextColor(Color.rgb(226, 38, 27));
                        holder.tv_rate.setTextColor(Color.rgb(226, 38, 27));
                    } else if (f_value < 0) {
                        holder.tv_price.setTextColor(Color.rgb(2, 152, 65));
                        holder.tv_rate.setTextColor(Color.rgb(2, 152, 65));
                    } else {
                        holder.tv_price.setTextColor(Color.rgb(130, 135, 141));
                        holder.tv_rate.setTextColor(Color.rgb(130, 135, 141));
                    }
                }
            } else {
                holder.tv_price.setText("--");
                holder.tv_rate.setText("--");
                holder.tv_price.setTextColor(getContext().getResources().getColor(R.color.stock_text));
                holder.tv_rate.setTextColor(getContext().getResources().getColor(R.color.stock_text));
            }
            return convertView;
        }

        private class ViewHolder {

            TextView tv_name;
            TextView tv_code;
            TextView tv_price;
            TextView tv_rate;
        }
    }

    /**
     * ArrayAdapter.sort reorders price_stocks, the adapter's backing list, and then notifies the
     * list. The comparator also sets the column labels, putting an arrow on the sorted column and
     * a plain label on the other: " ↓" when isAsc is true and " ↑" when it is false.
     */
    private void sortByItem(final boolean isAsc) {
        mAdapter.sort(new Comparator<PriceStock>() {

            @Override
            public int compare(PriceStock lhs, PriceStock rhs) {
                float fl = 0;
                float fr = 0;
                int ret = 0;
                switch (which) {
                    case R.id.rl_price:
                        fl = Float.valueOf(lhs.getNowprice());
                        fr = Float.valueOf(rhs.getNowprice());
                        // With isAsc false the arguments are swapped, so prices sort from highest
                        // to lowest.
                        if (isAsc) {
                            ret = Float.compare(fl, fr);
                        } else {
                            ret = Float.compare(fr, fl);
                        }
                        tv_price.setText(getString(R.string.opt_col_price)
                                + (isAsc ? " ↓" : " ↑"));
                        tv_rate.setText(getString(R.string.opt_col_rate));
                        break;
                    case R.id.rl_rate:
                        fl = Float.valueOf(lhs.getRate());
                        fr = Float.valueOf(rhs.getRate());
                        // The rate difference is rounded away from zero before the cast, so its
                        // sign survives: 1.5 minus 0.2 gives ceil(1.3), which is 2, and 0.2 minus
                        // 0.5 gives floor(-0.3), which is -1. The result is zero only when the
                        // rates are equal.
                        if (isAsc) {
                            if (fl - fr >= 0) {
                                ret = (int) Math.ceil(fl - fr);
                            } else {
                                ret = (int) Math.floor(fl - fr);
                            }

                        } else {
                            if (fr - fl >= 0) {
                                ret = (int) Math.ceil(fr - fl);
                            } else {
                                ret = (int) Math.floor(fr - fl);
                            }
                        }
                        tv_price.setText(getString(R.string.opt_col_price));
                        tv_rate.setText(getString(R.string.opt_col_rate)
                                + (isAsc ? " ↓" : " ↑"));
                        break;

                    default:
                        break;
                }

                return ret;
            }
        });

    }

    /**
     * Called by the pull-down gesture. It reruns the full load when a network is active and the
     * preference is empty; otherwise it ends the refresh indicator and shows the banner.
     */
    @Override
    public void onRefresh() {
        netState = sp.getString("NetWork_State", "");
        if (NetWork.checkActiveNetwork(cxt) && netState.equalsIgnoreCase("")) {
            initData();
        } else {
            pdlv.onRefreshComplete();
            showNetWorkState();
        }

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Both copies of each tile share the ids in1, in2 and in3, so either copy opens the index
     * detail screen with the same name, index code and market code.
     */
    @Override
    public void onClick(View v) {

        Intent intent = new Intent(cxt, IndexDetailActivity.class);
        switch (v.getId()) {
            case R.id.in1:
            case R.id.in2:
            case R.id.in3:
                switch (v.getId()) {
                    case R.id.in1:
                        intent.putExtra("index_name", getString(R.string.stock_sh));
                        intent.putExtra("index_code", "000001");
                        intent.putExtra("market_code", "002");
                        break;
                    case R.id.in2:
                        intent.putExtra("index_name", getString(R.string.stock_sz));
                        intent.putExtra("index_code", "399001");
                        intent.putExtra("market_code", "001");
                        break;
                    case R.id.in3:
                        intent.putExtra("index_name", getString(R.string.stock_gem));
                        intent.putExtra("index_code", "399006");
                        intent.putExtra("market_code", "001");
                        break;
                }
                startActivity(intent);
                break;


            default:
                break;
        }

    }
}
