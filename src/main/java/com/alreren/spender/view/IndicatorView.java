/*
 * Draws a pill-shaped progress bar: a light gray pill across the full width and, over it, a
 * colored pill whose length is percent of the width. The color is green up to 30, yellow up to 65
 * and red above. percent comes from the first IndicatorView attribute or from setPercent, with 1
 * and 2 raised to 3 so that a small value still shows. startAnimation grows the colored pill from
 * zero over one second. While the animating flag is set, drawing uses the animator's width instead
 * of recomputing it, and setPercent clears the flag.
 */
package com.alreren.spender.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.alreren.spender.R;

public class IndicatorView extends View {
    private Paint backgroundPaint, progressPaint;
    private int viewWidth, viewHeight;
    private int percent;
    /**
     * These are color resource ids, not color values; each is resolved through
     * ContextCompat.getColor when a paint is set up.
     */
    private int backgroundColor = R.color.background_light_light_light_gray;
    private boolean animating;
    private int colorGreen = R.color.color_indicator_green;
    private int colorYellow = R.color.color_indicator_yellow;
    private int colorRed = R.color.color_indicator_red;
    /**
     * Width in pixels of the colored pill; -1 until the first draw computes it.
     */
    private int displayedWidth = -1;

    public IndicatorView(Context context) {
        super(context);
        init(null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void updateIndicatorColor() {
        int color;
        // The lower bound of each band is exclusive: 30 gives green, 31 and 65 give yellow, and 66
        // gives red. Any negative value gives green.
        if (percent <= 30) {
            color = colorGreen;
        } else if (percent > 30 && percent <= 65) {
            color = colorYellow;
        } else color = colorRed;
        progressPaint.setColor(ContextCompat.getColor(getContext(), color));
    }

    private void drawIndicator(Canvas canvas) {
        int displayValue;
        // displayedWidth is in pixels: for a 200 px wide view at 40 it becomes 80. While
        // animating, the animator sets it and this recomputation is skipped.
        if (!animating || displayedWidth == -1) {
            if (percent < 0) displayValue = 0;
            else if (percent > 100) displayValue = viewWidth;
            else displayValue = viewWidth * percent / 100;
            displayedWidth = displayValue;
        }

        float left = 0f;
        float top = 0f;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float right = viewWidth;
        float bottom = viewHeight;
        // Above 100 neither pill is drawn, even though displayedWidth was set to the full width
        // above.
        if (percent <= 100) {
            drawPill(canvas, left, top, right, bottom, backgroundPaint);
            updateIndicatorColor();
            drawPill(canvas, left, top, displayedWidth, bottom, progressPaint);
        }
    }

    // Rounded bar: a circle at each end joined by a rectangle
    private void drawPill(Canvas canvas, float left, float top, float right, float bottom,
                          Paint paint) {
        // Integer division, so a 21 px tall view gets radius 10. The left circle is always
        // centered at radius, ignoring left, and right then becomes the center of the right
        // circle. For height 20 and right 80 this draws circles at 10 and 70 and a rectangle from
        // 10 to 70. With right 15 only 5 remains, less than the radius, so only the left circle is
        // drawn.
        float radius = viewHeight / 2;
        if (right != 0) {
            canvas.drawCircle(radius, radius, radius, paint);
            right = right - radius;
            if (right >= radius) {
                canvas.drawCircle(right, radius, radius, paint);
                left = left + radius;
                canvas.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    private void init(AttributeSet attrs) {
        percent = 0;
        if (attrs != null) {
            // Reads the first attribute of the IndicatorView styleable as the starting percent, 0
            // when it is absent.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.IndicatorView, 0, 0);
            percent = ta.getInt(0, 0);
            if (percent > 0 && percent < 3) percent = 3; // min display value
        }

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), backgroundColor));

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(ContextCompat.getColor(getContext(), colorGreen));
    }

    public void startAnimation(int startValue) {
        // Only values from 1 to 100 animate. The target is read inside the posted runnable, so it
        // is whatever displayedWidth holds when the runnable runs, normally the width computed by
        // an earlier draw.
        if (percent <= 100 && percent > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    animating = true;
                    ValueAnimator progressAnimator = ValueAnimator.ofInt(0, displayedWidth);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());

                    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            displayedWidth = (Integer) animation.getAnimatedValue();
                            invalidate();
                        }
                    });
                    progressAnimator.setDuration(1000);
                    progressAnimator.start();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are cached here before drawing because drawIndicator reads viewWidth and drawPill
        // reads viewHeight from these fields.
        viewWidth = getWidth();
        viewHeight = getHeight();

        drawIndicator(canvas);
        Log.d("startAnimation", "onDraw");
    }

    public void setPercent(int percent) {
        if (percent > 0 && percent < 3) percent = 3; // min display value
        this.percent = percent;
        // Clearing animating makes the next draw recompute displayedWidth from the new percent.
        animating = false;
        invalidate();
    }
}
