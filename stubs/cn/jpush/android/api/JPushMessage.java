/*
 * Stand-in for JPush (cn.jpush.android): the result of a tag, alias or mobile-number operation,
 * handed to the JPushMessageReceiver operator callbacks: its sequence number and error code
 * (0 = success).
 */
package cn.jpush.android.api;

public class JPushMessage {
    private int errorCode;
    private int sequence;

    public int getErrorCode() {
        return errorCode;
    }

    public int getSequence() {
        return sequence;
    }
}
