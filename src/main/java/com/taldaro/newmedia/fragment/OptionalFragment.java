/*
 * Hosts a two-tab ViewPager under a TabPageIndicator: index 0 holds a StockFragment and index 1 an
 * InfoFragment, each given its label under the key "title". An add button that opens
 * SearchStockActivity is shown only on index 0, and a settings button opens ConfigActivity. While
 * the fragment is attached, the local action_tab_change broadcast moves the pager to index 1 when
 * a network is active.
 */
package com.taldaro.newmedia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.taldaro.newmedia.activity.ConfigActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.SearchStockActivity;
import com.taldaro.newmedia.util.NetWork;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Map;

/**
 * 自选主页面,股票及资讯采用子Fragment
 */
public class OptionalFragment extends Fragment {

    private static final String[] CONTENT = new String[] { "自选股", "自选资讯" };

    /**
     * Last fragment made for each label; getItem overwrites the entry each time it creates one.
     */
    private Map<String,Fragment> map = new HashMap<String,Fragment>();


    private ViewPager pager;
	private ImageButton btn_add;
	private ImageButton btn_user;
	
	/**
	 * Offline, the toast is shown and the current tab stays.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetWork.checkActiveNetwork(getActivity())) {
				pager.setCurrentItem(1);
			}else{
				Toast.makeText(getActivity(), R.string.setNetwork, Toast.LENGTH_SHORT).show();
			}

		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_optional, container, false);
        initUI(view);
        return view;
    }

    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 注册切换标签广播
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
		IntentFilter intentFilter = new IntentFilter("action_tab_change");
		broadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// 取消注册广播
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(OptionalFragment.this.getActivity());
		// Removes the receiver registered in onAttach, so broadcasts stop reaching this fragment
		// once it detaches.
		broadcastManager.unregisterReceiver(mReceiver);
	}

	private void initUI(View v) {
    	FragmentPagerAdapter adpter = new OptionalFragmentAdapter(getChildFragmentManager());
    	pager = (ViewPager) v.findViewById(R.id.pager);
    	pager.setAdapter(adpter);
    	
    	MyOnPageChangeListener myOnPageChangeListener = new MyOnPageChangeListener();
    	
    	TabPageIndicator indicator = (TabPageIndicator) v.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // The listener goes on the indicator, which after setViewPager is itself the pager's
        // listener and passes page changes on; setting one on the pager directly would cut the
        // indicator off from those changes.
        indicator.setOnPageChangeListener(myOnPageChangeListener);
        
        btn_add = (ImageButton) v.findViewById(R.id.btn_add);
        btn_user = (ImageButton) v.findViewById(R.id.btn_user);
        
        //跳转到添加股票界面
        btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),SearchStockActivity.class));
			}
		});
        
        //跳转到设置界面
        btn_user.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),ConfigActivity.class));						
			}
		});
        
	}

    /**
     * Only page selection matters here; the other two callbacks do nothing.
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// INVISIBLE hides the add button but keeps its space; this runs only on page changes,
			// so the state for the first page comes from the layout.
			if(position == 0){
				OptionalFragment.this.btn_add.setVisibility(View.VISIBLE);
			}else{
				OptionalFragment.this.btn_add.setVisibility(View.INVISIBLE);
			}
		}
    
    }
    
    
    class OptionalFragmentAdapter extends FragmentPagerAdapter {
        public OptionalFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment;
        	String content = CONTENT[position % CONTENT.length];
        	// Index 0 gets the stock list and any other index the news list; both bundles use the
        	// key "title", which is also the value of KEY_TITLE.
        	if(content.equals(CONTENT[0])){
        		Bundle bundle = new Bundle();
        		bundle.putString("title", content);
        		fragment = StockFragment.newInstance(bundle);
        		map.put(content,fragment);
        	}else{
        		Bundle bundle = new Bundle();
        		bundle.putString(InfoFragment.KEY_TITLE, content);
        		fragment = InfoFragment.newInstance(bundle);
        		map.put(content,fragment);
        	}
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Labels come from CONTENT, so the tab order matches getItem.
            return CONTENT[position % CONTENT.length];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }

}
