package com.zendeza.editor.eventbus;

/**
 * Login state changed. type 0: logged out (or the session expired), 1: logged in, 2: account
 * cancelled.
 */
public class LoginEvent {
    private int type;

    public LoginEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
