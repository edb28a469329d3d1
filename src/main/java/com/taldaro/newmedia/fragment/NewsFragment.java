/*
 * Shows six news tabs in a ViewPager under a TabPageIndicator, titled from CONTENT. The adapter
 * builds each tab's child fragment: index 4 gets an EPaperFragment with an empty bundle, and every
 * other index gets a NewsListFragment given its label and its index as "type".
 */
package com.taldaro.newmedia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldaro.newmedia.activity.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Map;

public class NewsFragment extends Fragment {

    /**
     * Order and count of the tabs; getCount and getPageTitle both read it.
     */
    private static final String[] CONTENT = new String[] { "要闻", "快讯", "股票", "公司", "电子报","视频" };

    /**
     * Last fragment created for each label, overwritten each time getItem runs for it.
     */
    private Map<String,Fragment> map = new HashMap<String,Fragment>();

    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        initUI(view);
        initAPP();
        return view;
    }
    
    
    private void initUI(View v) {
    	// The child fragment manager keeps the tab fragments nested under this fragment.
    	FragmentPagerAdapter adpter = new NewsFragmentAdapter(getChildFragmentManager());
    	pager = (ViewPager) v.findViewById(R.id.pager);
    	pager.setAdapter(adpter);
    	

    	TabPageIndicator indicator = (TabPageIndicator) v.findViewById(R.id.indicator);
    	indicator.setViewPager(pager);
    	
    	
        
	}
    
    private void initAPP() {
	}


    class NewsFragmentAdapter extends FragmentPagerAdapter {
        public NewsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        /**
         * FragmentPagerAdapter calls this only when its manager holds no fragment for the position
         * yet; the modulo leaves in-range positions unchanged, e.g. 2 stays 2.
         */
        @Override
        public Fragment getItem(int position) {
        	Fragment fragment;
        	String content = CONTENT[position % CONTENT.length];
        	
        	if(content.equals("电子报")){
        		Bundle bundle = new Bundle();
        		fragment = EPaperFragment.newInstance(bundle);
        		map.put(content,fragment);
        	}else{
				Bundle bundle = new Bundle();
	            bundle.putString(InfoFragment.KEY_TITLE, content);
	            bundle.putInt("type", position%CONTENT.length);
				fragment = NewsListFragment.newInstance(bundle);
	            map.put(content,fragment);
        	}
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position % CONTENT.length];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }

}
