package com.zhihu.matisse;

import android.app.Activity;

import java.util.Set;

/**
 * Entry point of the picker: Matisse.from(activity).choose(types, false)...forResult(code).
 */
public final class Matisse {

    private final Activity mActivity;

    private Matisse(Activity activity) {
        mActivity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /**
     * Starts a new selection; the settings of the previous one are dropped. mediaTypeExclusive is
     * accepted for the usual call shape only: every pick fills one template slot on its own, so
     * images and videos never have to be kept apart.
     */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return mActivity;
    }
}
