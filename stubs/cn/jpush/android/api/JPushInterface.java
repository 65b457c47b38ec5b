/*
 * Stand-in for JPush (cn.jpush.android): the push-service entry points, with no push server.
 * The registration id is made once (32 random hex digits) and kept in the SharedPreferences file
 * "jpush"; init also reports it to the app's JPushMessageReceiver (a broadcast with type
 * "register", see JPushMessageReceiver).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.UUID;

public final class JPushInterface {
    private static final String TAG = "JPush";
    private static boolean debug;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        String registrationId = getRegistrationID(context);
        if (debug) {
            Log.d(TAG, "init, registration id " + registrationId);
        }
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, "register")
                .putExtra("registration_id", registrationId));
    }

    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String registrationId = preferences.getString("registration_id", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("registration_id", registrationId).apply();
        }
        return registrationId;
    }
}
