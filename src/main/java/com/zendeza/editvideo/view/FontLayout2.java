/*
 * Shows a vertical list of selectable fonts, with each row's name drawn in its own typeface, and
 * reports the tapped font to a caller. The constructor chain ends in initView, which inflates the
 * layout, fills fontList with thirteen entries (two system typefaces and eleven loaded from
 * assets) and binds the adapter. The selection lives in selTypeface, which the row binder, the
 * click handler and setCurrTypeface all share; each change redraws every row so the highlight
 * follows it. setCallback has to run before the user taps a row, because the click handler calls
 * the callback without checking it.
 */
package com.zendeza.editvideo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.editvideo.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class FontLayout2 extends LinearLayout {


    /**
     * The order here is the display order, and this list is handed to the adapter as its data
     * source.
     */
    ArrayList<TypeData> fontList = new ArrayList<>();
    RecyclerView reverse;
    BaseQuickAdapter<TypeData, BaseViewHolder> adapter;
    ValueCallback<Typeface> callback;
    /**
     * Starts as Typeface.DEFAULT, so before any other call the first row shows as selected.
     */
    Typeface selTypeface = Typeface.DEFAULT;

    public FontLayout2(Context context) {
        this(context, null);
    }

    public FontLayout2(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontLayout2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.text_layout, this);
        reverse = findViewById(R.id.reverse);
        reverse.setLayoutManager(new LinearLayoutManager(context));
        fontList.add(new TypeData(Typeface.DEFAULT, "系统字体"));
        fontList.add(new TypeData(Typeface.DEFAULT_BOLD, "系统加粗"));
        // Each asset font is decoded once, when the view is built, and the same instance is reused
        // on every bind.
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/演示斜黑体.otf"), "演示斜黑体"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/字体视界法棍体.ttf"), "字体视界法棍体"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/字由文艺黑.ttf"), "字由文艺黑"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/ZCOOL Addict Italic 02.ttf"), "站酷意大利体"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/凤凰点阵体.ttf"), "凤凰点阵体"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/寒蝉宽黑体.otf"), "寒蝉宽黑体"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/刘欢卡通手书.ttf"), "刘欢卡通手书"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/萌神手写体.ttf"), "萌神手写体"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/随峰体.ttf"), "随峰体"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/Homework.otf"), "Homework"));
        fontList.add(new TypeData(Typeface.createFromAsset(getContext().getAssets(), "fonts/Lingxun Style.ttf"), "Lingxun Style"));
        adapter = getAdapter(fontList);
        reverse.setAdapter(adapter);
    }


    public void setCallback(ValueCallback<Typeface> callback) {
        this.callback = callback;
    }

    /**
     * Matching is by reference. A row is highlighted only when the caller passes the very instance
     * held in fontList, such as Typeface.DEFAULT or a value it received through the callback; an
     * equal font loaded elsewhere marks no row.
     */
    public void setCurrTypeface(Typeface typeface) {
        this.selTypeface = typeface;
        adapter.notifyDataSetChanged();
    }

    private BaseQuickAdapter<TypeData, BaseViewHolder> getAdapter(ArrayList<TypeData> list) {
        BaseQuickAdapter<TypeData, BaseViewHolder> adapter = new BaseQuickAdapter<TypeData, BaseViewHolder>(R.layout.item_font, list) {
            @Override
            protected void convert(BaseViewHolder helper, TypeData item, int position) {
                helper.getView(R.id.iv_img).setVisibility(GONE);
                TextView tvName = helper.getTextView(R.id.tv_name);
                // Each bind re-evaluates the selected state and installs a fresh listener that
                // captures this row's item, so recycled holders never act on a stale font.
                helper.setSelected(R.id.all, selTypeface == item.typeface)
                        .setOnClickListener(R.id.all, v -> {
                            selTypeface = item.typeface;
                            callback.onReceiveValue(item.typeface);
                            // Refreshing all rows clears the old highlight and sets the new one in
                            // one pass.
                            notifyDataSetChanged();
                        });
                helper.setText(R.id.tv_name, item.title);
                tvName.setTypeface(item.typeface);
            }
        };
        return adapter;
    }

    class TypeData {
        String title;
        Typeface typeface;

        public TypeData(Typeface typeface, String title) {
            this.typeface = typeface;
            this.title = title;
        }
    }
}
