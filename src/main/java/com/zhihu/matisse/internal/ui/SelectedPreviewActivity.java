/*
 * Fills the base preview pager from the bundle of checked media and opens on the first of them.
 */
package com.zhihu.matisse.internal.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.model.SelectedItemCollection;

import java.util.List;

/**
 * Pages through the checked media, which come in EXTRA_DEFAULT_BUNDLE as
 * SelectedItemCollection.getDataWithBundle made it.
 */
public class SelectedPreviewActivity extends BasePreviewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(EXTRA_DEFAULT_BUNDLE);
        // The items come back in the order they were checked. The bundle extra must be present,
        // because it is used without a null check.
        List<Item> items = bundle.getParcelableArrayList(SelectedItemCollection.STATE_SELECTION);
        setItems(items, 0);
    }
}
