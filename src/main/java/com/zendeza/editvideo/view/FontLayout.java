/*
 * A font picker that fetches font categories through CPresenter when it is built. On a result with
 * code 0, it stores the data in MainToken, makes one FontFragment per category and shows them in a
 * pager, with a strip of category-name tabs bound to that pager. Picking a font in any fragment
 * stores the font's id in the static selTypeface, passes the font to the callback and refreshes
 * every fragment's adapter. A nonzero code or an error builds nothing, so the pager stays empty.
 */
package com.zendeza.editvideo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.adapter.FragmentAdapter;
import com.zendeza.editor.bean.FontBean;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.L;
import com.zendeza.editor.view.MyViewPager;
import com.zendeza.editvideo.R;
import com.zendeza.editvideo.fragment.FontFragment;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

public class FontLayout extends LinearLayout {

    MagicIndicator magicIndicator;
    MyViewPager viewPager;
    ValueCallback<FontBean.FontList> callback;
    ArrayList<Fragment> listFragment=new ArrayList<>();
    public FontLayout(FragmentActivity context) {
        this(context,null);
    }

    public FontLayout(FragmentActivity context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * It is created before initView because initView uses it at once to request the font list.
     */
    CPresenter cPresenter;
    public FontLayout(FragmentActivity context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cPresenter=new CPresenter(context);
        initView(context);
    }

    private void initView(FragmentActivity context) {
        View.inflate(context, R.layout.font_layout, this);
        viewPager=findViewById(R.id.viewPager);
        magicIndicator=findViewById(R.id.magicIndicator);
        cPresenter.getFontList(new BaseView<FontBean>() {
            @Override
            public void result(FontBean result) {
                if(result.getCode()==0){
                    initMagicIndicator(context,result.getData());
                }
            }

            @Override
            public void error() {

            }
        });
    }

    public void setCallback(ValueCallback<FontBean.FontList> callback) {
        this.callback = callback;
    }

    /**
     * Static, so one value is shared by every FontLayout instance. setCurrTypeface writes to this
     * same field.
     */
    public static int selTypeface=0;
    /**
     * Fragments whose adapter is still null are skipped. They read the current value when their
     * adapter is created later.
     */
    public void setCurrTypeface(int selTypeface) {
        this.selTypeface=selTypeface;
        for(Fragment fragment:listFragment){
            FontFragment fontFragment=(FontFragment)fragment;
            if(fontFragment.getAdapter()!=null){
                fontFragment.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void initMagicIndicator(FragmentActivity context, List<FontBean.FontData> listData) {
        MainToken.INSTANCE.setFontList((ArrayList<FontBean.FontData>) listData);
        for(FontBean.FontData fontBean:listData){
            // An entry with id 0 is put at the front of each category's list. For example, a
            // category of 5 fonts becomes 6 entries. Id 0 is also selTypeface's starting value.
            FontBean.FontList fontList=new FontBean.FontList();
            fontList.setId(0);
            fontBean.getList().add(0,fontList);
            // Every fragment gets its own listener, but all of them update the same shared state.
            listFragment.add(new FontFragment().bind(fontBean.getList(), new ValueCallback<FontBean.FontList>() {
                @Override
                public void onReceiveValue(FontBean.FontList value) {
                    // Every fragment is refreshed, not only the one tapped, so a font highlighted
                    // in another tab is cleared.
                    FontLayout.this.selTypeface=value.getId();
                    callback.onReceiveValue(value);
                    for(Fragment fragment:listFragment){
                        FontFragment fontFragment=(FontFragment)fragment;
                        if(fontFragment.getAdapter()!=null){
                            fontFragment.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }));
        }
        FragmentAdapter adapter=new FragmentAdapter(context.getSupportFragmentManager(),listFragment);
        L.INSTANCE.e("listFragment","listFragment=="+listFragment.size());
        viewPager.setAdapter(adapter);
        CommonNavigator commonNavigator = new CommonNavigator(context);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The tab count comes from listData, which has the same length as listFragment, so
                // each tab matches one page.
                return listData.size();
            }


            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                CommonPagerTitleView commonPagerTitleView = new CommonPagerTitleView(context);
                // The tab is inflated with no parent, so layout parameters on the item's root are
                // not applied.
                View view=LayoutInflater.from(context).inflate(R.layout.item_home_tab,null);
                TextView name=view.findViewById(R.id.name);
                Typeface typeface = Typeface.DEFAULT;
                name.setTypeface(typeface);


                name.setText(listData.get(index).getName());
                name.requestLayout();

                commonPagerTitleView.setContentView(view);
                commonPagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {
                    @Override
                    public void onSelected(int index, int totalCount) {
                        // Selected and deselected tabs differ only in text color; the size stays
                        // 15 in both.
                        name.setTextColor(Color.parseColor("#D53D59"));
                        name.setTextSize(15);
                    }

                    @Override
                    public void onDeselected(int index, int totalCount) {
                        name.setTextColor(Color.parseColor("#aaffffff"));
                        name.setTextSize(15);
                    }

                    @Override
                    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
                    }

                    @Override
                    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
                    }
                });
                // A tap on a tab changes the page. The binding below moves the tab selection when
                // the user swipes.
                commonPagerTitleView.setOnClickListener(v -> {
                    viewPager.setCurrentItem(index);
                });
                return commonPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // No indicator is drawn, so text color is the only sign of the selected tab.
                return null;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }


}
