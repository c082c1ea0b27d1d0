package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.dragview;

import android.graphics.Bitmap;

/**
 * One overlay bitmap and where its top-left corner stands on the canvas, in view pixels.
 */
public class BridalDraggableBitmap {

    final Bitmap bitmap;
    float x, y;

    public BridalDraggableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The box is half-open, so a point on the right or bottom edge is outside it; each pixel
     * belongs to one cell.
     */
    boolean contains(float px, float py) {
        return px >= x && py >= y && px < x + bitmap.getWidth() && py < y + bitmap.getHeight();
    }
}
