package com.zendeza.cykj.wheel;

/**
 * Told by a {@link WheelView} each time its current item changes, while it scrolls or through
 * setCurrentItem.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
