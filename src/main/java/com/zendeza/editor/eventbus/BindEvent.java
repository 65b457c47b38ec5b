package com.zendeza.editor.eventbus;

/**
 * An account binding changed. type names what changed: "phone", "wechat" or "pass".
 */
public class BindEvent {
    private String type;

    public BindEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
