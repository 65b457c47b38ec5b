/*
 * Holds the checked media as one ArrayList of Item, saved to and restored from a Bundle under
 * STATE_SELECTION. onCreate must run before any other method, because it is the only place mItems
 * is set. Until then the list is null.
 */
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The checked media of the picker, kept in the order they were checked. getDataWithBundle hands
 * them to the preview screens, which read the list under STATE_SELECTION.
 */
public class SelectedItemCollection {

    public static final String STATE_SELECTION = "state_selection";
    private final Context mContext;
    private ArrayList<Item> mItems;

    public SelectedItemCollection(Context context) {
        mContext = context;
    }

    public void onCreate(Bundle bundle) {
        // With no saved list, start empty; otherwise adopt the restored list.
        if (bundle == null || bundle.getParcelableArrayList(STATE_SELECTION) == null) {
            mItems = new ArrayList<>();
        } else {
            mItems = bundle.getParcelableArrayList(STATE_SELECTION);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(STATE_SELECTION, mItems);
    }

    public Bundle getDataWithBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(STATE_SELECTION, mItems);
        return bundle;
    }

    public List<Item> asList() {
        return mItems;
    }

    public List<Uri> asListOfUri() {
        List<Uri> uris = new ArrayList<>();
        // One uri per checked item, in checking order.
        for (Item item : mItems) {
            uris.add(item.uri);
        }
        return uris;
    }

    public List<String> asListOfString() {
        List<String> paths = new ArrayList<>();
        // Each uri becomes a path through PathUtils.getPath. The result has the same order and
        // length as the checked list.
        for (Item item : mItems) {
            paths.add(PathUtils.getPath(mContext, item.uri));
        }
        return paths;
    }

    public int count() {
        return mItems.size();
    }
}
