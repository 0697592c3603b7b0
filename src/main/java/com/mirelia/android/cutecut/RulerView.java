/*
 * Draws a time ruler: a tick for each second, taller ticks with m:ss labels every five seconds,
 * and a shadow line beside each tick. Seconds are DEFAULT_RULER_SIZE_FOR_ONE_SECOND times the
 * current scale apart, counted from DEFAULT_RULER_START_POSITION. The static helpers use the same
 * formula so the enclosing scroll view can size the ruler for a duration before updateRuler
 * redraws it. Both statics are set from resources in init, so they are zero until some RulerView
 * has been constructed.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class RulerView extends View {
    public static float DEFAULT_RULER_START_POSITION;
    public static float DEFAULT_RULER_SIZE_FOR_ONE_SECOND;
    private float textXOffset;
    private float textYOffset;
    private Paint textPaint;

    private float lineOffset;
    private float lineOffset2;
    private Paint linePaint;
    private Paint linePaint2;

    private Paint shadowLinePaint;
    private Paint shadowLinePaint2;
    private float shadowOffset;

    private float scale;
    private float thresholdValue;

    public static float rulerWidthWithDuration(float scale, float durationInSeconds) {
        // The duration is padded by 62 seconds, plus 20 / scale more when zoomed out. For example,
        // scale 0.5 and 30 s give 30 + 62 + 40 = 132 s, so the width is 132 * size * 0.5 + start.
        float rulerDurationInSeconds = durationInSeconds + 62;
        if ( scale < 1.0 ) {
            rulerDurationInSeconds += 20.0 / scale;
        }
        return DEFAULT_RULER_SIZE_FOR_ONE_SECOND * rulerDurationInSeconds * scale + DEFAULT_RULER_START_POSITION;
    }

    public static float actualWidthWithDuration(float scale, float durationInSeconds) {
        // The same formula without padding: the x position where the given duration ends.
        return DEFAULT_RULER_SIZE_FOR_ONE_SECOND * durationInSeconds * scale + DEFAULT_RULER_START_POSITION;
    }

    public RulerView(Context context) {
        super(context);
        init();
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
        scale = 1.0f;
        // Statics written by each instance, so all instances share the values last loaded.
        DEFAULT_RULER_START_POSITION = getResources().getDimensionPixelSize(R.dimen.main_ruler_default_start_position);
        DEFAULT_RULER_SIZE_FOR_ONE_SECOND = getResources().getDimensionPixelSize(R.dimen.main_ruler_default_size_for_one_second);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_ruler_text_size));
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_ruler_text_color));

        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.main_ruler_line_color));
        linePaint.setStrokeWidth(Util.dip2px(getContext(), 1.0f));
        linePaint2 = new Paint();
        linePaint2.setColor(ContextCompat.getColor(getContext(), R.color.main_ruler_line_color));
        linePaint2.setStrokeWidth(Util.dip2px(getContext(), 2.0f));

        shadowLinePaint = new Paint();
        shadowLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.main_ruler_line_shadow_color));
        shadowLinePaint.setStrokeWidth(Util.dip2px(getContext(), 1.0f));
        shadowLinePaint2 = new Paint();
        shadowLinePaint2.setColor(ContextCompat.getColor(getContext(), R.color.main_ruler_line_shadow_color));
        shadowLinePaint2.setStrokeWidth(Util.dip2px(getContext(), 2.0f));

        lineOffset = Util.dip2px(getContext(), 4.0f);
        lineOffset2 = Util.dip2px(getContext(), 5.0f);
        textXOffset = Util.dip2px(getContext(), 4.0f);
        textYOffset = Util.dip2px(getContext(), 4.0f);
        shadowOffset = Util.dip2px(getContext(), 0.5f);

        if ( Util.isPad(getContext()) ) {
            lineOffset2 = Util.dip2px(getContext(), 6.0f);
            textYOffset = Util.dip2px(getContext(), 5.0f);
        }

        // Spacing per second below which only even seconds are drawn.
        thresholdValue = Util.dip2px(getContext(), 10.0f);
    }

    void updateRuler(float newScale) {
        scale = newScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float rulerSizeForOneSecond = DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale;
        // The second index near x = 0, counting back from the start position. For example, start
        // 50 and 20 px per second give -2, which sits at x = 10.
        int secondBegin = (int)((0 - DEFAULT_RULER_START_POSITION) / rulerSizeForOneSecond);

        // When ticks get too dense, only every other second is drawn.
        if ( rulerSizeForOneSecond < thresholdValue ) {
            // Java's % keeps the sign, so -3 % 2 is -1 and -3 becomes -4. This makes the
            // every-other-second pass run over even seconds.
            if ( secondBegin%2 != 0 ) {
                secondBegin--;
            }
        }

        for ( int second = secondBegin; ; second++ ) {
            float pos = second * rulerSizeForOneSecond + DEFAULT_RULER_START_POSITION;
            float linePoint1X = pos;
            float linePoint1Y = height;
            float linePoint2X = pos;
            float linePoint2Y;
            boolean wide = false;

            // Multiples of five get a thick line reaching lineOffset2 from the top; other ticks
            // start just below the middle.
            if ( second % 5 == 0 ) {
                linePoint2Y = lineOffset2;
                wide = true;
            }
            else {
                linePoint2Y = height / 2 + lineOffset;
            }

            // The shadow line is drawn first, shadowOffset to the right, so the main line sits on
            // top of it.
            if ( rulerSizeForOneSecond >= thresholdValue || second%2 == 0) {
                canvas.drawLine(linePoint1X + shadowOffset, linePoint1Y,
                        linePoint2X + shadowOffset, linePoint2Y,
                        wide ? shadowLinePaint2 : shadowLinePaint);

                canvas.drawLine(linePoint1X, linePoint1Y, linePoint2X, linePoint2Y, wide ? linePaint2 : linePaint);
            }

            // Only non-negative multiples of five are labelled. For example, second 75 prints
            // 1:15, placed right of the tick and lowered by textYOffset plus the text size.
            if ( second >= 0 && second % 5 == 0) {
                String text = String.format("%d:%02d", second/60, second%60);
                canvas.drawText(text, pos + textXOffset, textYOffset + textPaint.getTextSize(), textPaint);
            }

            // The loop stops only after drawing the first tick at or past the right edge.
            if ( pos >= width ) {
                break;
            }

            // Together with the loop's own increment, this steps two seconds at a time, so second
            // stays even.
            if ( rulerSizeForOneSecond < thresholdValue ) {
                second++;
            }
        }
    }
}
