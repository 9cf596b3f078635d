/*
 * Draws a single-colour bar from the left edge whose width is the given percentage of the view's
 * width. onSizeChanged caches the size that onDraw reads, and setProgress triggers a redraw only
 * when the value actually changes.
 */
package com.talletia.livebudsapp.widget.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ProgressView extends View {
    private Paint mPaint;
    private int mProgress;
    private int mWidth;
    private int mHeight;

    public ProgressView(Context context) {
        this(context, null);
    }
    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The integer product is divided as a float, e.g. width 1080 and progress 40 give 432 px;
        // progress is not clamped to 0..100.
        float currentWidth = mWidth * mProgress / 100.0f;
        canvas.drawRect(0, 0, currentWidth, mHeight, mPaint);
        super.onDraw(canvas);
    }

    public void setProgress(int progress) {
        // Skipping equal values avoids needless redraws on repeated progress callbacks.
        if (mProgress == progress) {
            return;
        }
        mProgress = progress;
        invalidate();
    }

    /**
     * No invalidate here, so a new colour appears only on the next redraw.
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }
}
