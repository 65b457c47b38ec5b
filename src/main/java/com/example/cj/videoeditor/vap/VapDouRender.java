package com.example.cj.videoeditor.vap;

import com.zendeza.editor.utlis.L;

/**
 * VapRender for alpha videos whose config gives only the colour picture's size as videoWidth x
 * videoHeight: the colour and alpha regions sit side by side, so the decoded frame is taken to be
 * just wide and tall enough to hold both.
 */
public class VapDouRender extends VapRender {

    @Override
    protected void setTexCoords(AnimConfig config, int frameWidth, int frameHeight) {
        PointRect rgb = config.getRgbPointRect();
        PointRect alpha = config.getAlphaPointRect();
        int width = Math.max(rgb.getX() + rgb.getW(), alpha.getX() + alpha.getW());
        int height = Math.max(rgb.getY() + rgb.getH(), alpha.getY() + alpha.getH());
        L.INSTANCE.e("VapDouRender", "frame " + width + "x" + height);
        super.setTexCoords(config, width, height);
    }
}
