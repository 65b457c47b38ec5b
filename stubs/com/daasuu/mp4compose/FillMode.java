// Stand-in for Mp4Composer (customised fork): how the source video is placed in the output frame.
package com.daasuu.mp4compose;

/**
 * Only CUSTOM is used by the app: the placement comes from a FillModeCustomItem.
 */
public enum FillMode {
    CUSTOM
}
