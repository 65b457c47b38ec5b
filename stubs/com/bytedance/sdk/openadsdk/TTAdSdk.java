// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which loads no ad here: the SDK object.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Its ad manager makes loaders that answer every request, on the main thread, with onError
 * (code -1, "no ad").
 */
public class TTAdSdk {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static TTAdManager getAdManager() {
        return new TTAdManager() {
            @Override
            public TTAdNative createAdNative(Context context) {
                return new TTAdNative() {
                    @Override
                    public void loadBannerExpressAd(AdSlot adSlot, final NativeExpressAdListener listener) {
                        sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(-1, "no ad");
                            }
                        });
                    }
                };
            }
        };
    }
}
