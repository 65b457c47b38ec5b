package com.zhihu.matisse;

import com.zhihu.matisse.internal.entity.Item;

/**
 * EventBus event about one picked media item. The picker posts action "sub" when the user clears
 * a slot; item is the media that was in it.
 */
public class PhotoEvent {
    public String action;
    public Item item;

    public PhotoEvent(String action, Item item) {
        this.action = action;
        this.item = item;
    }
}
