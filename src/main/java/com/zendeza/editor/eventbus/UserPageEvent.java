package com.zendeza.editor.eventbus;

/**
 * Asks the screens above the main page to close. type 0 goes back to the home tab, 1 to the "me"
 * tab.
 */
public class UserPageEvent {
    private int type;

    public UserPageEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
