/*
 * Serves a fixed list of fragments as pages, with the page count following the fragment list and
 * each page's title taken from the title list at the same index.
 */
package com.melrevo.base.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of fragments with the tab titles a TabLayout shows for them.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;
    private final List<String> titles;

    /**
     * Both lists are kept as given, not copied; titles needs an entry at every fragment index, or
     * getPageTitle throws IndexOutOfBoundsException.
     */
    public TabFragmentAdapter(List<Fragment> fragments, List<String> titles, FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
