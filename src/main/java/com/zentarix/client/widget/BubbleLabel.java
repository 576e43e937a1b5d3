/*
 * Draws a callout label: a white rectangle with a black border holding one or more lines of text,
 * plus a black quarter-arc pointer leading from an anchor point to one corner of the rectangle.
 * The constructor reads the text, anchor offsets and quadrant from a typed-array resource and sets
 * up sizes and the paint. tryInit turns these into pixel geometry once the view has a parent,
 * placing the anchor relative to the parent's center scaled by the frame image's matrix, and
 * caches the result behind mInited. onDraw calls tryInit first and then paints from the cached
 * rectangles.
 */
package com.zentarix.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.zentarix.client.ui.Typefaces;
import com.zentarix.client.utility.Logger;

import ru.obratec.camera.R;

public class BubbleLabel extends View {

	private final Logger mLog = Logger.getLogger(BubbleLabel.class);
	/**
	 * Gap between text lines, as a fraction of the tallest line's height.
	 */
	static final float TEXT_LINE_PADDING_K = 0.4f;
	/**
	 * Multiple of the text padding left below the last baseline.
	 */
	static final float TEXT_BOTTOM_PADDING = 1.2f;
	/**
	 * Positions in the bubble's typed array: text, x offset, y offset, quadrant.
	 */
	static final int BUBBLE_INDEX_TEXT = 0;
	private static final int BUBBLE_INDEX_RELATIVE_X = 1;
	private static final int BUBBLE_INDEX_RELATIVE_Y = 2;
	static final int BUBBLE_INDEX_QUAD = 3;
	private final int mRelativeX;
	private final int mRelativeY;
	/**
	 * Quadrant 1 to 4; it picks the pointer arc's start angle and the side of the anchor the
	 * bubble lies on.
	 */
	private final int mQuad;
	private int mPointerHeight;
	private int mPointerWidth;
	private int mLineThickness;
	/**
	 * Bounding oval from which a 90-degree arc is drawn as the pointer.
	 */
	private RectF mPointerRect;
	private int mAngleFrom;
	private int mTextX;
	private int mTextY;
	private final Paint mPaint;
	private int mX;
	private int mY;
	private final ImageView mFrameImage;
	private final String[] mStrings;
	/**
	 * Set once the geometry has been computed, so later tryInit calls do nothing.
	 */
	private boolean mInited = false;
	private Rect mBubbleRect;
	private int mTextHeight;
	private Rect mBubbleInnerRect;

	public BubbleLabel(Context context, int bubbleId, ImageView frame) {
		super(context);
		mLog.debug(null);

		mFrameImage = frame;

		TypedArray params = this.getResources()
				.obtainTypedArray(bubbleId);
		// All four indexed entries are required; a shorter array fails construction.
		if (params.length() < 4) {
			throw new RuntimeException("Not enough params for bubble.");
		}
		mStrings = params.getString(BUBBLE_INDEX_TEXT).split("\n");
		mRelativeX = params.getDimensionPixelSize(BUBBLE_INDEX_RELATIVE_X, -1);
		mRelativeY = params.getDimensionPixelSize(BUBBLE_INDEX_RELATIVE_Y, -1);
		mQuad = params.getInt(BUBBLE_INDEX_QUAD, -1);
		params.recycle();

		mPointerWidth = this.getResources().getDimensionPixelSize(R.dimen.bubble_pointer_width);
		mPointerHeight = this.getResources().getDimensionPixelSize(
				R.dimen.bubble_pointer_height);
		mLineThickness = this.getResources().getDimensionPixelSize(R.dimen.bubble_rect_thickness);
		int textSize = this.getResources().getDimensionPixelSize(R.dimen.bubble_text_size);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(textSize);

		mPaint.setTypeface(Typefaces.getRobotoMediumItalic(getContext()));

		// A view being constructed has no parent yet, so this returns at once and the geometry is
		// computed later, at the latest on the first draw.
		tryInit();

	}

	/**
	 * Builds a rectangle from two opposite corners given in any order, so the result always has
	 * left <= right and top <= bottom.
	 */
	static RectF smartRectF(float a1, float a2, float b1, float b2) {
		return new RectF(Math.min(a1, b1), Math.min(a2, b2), Math.max(a1, b1),
				Math.max(a2, b2));
	}

	static Rect smartRect(int a1, int a2, int b1, int b2) {
		return new Rect(Math.min(a1, b1), Math.min(a2, b2), Math.max(a1, b1),
				Math.max(a2, b2));
	}

	private int getTextLinePadding() {
		return (int) (TEXT_LINE_PADDING_K * mTextHeight);
	}

	private int getTextHeight() {
		return mTextHeight;
	}

