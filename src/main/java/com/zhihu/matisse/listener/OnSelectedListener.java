package com.zhihu.matisse.listener;

import android.net.Uri;

import java.util.List;

/**
 * Told whenever the checked media change, with their content uris and file paths in the same
 * order.
 */
public interface OnSelectedListener {
    void onSelected(List<Uri> uriList, List<String> pathList);
}
