package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.utlis.Constants;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.ui.MatisseActivity;
import com.zhihu.matisse.ui.MatisseJIanActivity;

import java.util.Set;

/**
 * Collects the settings of one selection into SelectionSpec and starts the picker screen.
 */
public final class SelectionCreator {
    private final Matisse mMatisse;
    private final SelectionSpec mSelectionSpec;
    private boolean mShowVideo;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        mMatisse = matisse;
        mSelectionSpec = SelectionSpec.getCleanInstance();
        mSelectionSpec.mimeTypeSet = mimeTypes;
    }

    /**
     * With true and only image types (or only video types) chosen, the other kind is not listed.
     */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        mSelectionSpec.showSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        mSelectionSpec.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        mSelectionSpec.countable = countable;
        return this;
    }

    /**
     * Adds a camera cell in front of the "All" album. A CaptureStrategy must be set as well.
     */
    public SelectionCreator capture(boolean enable) {
        mSelectionSpec.capture = enable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        mSelectionSpec.captureStrategy = captureStrategy;
        return this;
    }

    /**
     * One of the ActivityInfo.SCREEN_ORIENTATION_* values.
     */
    public SelectionCreator restrictOrientation(int orientation) {
        mSelectionSpec.orientation = orientation;
        return this;
    }

    /**
     * A single tap on a preview page then hides or shows its top and bottom bars.
     */
    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) {
        mSelectionSpec.autoHideToolbar = enable;
        return this;
    }

    /**
     * The theme of the picker screens; it has to be an AppCompat theme.
     */
    public SelectionCreator theme(int themeId) {
        mSelectionSpec.themeId = themeId;
        return this;
    }

    /**
     * The template whose slots the picker fills. The picker screen reads it from
     * Constants.tempData, so it is put there.
     */
    public SelectionCreator setTempData(TempData tempData) {
        Constants.INSTANCE.setTempData(tempData);
        return this;
    }

    /**
     * True shows the All/Image/Video switch and lets the camera take videos as well.
     */
    public SelectionCreator setShowVideo(boolean showVideo) {
        mShowVideo = showVideo;
        return this;
    }

    /**
     * Starts MatisseJIanActivity for a template that carries its timeline JSON and MatisseActivity
     * for a fixed one or for a single photo (maxSelectable(1) or no template, returned as "path"
     * and "type"); the result arrives in the caller's onActivityResult under requestCode.
     */
    public void forResult(int requestCode) {
        Activity activity = mMatisse.getActivity();
        TempData tempData = Constants.INSTANCE.getTempData();
        Intent intent = new Intent(activity, mSelectionSpec.maxSelectable != 1 && tempData != null
                && (tempData.getJianJson() != null || !TextUtils.isEmpty(tempData.getJianjson()))
                ? MatisseJIanActivity.class : MatisseActivity.class);
        intent.putExtra("showVideo", mShowVideo);
        activity.startActivityForResult(intent, requestCode);
    }
}
