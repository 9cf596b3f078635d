/*
 * Draws a ring whose coloured arc shows a level from 0 to 100. setProgress clamps the value and
 * requests a redraw. onDraw fits an oval inside the padding, paints a full light-grey circle, then
 * paints the green arc clockwise from the top.
 */
package com.talletia.livebudsapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing a battery level from 0 to 100: a grey track with the level drawn over it.
 */
public class CircleProgressBar extends View {
    private static final int MAX = 100;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dp converted to pixels; on a screen with density 2.0 it is 6 px.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.rgb(0x2e, 0xa0, 0x43));
    }

    public void setProgress(int progress) {
        // Clamped to 0..MAX: 150 becomes 100 and -5 becomes 0, so the arc never passes a full
        // circle or runs backwards.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so the oval is inset by half its width to keep
        // the whole stroke inside the view. With a 6 px stroke the oval starts 3 px inside the
        // padding.
        float half = mTrackPaint.getStrokeWidth() / 2;
        mOval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(mOval, 0, 360, false, mTrackPaint);
        // -90 degrees is twelve o'clock. The sweep is 360 * progress / 100, so 25 gives 90
        // degrees, a quarter ring ending at three o'clock. Using 360f keeps the division from
        // truncating to an integer.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
