/*
 * Builds a paged sticker picker. Once the sticker categories arrive from CPresenter, it creates
 * one SticjerFragment per category in a ViewPager2 and a matching row of tab titles in a
 * MagicIndicator. A synthetic first category is inserted before the pages are built, and tab i and
 * page i refer to the same list entry. Tab clicks move the pager, and pager events are forwarded
 * back to the indicator so the highlighted tab follows swipes. Each fragment receives the
 * ValueCallback held at the moment the pages are built.
 */
package com.zendeza.editvideo.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.zendeza.editor.BaseView;
import com.zendeza.editor.adapter.Fragment2Adapter;
import com.zendeza.editor.bean.TypeBean;
import com.zendeza.editor.bean.TypeData;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editvideo.R;
import com.zendeza.editvideo.fragment.SticjerFragment;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

public class StickerLayout extends LinearLayout {
    ViewPager2 viewPager;
    MagicIndicator magicIndicator;
    /**
     * Passed to every page fragment when the pages are built; replacing it afterwards does not
     * reach fragments that already exist.
     */
    ValueCallback<String> callback;
    ProgressBar progressBar;

    /**
     * Constructors take a FragmentActivity because the pager adapter built from the fetched
     * categories needs one.
     */
    public StickerLayout(FragmentActivity context) {
        this(context, null);
    }

    public StickerLayout(FragmentActivity context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerLayout(FragmentActivity context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(FragmentActivity context) {
        View.inflate(context, R.layout.layout_sticker, this);
        viewPager = findViewById(R.id.viewPager);
        magicIndicator = findViewById(R.id.magicIndicator);
        // The spinner stays visible until a successful category response; on an error or a
        // non-zero code it is never hidden and no pages are built.
        progressBar = findViewById(R.id.progressBar);
        new CPresenter(context).getStickerType(new BaseView<TypeBean>() {
            @Override
            public void result(TypeBean o) {
                if (o.getCode()==0){
                    progressBar.setVisibility(GONE);
                    // The inserted entry with value "0" becomes the first tab and page, ahead of
                    // the server's categories.
                    TypeData typeData = new TypeData();
                    typeData.setLabel("推荐");
                    typeData.setValue("0");
                    o.getData().add(0,typeData);
                    initMagicIndicator(context, o.getData());
                }
            }

            @Override
            public void error() {

            }
        });
    }

    public void setCallback(ValueCallback<String> callback) {
        this.callback = callback;
    }

    private void initMagicIndicator(FragmentActivity context, List<TypeData> listData) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (TypeData data : listData) {
            // bind receives the callback field as it is at this moment, so setCallback has to be
            // called before the category response is handled for the pages to report picks.
            fragments.add(new SticjerFragment().bind(data.getValue(),callback));
        }
        // The page count equals the size of listData, which getCount also returns, keeping tabs
        // and pages aligned.
        Fragment2Adapter pagerAdapter = new Fragment2Adapter(context, fragments);
        viewPager.setAdapter(pagerAdapter);
        CommonNavigator navigator = new CommonNavigator(context);

        navigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return listData.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                CommonPagerTitleView titleView = new CommonPagerTitleView(context);

                View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_tab, null);
                TextView titleText = itemView.findViewById(R.id.name);
                titleText.setTypeface(Typeface.DEFAULT);
                titleText.setText(listData.get(index).getLabel());
                titleText.requestLayout();
                titleView.setContentView(itemView);
                // Both states use size 14, so selection changes only the color: full white when
                // selected and white with a lower alpha when not.
                titleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {

                    @Override
                    public void onSelected(int index, int totalCount) {
                        titleText.setTextColor(Color.parseColor("#ffffff"));
                        titleText.setTextSize(14);
                    }

                    @Override
                    public void onDeselected(int index, int totalCount) {
                        titleText.setTextColor(Color.parseColor("#aaffffff"));
                        titleText.setTextSize(14);
                    }

                    @Override
                    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
                    }

                    @Override
                    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {

                    }

                });
                // The captured index is the tab position, which matches the page position because
                // both come from listData in the same order.
                titleView.setOnClickListener(view -> viewPager.setCurrentItem(index));
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // No indicator drawable is supplied, so selection is shown only through the title
                // colors.
                return null;
            }

        });
        magicIndicator.setNavigator(navigator);
        // The shown code never binds ViewPager2 to the MagicIndicator, so each pager event is
        // relayed by hand; without this, swiping would not move the tab highlight.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            //页面滚动监听
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            // 页面选中状态变化
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                magicIndicator.onPageSelected(position);
            }

            // 页面滚动状态变化
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                magicIndicator.onPageScrollStateChanged(state);
            }
        });


    }

}
