/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.zendeza.editor.eventbus;

public class MsgEvent {
}
