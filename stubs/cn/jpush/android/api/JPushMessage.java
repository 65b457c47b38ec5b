/*
 * Stand-in for JPush (cn.jpush.android): the result of a tag, alias or mobile-number operation,
 * handed to the JPushMessageReceiver operator callbacks.
 */
package cn.jpush.android.api;

public class JPushMessage {
}
