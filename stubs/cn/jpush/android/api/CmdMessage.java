/*
 * Stand-in for JPush (cn.jpush.android): the result of a push-service command, handed to
 * JPushMessageReceiver.onCommandResult.
 */
package cn.jpush.android.api;

public class CmdMessage {
}
