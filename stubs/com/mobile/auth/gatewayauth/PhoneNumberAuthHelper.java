/*
 * Stand-in for Aliyun phone-number auth (com.mobile.auth.gatewayauth): one-tap sign-in with no
 * carrier behind it. checkEnvAvailable and getLoginToken always fail: the listener's onTokenFailed
 * gets {"code":"600099","msg":"本机号码一键登录不可用"} on the main thread, so the app takes its own
 * sign-in path. No login page is ever shown; quitLoginPage has nothing to close.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;
    private static final String TAG = "PhoneNumberAuthHelper";
    private static final String UNAVAILABLE = "{\"code\":\"600099\",\"msg\":\"本机号码一键登录不可用\"}";
    private static PhoneNumberAuthHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Reporter reporter = new Reporter();
    private TokenResultListener listener;

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String secret) {
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
    }

    public void checkEnvAvailable(int serviceType) {
        fail();
    }

    public void getLoginToken(Context context, int timeout) {
        fail();
    }

    public void quitLoginPage() {
    }

    private void fail() {
        main.post(() -> {
            if (reporter.loggerEnable) {
                Log.d(TAG, UNAVAILABLE);
            }
            if (listener != null) {
                listener.onTokenFailed(UNAVAILABLE);
            }
        });
    }

    /** Logging switch of the helper. */
    public static class Reporter {
        private boolean loggerEnable;

        public void setLoggerEnable(boolean enable) {
            this.loggerEnable = enable;
        }
    }
}
