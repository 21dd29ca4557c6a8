/*
 * Draws a circular progress ring: a faint full circle as the track, then a white round-capped arc
 * for mProgress out of mTotalProgress. The paints are built once in the constructor, onDraw works
 * out the bounds from the current size on each pass, and setProgress stores a value and asks for a
 * redraw.
 */
package cad.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cad.common.utils.ConvertUtils;

public class TasksCompletedView extends View {
	private int mXCenter;
	private int mYCenter;
	/**
	 * Divisor for the sweep, so progress equal to it fills the whole circle.
	 */
	private int mTotalProgress = 100;
	private int mProgress;
	private float mStrokeWidth;
	private int mRingColor;
	private int mDefaultRingColor;
	private int mArrowRingColor;

	private Paint mRingPaint;
	private Paint mDefaultRingPaint;
	private Paint mArrowRingPaint;
	private Paint mLinePaint;

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 15 dp in pixels, also used to inset the ring's bounds so the thick stroke is not clipped
		// at the view edges.
		mStrokeWidth = ConvertUtils.dp2px(context, 15);
		mRingColor = Color.WHITE;
		mDefaultRingColor = Color.argb(51, 0, 0, 0);
		mArrowRingColor = Color.argb(255, 68, 156, 255);
		initVariable();
	}

	private void initVariable() {
		mDefaultRingPaint = new Paint();
		mDefaultRingPaint.setAntiAlias(true);
		mDefaultRingPaint.setDither(true);
		mDefaultRingPaint.setColor(mDefaultRingColor);
		mDefaultRingPaint.setStyle(Paint.Style.STROKE);
		mDefaultRingPaint.setStrokeWidth(mStrokeWidth);

		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setDither(true);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);
		mRingPaint.setStrokeCap(Paint.Cap.ROUND);

		mArrowRingPaint = new Paint();
		mArrowRingPaint.setAntiAlias(true);
		mArrowRingPaint.setDither(true);
		mArrowRingPaint.setColor(mArrowRingColor);
		mArrowRingPaint.setStyle(Paint.Style.STROKE);
		mArrowRingPaint.setStrokeWidth(2);

		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setDither(true);
		mLinePaint.setColor(mArrowRingColor);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;

		// A negative progress draws nothing, not even the track.
		if (mProgress >= 0) {
			RectF oval = new RectF();
			oval.left = mStrokeWidth;
			oval.top = mStrokeWidth;
			// Doubling the halved size gives the width back, one pixel short when the width is
			// odd.
			oval.right = mXCenter * 2 - mStrokeWidth;
			oval.bottom = mYCenter * 2 - mStrokeWidth;
			canvas.drawArc(oval, 138, 360, false, mDefaultRingPaint);
			// The negative sweep runs counter-clockwise from 138 degrees; progress 25 of 100 gives
			// -90 degrees, a quarter ring.
			float sweepAngle = -((float) mProgress / mTotalProgress) * 360;
			canvas.drawArc(oval, 138, sweepAngle, false, mRingPaint);
		}
		super.onDraw(canvas);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}
}
