/*
 * Stand-in for Aliyun phone-number auth (com.mobile.auth.gatewayauth): the app's hook into its own
 * layout on the one-tap login page. This stand-in never opens that page, so onViewCreated is never
 * called and there is no view to search: findViewById returns null.
 */
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);

    public View findViewById(int id) {
        return null;
    }
}
