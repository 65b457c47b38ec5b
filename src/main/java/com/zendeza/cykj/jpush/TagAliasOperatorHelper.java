/*
 * Each JPush operation result goes through one shared logger. The four callbacks differ only in
 * the label they pass to log, which writes an info line for error code 0 and an error line with
 * the code otherwise.
 */
package com.zendeza.cykj.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;

import com.zendeza.editor.utlis.L;

/**
 * Receives the results of JPush tag, alias and mobile-number operations and logs whether each
 * one (by its sequence number) succeeded; error code 0 means success.
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "TagAliasOperatorHelper";
    private static TagAliasOperatorHelper instance;

    /**
     * The instance is created lazily, and synchronized makes concurrent first calls share one
     * instance.
     */
    public static synchronized TagAliasOperatorHelper getInstance() {
        if (instance == null) {
            instance = new TagAliasOperatorHelper();
        }
        return instance;
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        log("tag", jPushMessage);
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        log("check tag", jPushMessage);
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        log("alias", jPushMessage);
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        log("mobile number", jPushMessage);
    }

    /**
     * For example, an alias result with sequence 3 and code 0 logs "alias operation 3 succeeded".
     */
    private void log(String operation, JPushMessage jPushMessage) {
        if (jPushMessage.getErrorCode() == 0) {
            L.INSTANCE.i(TAG, operation + " operation " + jPushMessage.getSequence() + " succeeded");
        } else {
            L.INSTANCE.e(TAG, operation + " operation " + jPushMessage.getSequence()
                    + " failed, errorCode " + jPushMessage.getErrorCode());
        }
    }
}
