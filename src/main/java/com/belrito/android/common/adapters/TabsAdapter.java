package com.belrito.android.common.adapters;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen's tabs: one page of the pager per tag, each a fragment of the class given for
 * it. The pager's swipes select the TabLayout's tab; the host selects the page of a selected tab
 * (setCurrentItem). The TabLayout's tabs carry their tag as the tab's tag.
 */
public class TabsAdapter extends FragmentPagerAdapter {
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final TabLayout tabLayout;
    private final ViewPager pager;
    private final TabLayout.TabLayoutOnPageChangeListener pageListener;
    private final List<String> tags = new ArrayList<>();
    private final List<Class<?>> classes = new ArrayList<>();
    private final Map<String, Fragment> fragments = new LinkedHashMap<>();
    private String defaultTag;

    public TabsAdapter(FragmentActivity activity, TabLayout tabLayout, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.tabLayout = tabLayout;
        this.pager = pager;
        pageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        pager.addOnPageChangeListener(pageListener);
        pager.setAdapter(this);
    }

    /** Drops the pages and their fragments; getFragments() still names them, for release. */
    public void clear() {
        pager.removeOnPageChangeListener(pageListener);
        pager.setAdapter(null);
        if (!fragmentManager.isDestroyed()) {
            android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragments.values()) {
                transaction.remove(fragment);
            }
            transaction.commitNowAllowingStateLoss();
        }
        tags.clear();
        classes.clear();
    }

    /** A page for the tag, made of a new fragment of the class. */
    public void addTab(String tag, Class<?> fragmentClass) {
        tags.add(tag);
        classes.add(fragmentClass);
        notifyDataSetChanged();
    }

    public void setDefaultTab(String tag) {
        defaultTag = tag;
    }

    /** The tabs are all added: the default one is selected. */
    public void build() {
        notifyDataSetChanged();
        if (defaultTag != null) {
            selectTab(defaultTag);
        }
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(activity, classes.get(position).getName());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(tags.get(position), fragment);
        return fragment;
    }

    /** The tag's fragment; null when the tag has no page or its page is not made yet. */
    public Fragment getFragment(String tag) {
        return fragments.get(tag);
    }

    /** The fragment of the page at the position; null when there is none. */
    public Fragment getFragmentAt(int position) {
        return position >= 0 && position < tags.size() ? fragments.get(tags.get(position)) : null;
    }

    /** The fragments made so far, by tag. */
    public Map<String, Fragment> getFragments() {
        return fragments;
    }

    /** The TabLayout's tab with this tag; null when there is none. */
    public TabLayout.Tab getTab(String tag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tag.equals(tab.getTag())) {
                return tab;
            }
        }
        return null;
    }

    /** Selects the tag's tab and page; a tag without a tab changes nothing. */
    public void selectTab(String tag) {
        TabLayout.Tab tab = getTab(tag);
        if (tab != null) {
            tab.select();
            setCurrentItem(tab.getPosition());
        }
    }

    public void setCurrentItem(int position) {
        pager.setCurrentItem(position);
    }
}
