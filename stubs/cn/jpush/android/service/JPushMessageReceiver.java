/*
 * Stand-in for JPush (cn.jpush.android): the app's push receiver base. It receives broadcasts with
 * action cn.jpush.android.intent.RECEIVE_MESSAGE and calls the callback that the string extra
 * "type" names; every callback does nothing unless the app overrides it. Extras per type:
 *   message                  "message" (String)                  -> onMessage
 *   notification_arrived     "extras" (String, JSON)             -> onNotifyMessageArrived
 *   notification_opened      "extras"                            -> onNotifyMessageOpened
 *   notification_dismiss     "extras"                            -> onNotifyMessageDismiss
 *   multi_action             the intent itself                   -> onMultiActionClicked
 *   register                 "registration_id" (String)          -> onRegister
 *   connected                "connected" (boolean)               -> onConnected
 *   command                  (none)                              -> onCommandResult
 *   tag / check_tag / alias / mobile   (none)                    -> onTagOperatorResult,
 *                            onCheckTagOperatorResult, onAliasOperatorResult, onMobileNumberOperatorResult
 *   notification_settings    "is_on" (boolean), "source" (int)   -> onNotificationSettingsCheck
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Takes broadcasts whose action is ACTION and hands each one to a single callback, chosen by the
 * "type" extra. A broadcast with another action, with no type or with an unknown type reaches no
 * callback. Every callback here does nothing unless overridden.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_TYPE = "type";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (type == null) {
            return;
        }
        // Only the extras JSON string is filled in. JPush's NotificationMessage also carries the
        // title, content and other fields, which stay unset here.
        NotificationMessage notification = new NotificationMessage();
        notification.notificationExtras = intent.getStringExtra("extras");
        switch (type) {
            case "message":
                CustomMessage message = new CustomMessage();
                message.message = intent.getStringExtra("message");
                onMessage(context, message);
                break;
            case "notification_arrived":
                onNotifyMessageArrived(context, notification);
                break;
            case "notification_opened":
                onNotifyMessageOpened(context, notification);
                break;
            case "notification_dismiss":
                onNotifyMessageDismiss(context, notification);
                break;
            case "multi_action":
                onMultiActionClicked(context, intent);
                break;
            case "register":
                onRegister(context, intent.getStringExtra("registration_id"));
                break;
            case "connected":
                onConnected(context, intent.getBooleanExtra("connected", false));
                break;
            case "command":
                onCommandResult(context, new CmdMessage());
                break;
            // Each operator callback gets a new JPushMessage whose sequence and error code stay 0,
            // so every result reads as success. JPush instead reports the real sequence number and
            // error code of the request.
            case "tag":
                onTagOperatorResult(context, new JPushMessage());
                break;
            case "check_tag":
                onCheckTagOperatorResult(context, new JPushMessage());
                break;
            case "alias":
                onAliasOperatorResult(context, new JPushMessage());
                break;
            case "mobile":
                onMobileNumberOperatorResult(context, new JPushMessage());
                break;
            case "notification_settings":
                onNotificationSettingsCheck(context, intent.getBooleanExtra("is_on", false),
                        intent.getIntExtra("source", 0));
                break;
            default:
                break;
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }
}
