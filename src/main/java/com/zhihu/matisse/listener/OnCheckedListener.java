package com.zhihu.matisse.listener;

/**
 * Told when the user switches the "original" option on or off.
 */
public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
