package com.zendeza.editor.eventbus;

import com.zendeza.editor.bean.TemplateData;

/**
 * A template's like state or count changed (or the template was used); templateData carries the
 * new state.
 */
public class ZanEvent {
    private TemplateData templateData;

    public ZanEvent(TemplateData templateData) {
        this.templateData = templateData;
    }

    public TemplateData getTemplateData() {
        return templateData;
    }

    public String getId() {
        return templateData.getId();
    }
}
