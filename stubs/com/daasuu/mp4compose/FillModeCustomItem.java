// Stand-in for Mp4Composer (customised fork): the placement of the source video for FillMode.CUSTOM.
package com.daasuu.mp4compose;

/**
 * Scale, rotation (degrees), translation (in output pixels) and the size of the video being
 * placed. The app passes scale 1, no rotation, no translation and the output size, which is the
 * whole frame: the app's renderer then draws the video edge to edge itself.
 */
public class FillModeCustomItem {
    private final float scale;
    private final float rotate;
    private final float translateX;
    private final float translateY;
    private final float videoWidth;
    private final float videoHeight;

    public FillModeCustomItem(float scale, float rotate, float translateX, float translateY,
                              float videoWidth, float videoHeight) {
        this.scale = scale;
        this.rotate = rotate;
        this.translateX = translateX;
        this.translateY = translateY;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public String toString() {
        return "FillModeCustomItem{scale=" + scale + ", rotate=" + rotate + ", translate=" + translateX
                + "," + translateY + ", video=" + videoWidth + "x" + videoHeight + "}";
    }
}
