/*
 * Draws a thin horizontal bar whose filled length follows an integer percent, with the "N%" label
 * just after the end of the fill and the unfilled rest after the label. setProgress stores the
 * value and requests a redraw. onMeasure sizes the height from the text's font metrics plus
 * vertical padding. onDraw lays out the fill, the label and the remainder from left to right
 * inside the padded width.
 */
package cad.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cad.common.utils.ConvertUtils;

/**
 * 带百分比文字的水平进度条：已完成部分（蓝）+ "N%" + 未完成部分（灰）。
 */
public class NumberProgressBar extends View {

    private int mProgress;
    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bar thickness, 2dp converted to pixels once in the constructor.
     */
    private final float mBarHeight;
    /**
     * Gap left on each side of the label, 3dp in pixels, so the label never touches either bar
     * segment.
     */
    private final float mTextOffset;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarHeight = ConvertUtils.dp2px(context, 2);
        mTextOffset = ConvertUtils.dp2px(context, 3);
        int blue = Color.rgb(68, 156, 255);
        mReachedPaint.setColor(blue);
        mUnreachedPaint.setColor(Color.rgb(204, 204, 204));
        mTextPaint.setColor(blue);
        mTextPaint.setTextSize(ConvertUtils.dp2px(context, 10));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one line of text (descent minus ascent, truncated to int) plus top and bottom
        // padding; resolveSize lets an EXACTLY or AT_MOST height spec override it.
        int height = (int) (mTextPaint.descent() - mTextPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = mProgress + "%";
        float textWidth = mTextPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // The track excludes the label width and both gaps, so at 100 the label ends exactly at
        // right; e.g. padded width 300, text 30, gaps 3 px each gives a track of 264, and progress
        // 50 puts reachedEnd at left + 132.
        float reachedEnd = left + (right - left - textWidth - 2 * mTextOffset) * mProgress / 100f;
        // At progress 0 reachedEnd equals left, so no filled rectangle is drawn.
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - mBarHeight / 2, reachedEnd, centerY + mBarHeight / 2, mReachedPaint);
        }
        float textStart = reachedEnd + mTextOffset;
        // Subtracting half of (descent + ascent), where ascent is negative, shifts the baseline so
        // the glyphs are centred on centerY.
        canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        float unreachedStart = textStart + textWidth + mTextOffset;
        // At 100 unreachedStart works out to exactly right, so the unfilled segment is skipped.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - mBarHeight / 2, right, centerY + mBarHeight / 2, mUnreachedPaint);
        }
    }
}
