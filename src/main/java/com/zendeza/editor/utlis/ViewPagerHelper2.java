package com.zendeza.editor.utlis;

import androidx.viewpager2.widget.ViewPager2;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class ViewPagerHelper2 {

    /**
     * Registers no callbacks on either view, so the indicator and pager stay independent.
     */
    public void bind(final MagicIndicator magicIndicator, final ViewPager2 viewPager2) {
    }
}
