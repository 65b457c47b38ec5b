// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which loads no ad here: the "not interested" feedback of an ad.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {

        void onSelected(int position, String value, boolean enforce);

        void onCancel();

        void onShow();
    }
}
