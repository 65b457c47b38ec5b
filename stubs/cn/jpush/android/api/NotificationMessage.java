/*
 * Stand-in for JPush (cn.jpush.android): a notification, handed to the JPushMessageReceiver
 * notification callbacks. notificationExtras is the sender's extras as a JSON string.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
