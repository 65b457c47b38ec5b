/*
 * Builds the bottom sheet the Pangle SDK shows for its dislike flow. The constructor takes the
 * filter words once. onCreate turns them into a plain white list that spans the screen width. The
 * click handler closes the sheet first and then reports the chosen word to whatever listener
 * setOnDislikeItemClick stored. That field is only read when a row is tapped, so the listener can
 * be set at any time before a tap.
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad's own "not interested" sheet: one row per reason the ad offers. Tapping a row reports
 * that reason to the listener and closes the sheet.
 */
public class DislikeDialog extends TTDislikeDialogAbstract {

    private final List<FilterWord> words;
    private OnDislikeItemClick onDislikeItemClick;

    public DislikeDialog(Activity context, DislikeInfo dislikeInfo) {
        super(context);
        // A null word list becomes an empty one, so neither the adapter nor words.get in the click
        // handler gets a null list; the sheet then just shows no rows.
        words = dislikeInfo.getFilterWords() == null ? new ArrayList<>() : dislikeInfo.getFilterWords();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, words));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissing comes first, so the sheet closes even when no listener was set.
            dismiss();
            if (onDislikeItemClick != null) {
                onDislikeItemClick.onItemClick(words.get(position));
            }
        });
        setContentView(listView);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);
    }

    public void setOnDislikeItemClick(OnDislikeItemClick onDislikeItemClick) {
        this.onDislikeItemClick = onDislikeItemClick;
    }

    public interface OnDislikeItemClick {
        void onItemClick(FilterWord filterWord);
    }
}
