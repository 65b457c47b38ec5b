// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which loads no ad here: the SDK's entry for ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {

    TTAdNative createAdNative(Context context);
}
