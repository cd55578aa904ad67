/*
 * Builds a ViewPager as the whole screen, fills it with three tab fragments, and on each page
 * selection sends the broadcast that REFRESH holds for that position, so the fragment listening
 * for it can load. REFRESH sets both the page count and each page's action, so its order must
 * match the positions in getItem.
 */
package cn.com.galnero.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.com.galnero.fragment.TabCatePagerFragment;
import cn.com.galnero.fragment.TabHomePagerFragment;
import cn.com.galnero.fragment.TabMePagerFragment;

/**
 * Hosts the three tabs. Selecting a page broadcasts its refresh, so the tab now shown loads.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Index i is the action sent when page i is selected, and the array's length is the adapter's
     * count.
     */
    private static final String[] REFRESH = {"TAB_HOME_REFRESH", "TAB_CATE_REFRESH", "TAB_ME_REFRESH"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewpager = new ViewPager(this);
        viewpager.setId(R.id.vp_pager);
        setContentView(viewpager);
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new TabHomePagerFragment();
                    case 1:
                        return new TabCatePagerFragment();
                    default:
                        return new TabMePagerFragment();
                }
            }

            @Override
            public int getCount() {
                return REFRESH.length;
            }
        });
        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting page 1 sends TAB_CATE_REFRESH. The starting page 0 is shown without
                // being selected, so no broadcast is sent for it.
                sendBroadcast(new Intent(REFRESH[position]));
            }
        });
    }
}
