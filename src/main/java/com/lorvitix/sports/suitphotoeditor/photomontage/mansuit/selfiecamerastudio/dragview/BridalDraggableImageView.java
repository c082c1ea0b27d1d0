package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.dragview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An ImageView that draws its overlays over its own image, so its drawing cache holds both; a
 * one-finger drag moves the overlay under the finger.
 */
public class BridalDraggableImageView extends ImageView {

    /**
     * Draw order: later overlays are painted on top, and a touch looks for its overlay from the
     * end.
     */
    private final ArrayList<BridalDraggableBitmap> overlays = new ArrayList<>();
    private BridalDraggableBitmap dragged;
    private float lastX, lastY;

    public BridalDraggableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the overlay centred on the view and returns its index.
     */
    public int addOverlayBitmap(BridalDraggableBitmap overlay) {
        // Centred by the view's current size. Before layout the width is 0, so the overlay sits up
        // and to the left at minus half its size.
        overlay.x = (getWidth() - overlay.bitmap.getWidth()) / 2f;
        overlay.y = (getHeight() - overlay.bitmap.getHeight()) / 2f;
        overlays.add(overlay);
        invalidate();
        return overlays.size() - 1;
    }

    /**
     * Puts the overlay in slot index, where the one it replaces stood.
     */
    public void replaceOverlayBitmap(BridalDraggableBitmap overlay, int index) {
        // The new overlay takes the old one's place, so a pick swaps it in where the user dragged
        // it. An index out of range throws.
        BridalDraggableBitmap old = overlays.set(index, overlay);
        overlay.x = old.x;
        overlay.y = old.y;
        invalidate();
    }

    public void removeAll() {
        overlays.clear();
        // Cleared too, so a drag in progress cannot keep moving an overlay that is gone.
        dragged = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image first, so the overlays are drawn over it and land in the drawing cache with
        // it.
        super.onDraw(canvas);
        for (BridalDraggableBitmap overlay : overlays) {
            canvas.drawBitmap(overlay.bitmap, overlay.x, overlay.y, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                // the topmost overlay under the finger is the one that moves
                for (int i = overlays.size() - 1; i >= 0 && dragged == null; i--) {
                    if (overlays.get(i).contains(event.getX(), event.getY())) {
                        dragged = overlays.get(i);
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                // Returning false when no overlay is hit declines the gesture, so this view gets
                // none of its later events.
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null && event.getPointerCount() == 1) {
                    // Each step adds the finger's travel since the last event. From (100, 100) to
                    // (120, 160) the overlay moves by (20, 60).
                    dragged.x += event.getX() - lastX;
                    dragged.y += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
