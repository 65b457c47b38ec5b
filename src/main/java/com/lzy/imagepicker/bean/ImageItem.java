package com.lzy.imagepicker.bean;

import java.io.Serializable;

/**
 * One picked picture. Two items are the same picture when their paths are equal.
 */
public class ImageItem implements Serializable {

    /**
     * Absolute file path.
     */
    public String path;

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageItem && path.equals(((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
