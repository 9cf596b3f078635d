/*
 * Draws a horizontal row of dots centred in the view, with the selected index filled and the
 * others outlined. Callers set the count and selection, and each setter invalidates to trigger a
 * redraw. The color comes from the first attribute of the SelectIndicatorView styleable, falling
 * back to a common loading color resource. All sizes are in dp and are converted to pixels during
 * each draw.
 */
package com.talletia.livebudsapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;

/**
 * 选择指示符：绘制一排圆点，选中项为实心圆，其余为空心圆
 */
public class SelectIndicatorViewZTE extends View {

    private static float CIRCLE_RADIUS = 3.0f;

    /**
     * Centre-to-centre spacing: two radii plus a 4 dp gap, which is 10 dp.
     */
    private static float SPACE_BETWEEN_CIRCLE = CIRCLE_RADIUS * 2 + 4;

    private static float CIRCLE_BORDER = 1.0f;

    /**
     * Any value outside 0 to count-1 leaves every dot outlined.
     */
    private int mSelected = 0;

    private Paint mPaint = new Paint();

    /**
     * Number of dots drawn by this indicator.
     */
    private float mIndicatorNum;

    private int mColor;

    public SelectIndicatorViewZTE(Context context) {
        this(context, null);
    }

    public SelectIndicatorViewZTE(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectIndicatorViewZTE(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectIndicatorView);
        // Resolves the color once at construction, so later theme changes are not picked up.
        int colorResId = typedArray.getResourceId(0, R.color.mfv_common_loading);
        mColor = context.getResources().getColor(colorResId);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
        for (int i = 0; i < mIndicatorNum; i++) {
            if (i == mSelected) {
                mPaint.setStyle(Paint.Style.FILL);
                // The offset (i - count/2 + 0.5) centres the row. With 3 dots the offsets are -1,
                // 0 and +1 spacings, so at density 2 (20 px spacing) the dots sit at width/2 - 20,
                // width/2 and width/2 + 20.
                canvas.drawCircle(width / 2f + (i - mIndicatorNum / 2f + 0.5f) * dp2px(SPACE_BETWEEN_CIRCLE), height / 2f, dp2px(CIRCLE_RADIUS), mPaint);
            } else {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp2px(CIRCLE_BORDER));
                // The stroke is centred on the path, so shrinking the radius by half the border
                // (to 2.5 dp) puts the outline's outer edge at 3 dp, the same size as the filled
                // dot.
                canvas.drawCircle(width / 2f + (i - mIndicatorNum / 2f + 0.5f) * dp2px(SPACE_BETWEEN_CIRCLE), height / 2f, dp2px(CIRCLE_RADIUS - CIRCLE_BORDER / 2f), mPaint);
            }
        }
    }

    public void setSelected(int selected) {
        mSelected = selected;
        invalidate();
    }

    public void setIndicatorNum(int indicatorNum) {
        mIndicatorNum = indicatorNum;
        invalidate();
    }

    private int dp2px(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel. For example, 2.5 dp at density
        // 2.75 is 6.875, which becomes 7.
        return (int) (dp * density + 0.5f);
    }
}
