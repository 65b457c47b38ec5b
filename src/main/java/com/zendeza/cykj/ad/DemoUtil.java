package com.zendeza.cykj.ad;

import com.qq.e.comm.constants.LoadAdParams;

/**
 * GDT request helpers: the extra parameters of an ad request, and whether the app reports its
 * own bid price to a loaded ad (it does not).
 */
public class DemoUtil {

    private static final boolean NEED_SET_BID_ECPM = false;

    /**
     * Parameters for one ad request of the given kind ("banner" from Home2Fragment); no extra
     * parameter is set.
     */
    public static LoadAdParams getLoadAdParams(String value) {
        return new LoadAdParams();
    }

    public static boolean isNeedSetBidECPM() {
        return NEED_SET_BID_ECPM;
    }
}
