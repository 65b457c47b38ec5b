/*
 * Feeds a fixed list of fragments to a ViewPager2: the page count is the list size and page n is
 * the list's nth fragment.
 */
package com.zendeza.editor.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * The ViewPager2 counterpart of FragmentAdapter: one page per fragment in list order.
 */
public class Fragment2Adapter extends FragmentStateAdapter {
    private final ArrayList<Fragment> fragments;

    public Fragment2Adapter(FragmentActivity activity, ArrayList<Fragment> fragments) {
        super(activity);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Hands back the instance held in the list instead of building a new one, so a position
        // past the list's end throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
