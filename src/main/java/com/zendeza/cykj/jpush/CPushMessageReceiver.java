/*
 * Receives JPush callbacks and turns the few that matter into app actions. Custom messages and
 * registration are rebroadcast as local intents, opened notifications are routed to an activity
 * chosen from their JSON extras, and tag, alias and mobile-number results are forwarded to
 * TagAliasOperatorHelper before the base class sees them. The remaining callbacks only log. The
 * receiver keeps no state of its own, so each callback works only from the Context and payload it
 * is given.
 */
package com.zendeza.cykj.jpush;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.zendeza.cykj.MainActivity;
import com.zendeza.cykj.activity.TemplateActivity;
import com.zendeza.editor.bean.PushData;
import com.zendeza.editor.utlis.GsonManager;
import com.zendeza.editor.utlis.L;

public class CPushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        L.INSTANCE.e(TAG, "[onMessage] " + customMessage);
        // Only the message body is passed on, under the "msg" extra. The title, extras and other
        // fields of the CustomMessage are dropped, so a listener for this action sees just the
        // text.
        Intent msgIntent = new Intent("com.jiguang.demo.message");
        msgIntent.putExtra("msg", customMessage.message);
        context.sendBroadcast(msgIntent);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        L.INSTANCE.e(TAG, "[onNotifyMessageOpened] " + message);

        //打开自定义的Activity
        try {
            // The notification's extras string is parsed as JSON into PushData. Its type picks the
            // target screen, and its id travels with the intent. Any Throwable here, for example
            // from parsing or from equals on a null type, falls through to the catch, which opens
            // MainActivity instead.
            PushData data = GsonManager.getInstance().convert(message.notificationExtras, PushData.class);
            if (data.getType().equals("index")) {
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("id", data.getId());
                // NEW_TASK is needed because the start comes from a receiver context, not an
                // Activity. CLEAR_TOP brings an existing instance forward and finishes the
                // activities stacked above it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            } else if (data.getType().equals("detail")) {
                Intent i = new Intent(context, TemplateActivity.class);
                i.putExtra("id", data.getId());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            } else {
                // Unknown types still open the app, but without an id extra, so MainActivity must
                // cope with its absence.
                Intent i = new Intent(context, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }

        } catch (Throwable e) {
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
            L.INSTANCE.e(TAG, "[onNotifyMessageOpened] throwable == " + e.toString());
        }


    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        L.INSTANCE.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
        // The extra tells which notification button was pressed. The three known values are only
        // logged here, and a null value ends the callback early.
        String nActionExtra = intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");

        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            L.INSTANCE.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
            return;
        }
        if (nActionExtra.equals("my_extra1")) {
            L.INSTANCE.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮一");
        } else if (nActionExtra.equals("my_extra2")) {
            L.INSTANCE.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮二");
        } else if (nActionExtra.equals("my_extra3")) {
            L.INSTANCE.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮三");
        } else {
            L.INSTANCE.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮未定义");
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        L.INSTANCE.e(TAG, "[onNotifyMessageArrived] " + message);


    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        L.INSTANCE.e(TAG, "[onNotifyMessageDismiss] " + message);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        L.INSTANCE.e(TAG, "[onRegister] " + registrationId);
        // Only the action is broadcast; the registration id is logged above but not attached to
        // the intent.
        Intent intent = new Intent("com.jiguang.demo.register");
        context.sendBroadcast(intent);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        L.INSTANCE.e(TAG, "[onConnected] " + isConnected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        L.INSTANCE.e(TAG, "[onCommandResult] " + cmdMessage);

    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        L.INSTANCE.e(TAG, "[onTagOperatorResult] " + jPushMessage);
        // Each tag, alias and mobile-number result goes to the shared helper first and then to the
        // base implementation, so both see every result.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        L.INSTANCE.e(TAG, "[onCheckTagOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context, jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        L.INSTANCE.e(TAG, "[onAliasOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        L.INSTANCE.e(TAG, "[onMobileNumberOperatorResult] " + jPushMessage);
        TagAliasOperatorHelper.getInstance().onMobileNumberOperatorResult(context, jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        // Here the base implementation runs before the log, the reverse of the order in the
        // operator callbacks above.
        super.onNotificationSettingsCheck(context, isOn, source);
        L.INSTANCE.e(TAG, "[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
    }
}
