package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.util.Set;

/**
 * Settings of the current selection, shared by all picker classes. SelectionCreator fills it
 * through getCleanInstance, so every selection starts from the defaults below.
 */
public final class SelectionSpec {

    private static final SelectionSpec INSTANCE = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public boolean showSingleMediaType;
    public int themeId;
    public int orientation;
    public boolean countable;
    public int maxSelectable;
    public boolean capture;
    public CaptureStrategy captureStrategy;
    public boolean autoHideToolbar;
    public boolean originalable;
    /**
     * Largest size in MB an "original" image may have.
     */
    public int originalMaxSize;
    public OnCheckedListener onCheckedListener;
    public OnSelectedListener onSelectedListener;

    private SelectionSpec() {
        reset();
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }

    public static SelectionSpec getCleanInstance() {
        INSTANCE.reset();
        return INSTANCE;
    }

    private void reset() {
        mimeTypeSet = null;
        showSingleMediaType = false;
        themeId = 0;
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        countable = false;
        maxSelectable = 1;
        capture = false;
        captureStrategy = null;
        autoHideToolbar = false;
        originalable = false;
        originalMaxSize = Integer.MAX_VALUE;
        onCheckedListener = null;
        onSelectedListener = null;
    }

    /**
     * A single pick without numbers finishes the selection at once.
     */
    public boolean singleSelectionModeEnabled() {
        return !countable && maxSelectable == 1;
    }

    public boolean needOrientationRestriction() {
        return orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * True when showSingleMediaType is set and every chosen type is an image type.
     */
    public boolean onlyShowImages() {
        if (!showSingleMediaType || mimeTypeSet == null) {
            return false;
        }
        for (MimeType type : mimeTypeSet) {
            if (!MimeType.isImage(type.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when showSingleMediaType is set and every chosen type is a video type.
     */
    public boolean onlyShowVideos() {
        if (!showSingleMediaType || mimeTypeSet == null) {
            return false;
        }
        for (MimeType type : mimeTypeSet) {
            if (!MimeType.isVideo(type.toString())) {
                return false;
            }
        }
        return true;
    }
}
