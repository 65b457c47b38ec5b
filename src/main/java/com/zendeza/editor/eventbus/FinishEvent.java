package com.zendeza.editor.eventbus;

/**
 * Closes the editing screens. type 1: an export was uploaded, 2: the user left a played work.
 */
public class FinishEvent {
    private int type;

    public FinishEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
