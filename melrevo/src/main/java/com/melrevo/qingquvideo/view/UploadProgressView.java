/*
 * setCurrentProgress clamps and stores the value, then invalidates. onDraw reads the value to size
 * the dim rectangle and write the label.
 */
package com.melrevo.qingquvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The upload's progress over the video being uploaded: the part still to go is dimmed, with the percentage in
 * the middle.
 */
public class UploadProgressView extends View {
    private final Paint dimPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public UploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 times scaledDensity, so the label is 14 sp and follows the user's font size setting.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** 0 to 100. */
    public void setCurrentProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dim part starts at progress percent of the width: width 200 at 30 gives a rectangle
        // from 60 to 200. The text's baseline, not its center, sits at half the height.
        canvas.drawRect(getWidth() * progress / 100f, 0, getWidth(), getHeight(), dimPaint);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f, textPaint);
    }
}
