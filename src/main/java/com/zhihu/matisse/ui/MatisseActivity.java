package com.zhihu.matisse.ui;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;

/**
 * Shared state of the picker screens.
 */
public class MatisseActivity {

    /**
     * The template slots of the running picker, in slot order. MatisseJIanActivity clears and
     * refills it in onCreate.
     */
    public static ArrayList<Item> selList = new ArrayList<>();
}
