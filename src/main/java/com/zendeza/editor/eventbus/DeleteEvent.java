package com.zendeza.editor.eventbus;

import com.zendeza.editor.bean.TemplateData;

/**
 * A list entry changed. type 1: one of my works was deleted at position. type 2: a template was
 * liked (add true) or unliked (add false); templateData is that template.
 */
public class DeleteEvent {
    private int type;
    private int position;
    private boolean add;
    private TemplateData templateData;

    public DeleteEvent(int type, int position) {
        this.type = type;
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public TemplateData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(TemplateData templateData) {
        this.templateData = templateData;
    }
}
