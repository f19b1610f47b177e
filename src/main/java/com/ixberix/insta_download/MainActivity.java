/*
 * Builds the main screen: a TabLayout bound to a ViewPager of two fixed pages, Download at
 * position 0 and History at position 1, with tab titles taken from getPageTitle.
 */
package com.ixberix.insta_download;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * Two tabs over a pager: Download (HomeFragment) and History (HistoryFragment).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TabLayout LayoutTabs = findViewById(R.id.LayoutTabs);
        ViewPager MainPager = findViewById(R.id.MainPager);

        // Both fragments get their arguments before their views are made.
        final HomeFragment Home = new HomeFragment();
        // Only Home receives the tab bar as well as the activity.
        Home.Arguements(this, LayoutTabs);
        final HistoryFragment History = new HistoryFragment();
        History.Arguements(this);

        MainPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The same two instances are returned every time; any position other than 0 gives
                // History.
                return position == 0 ? Home : History;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.download : R.string.history);
            }
        });
        // The page count and titles are read from the adapter, so this must run after setAdapter.
        LayoutTabs.setupWithViewPager(MainPager);
    }
}