	public void tryInit() {
		if (mInited) {
			return;
		}

		// Returns without setting mInited, so a later call retries once the view is attached.
		View parent = (View) this.getParent();
		if (parent == null) {
			return;
		}

		final int parentWidth = parent.getWidth();
		final int parentCenterX = parentWidth / 2;
		final int parentCenterY = parent.getHeight() / 2;

		float[] values = new float[9];
		mFrameImage.getImageMatrix().getValues(values);

		// Only the image matrix scale is used; its translation is ignored.
		float mat00 = values[Matrix.MSCALE_X];
		float mat11 = values[Matrix.MSCALE_Y];

		// The anchor offsets are scaled like the frame image and measured from the parent's
		// center.
		mX = (int) (parentCenterX + mat00 * mRelativeX);
		mY = (int) (parentCenterY + mat11 * mRelativeY);

		int possibleTextWidth = 0;
		int textHeight = 0;
		// Keeps the widest and the tallest line bounds; every line is then laid out with that
		// single height.
		for (String s : mStrings) {
			Rect bounds = new Rect();
			mPaint.getTextBounds(s, 0, s.length(), bounds);
			final int bw = bounds.right - bounds.left;
			final int bh = bounds.bottom - bounds.top;
			possibleTextWidth = bw > possibleTextWidth ? bw
					: possibleTextWidth;
			textHeight = bh > textHeight ? bh
					: textHeight;
		}
		initTextHeight(textHeight);
		final int textPadding = this.getResources()
				.getDimensionPixelSize(R.dimen.bubble_text_padding);

		// For example two lines of height 20 give a line gap of (int)(0.4*20)=8, so 2*20+8=48.
		final int possibleTextHeight = mStrings.length * textHeight
				+ getTextLinePadding() * (mStrings.length - 1);

		// Start angle of the pointer arc for the given quadrant
		mAngleFrom = (mQuad - 1) * 90;

		// Changing direction
		final boolean toRight = mQuad == 1 || mQuad == 4;
		int dxm = toRight ? 1 : -1;
		final boolean toBottom = mQuad == 1 || mQuad == 2;
		int dym = toBottom ? 1 : -1;

		// For quadrant 1 (dxm=1, dym=1) with the anchor at (500,400) and a 20x30 pointer, this end
		// lies at (520,370).
		final int pointerToX = mX + dxm * mPointerWidth;
		final int pointerToY = mY - dym * mPointerHeight;

		// That example yields the oval (480,340)-(520,400); its 0-to-90 degree arc runs from
		// (520,370) down to the anchor (500,400).
		mPointerRect = smartRectF(mX - dxm * mPointerWidth,
				pointerToY - dym * mPointerHeight, pointerToX
						, mY);

		// Padding above the text plus 1.2 paddings below it; with padding 10 and text height 48
		// this is 22+48=70.
		int baloonHeight = (int) (textPadding * (1 + TEXT_BOTTOM_PADDING))
				+ possibleTextHeight;
		int baloonWidth = possibleTextWidth + 2 * textPadding;
		int rectTop = 0;
		int rectBottom = 0;
		int rectLeft = 0;
		int rectRight = 0;
		// Starts one bubble height in from the right edge, then pulls left so the left edge is at
		// most one bubble height left of the pointer end; with parent width 1000, height 70, width
		// 300 and pointer end 520, 630..930 becomes 450..750.
		if (toRight) {
			rectRight = parentWidth - baloonHeight;
			rectLeft = rectRight - baloonWidth;
			if (rectLeft > (pointerToX - baloonHeight)) {
				rectLeft = pointerToX - baloonHeight;
				rectRight = rectLeft + baloonWidth;
			}
		} else {
			// Mirror case: starts one bubble height in from the left edge and pushes right until
			// the right edge is at least one bubble height past the pointer end.
			rectLeft = baloonHeight;
			rectRight = rectLeft + baloonWidth;
			if (rectRight < (pointerToX + baloonHeight)) {
				rectRight = pointerToX + baloonHeight;
				rectLeft = rectRight - baloonWidth;
			}
		}
		// The pointer end's y is the bubble edge nearest the anchor; the rectangle extends one
		// bubble height away from it, upward when dym is 1.
		rectTop = pointerToY - dym * baloonHeight;
		rectBottom = pointerToY;

		mBubbleRect = smartRect(rectLeft, rectTop , rectRight,
				rectBottom);
		// Shrinking by the line thickness leaves a black border of that width once the inner
		// rectangle is painted white over the outer one.
		mBubbleInnerRect = new Rect(mBubbleRect);
		mBubbleInnerRect.inset(mLineThickness, mLineThickness);

		// Baseline of the last line; earlier lines are drawn above it.
		mTextX = mBubbleRect.left + textPadding;
		mTextY = (int) (mBubbleRect.bottom - textPadding
				* TEXT_BOTTOM_PADDING);

		mInited = true;
	}

	private void initTextHeight(int h) {
		mTextHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Builds the geometry here if the view gained its parent after construction.
		tryInit();
		mPaint.setStyle(Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(mLineThickness);

		mPaint.setColor(Color.BLACK);
		canvas.drawRect(mBubbleRect, mPaint);

		mPaint.setColor(Color.WHITE);
		canvas.drawRect(mBubbleInnerRect, mPaint);

		// Stroke only, so the arc is drawn as a line rather than a filled wedge.
		mPaint.setStyle(Style.STROKE);

		mPaint.setColor(Color.BLACK);
		canvas.drawArc(mPointerRect, mAngleFrom, 90, false, mPaint);

		mPaint.setStrokeWidth(0f);
		// Lines are drawn bottom-up: i=0 draws the last string at mTextY and each step moves up by
		// one line height plus the line gap.
		for (int i = 0; i < mStrings.length; i++) {
			canvas.drawText(mStrings[mStrings.length - 1 - i], mTextX, mTextY
					- (getTextLinePadding() + getTextHeight()) * i, mPaint);
		}
	}

}
