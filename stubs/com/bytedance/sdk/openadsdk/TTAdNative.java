// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which loads no ad here: loads ads for a context.
package com.bytedance.sdk.openadsdk;

import java.util.List;

public interface TTAdNative {

    /**
     * Here the listener always gets onError.
     */
    void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener);

    interface NativeExpressAdListener {

        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
