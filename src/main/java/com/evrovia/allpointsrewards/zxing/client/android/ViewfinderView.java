/*
 * Draws a scan-frame overlay. Each onDraw recomputes the frame rectangle from the current view
 * size, fills the four bands around it with the mask color, then strokes the outline on top.
 * setUseOrigDimensions() and drawViewfinder() only change state or request a redraw.
 */
package com.evrovia.allpointsrewards.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay on the camera preview. It darkens the area outside a frame and outlines the
 * frame, so the user knows where to hold the barcode.
 */
public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int FRAME_STROKE = 4;

    /**
     * Shared by the fill pass and the stroke pass; onDraw sets style, width and color before each
     * pass, so those setters must stay ahead of the drawRect calls.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private boolean useOrigDimensions;

    // Used when inflating the view from XML.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param useOrigDimensions true to size the frame from the view's own dimensions (3/4 of its
     *                          width, 1/2 of its height, centered); false to frame the whole view.
     */
    public void setUseOrigDimensions(boolean useOrigDimensions) {
        this.useOrigDimensions = useOrigDimensions;
        invalidate();
    }

    /**
     * Requests a redraw of the frame.
     */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (useOrigDimensions) {
            // Example: a 1080×1920 view gives an 810×960 frame at left 135, top 480, right 945,
            // bottom 1440; integer division rounds odd remainders down.
            int frameWidth = width * 3 / 4;
            int frameHeight = height / 2;
            int left = (width - frameWidth) / 2;
            int top = (height - frameHeight) / 2;
            frame.set(left, top, left + frameWidth, top + frameHeight);
        } else {
            // With the full-view frame all four mask bands have zero height or width, so only the
            // outline shows.
            frame.set(0, 0, width, height);
        }

        // Mask outside the frame: above, left, right, below.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The top and bottom bands span the full width while the side bands cover only the frame's
        // rows, so no pixel is masked twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Frame outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FRAME_STROKE);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);
    }
}
