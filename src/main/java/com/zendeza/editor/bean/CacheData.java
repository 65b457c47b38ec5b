package com.zendeza.editor.bean;

/**
 * cache.json of a mask resource. isCustom means the mask comes with its own mask.png.
 */
public class CacheData {
    boolean isCustom = false;

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }
}
