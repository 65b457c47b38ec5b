/*
 * Carries no data: it has no fields, methods or explicit constructor.
 */
package com.zendeza.editor.eventbus;

public class UserInfoEvent {
}
