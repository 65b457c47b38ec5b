package com.zendeza.editor.eventbus;

/**
 * Asks for the server-side work with this id to be deleted; type holds the work id.
 */
public class DeleteWorkerEvent {
    private String type;

    public DeleteWorkerEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
