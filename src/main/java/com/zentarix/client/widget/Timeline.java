package com.zentarix.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ArchiveRecord;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import ru.obratec.camera.R;

/**
 * Progress timeline object
 */
public final class Timeline extends View {
	private final Logger mLog = Logger.getLogger(Timeline.class);

	/**
	 * Delegate interface
	 */
	public interface TimelineDelegate {
		/**
		 * Called when an ArchiveRecord is selected on timeline
		 * @param rec ArchiveRecord which was selected on timeline
		 * @param index Record index at date roster of selected archive
		 * @param position Time position in milliseconds
		 */
		void onRecordSelected(ArchiveRecord rec, int index, long position);

		/**
		 * Called when no record is found for the selected time
		 */
		void onRecordNotFound();

		/**
		 * Called when date have been switched to another
		 * @param date new date in milliseconds
		 */
		void onDateChanged(long date);
	}

	/**
	 * Interface to handle user's actions with the widget
	 */
	private interface TimelineActionHandler {
		boolean isSwiping();
		boolean isScaling();
		void onSwipingStart();
		void onScalingStart();
		void onSwiping(float dx);
		void onScaling(float x, float dx);
		void onInteractionFinished();
		void onSelection(float x);
	}

	/**
	 * Scrath parameters for additional drawing
	 */
	private class ScaleDrawingParams {
		public ScaleDrawingParams() {
			nScratch = 1;
		}
		public int nScratch;
		public int sL;
		public int sM;
		public int sS;
		public int tInterval;
		public int sT;
	}

	/**
	 * Gesture listener for TimelineActionHandler
	 */
	private class SwipeGestureListener implements GestureDetector.OnGestureListener {
		private boolean mIsScroling;
		private float mPrevX;

		@Override
		public boolean onDown(MotionEvent e) {
			mPrevX = e.getX();
			mIsScroling = true;
			mActionHandler.onSwipingStart();
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mLog.debug(null);
			// Clearing the flag stops later scroll callbacks of this gesture from moving the
			// frame.
			mIsScroling = false;
			mActionHandler.onInteractionFinished();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(mIsScroling) {
				// Uses the listener's own last x rather than distanceX, so dx is positive when the
				// finger moves right.
				float dx = e2.getX() - mPrevX;
				mPrevX = e2.getX();
				mActionHandler.onSwiping(dx);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Gesture listener for TimelineActionHandler
	 */
	private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		private float mSpanPrev;
		private float mFocusX;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float span = detector.getCurrentSpan();
			// Span change in px since the previous callback. The focus stays fixed at where the
			// pinch began.
			float delta = span - mSpanPrev;
			mSpanPrev = span;
			mActionHandler.onScaling(mFocusX, delta);
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mFocusX = detector.getFocusX();
			mSpanPrev = detector.getCurrentSpan();
			mActionHandler.onScalingStart();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) { }
	}

	// current zoom factor of the timeline frame
	private double mScaleFactor = 1.0;
	// scale factor threshold
	private final double SCALE_RANGE_MAX = 240.0;
	private final double SCALE_RANGE_MIN = 1.0;
		
	private final float OFFSET = 16;		// x-side offset
	private final int DAY_CHG_OFFSET = 36;	// x-side offset of day switching
	private float mBoundMarkerW = DAY_CHG_OFFSET;
	private int mViewW, mViewH;			// Canvas size
	private int mMinLineWidth;			// Threshold of line/scale drawing technique
	private float mFrameX, mFrameW;		// Actual X-params of timeline element

	private Paint mPaintBkg;
	private Paint mPaintRec;		// use mBitmapShader
	private Paint mPaintRecTiny;	// mBitmapShader was not work well with narrow rectangle (less than one pixel of screen, or one pixel of shader),
									// therefore, when rectangle is too width, draw line with width=threshold

	private Paint mPaintScratch, mPaintScale;
	private Paint mPaintSlider;
	private Paint mPaintDate, mPaintDateBg;
	private Bitmap mArrowBitmap, mRotatedArrowBitmap;

	private float mClickPosition;		// x-coordinate of selection/click
	private boolean mIsClickDetected;

	// system density dependent resources:
	private float mDensScaleFactor;	// see DisplayMetrics.scaledDensity 

	// detectors
	private GestureDetector mSwipeDetector;
	private ScaleGestureDetector mScaleDetector;
	private TimelineActionHandler mActionHandler;

	public static final short TMLN_FLG_DEFAULT      = 0x0000;
	public static final short TMLN_FLG_SHOW_DATE    = 0x0001;

	private TimelineDelegate mDelegate;
	private short mDisplayFlags = 0;		// flags of additional displayed elements (date)
	private boolean mIsEnabled = true;

	// for imagination of click movements and correct of click finding
	private static final int MAX_IMG_MOVE = 6;
	/**
	 * Action codes are concatenated as digits: ACTION_DOWN is 0, ACTION_MOVE is 2 and ACTION_UP is
	 * 1. A tap is therefore a down, at most six moves, then an up, e.g. "0221".
	 */
	private static final String mImaginaryMovePattern = "^02{0,6}1$";
	private StringBuilder mImaginaryMoveSequence;
	private MotionEvent mCachedEvent;

	// onSliderDrawListener
	private OnSliderDrawListener mOnSliderDrawListener;

	// reference date for day index 0
	private GregorianCalendar mLimDate;
	// last selecte records roster
	private ObjectsRoster<ArchiveRecord> mSelectedDayRecords;
	// slider display time in millisecondes
	private long mSliderTime;
	// playing day records roster
	private ObjectsRoster<ArchiveRecord> mPlayingDayRecords;

	private boolean mDrawDate = true;
	private int mAfterUpdateDayIndex = Integer.MAX_VALUE;
	// displayed day index relative to today, today = 0
	private int mDayIndex;
	
	/**
	 * Constructor
	 * @param context Context object
	 */
	public Timeline(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 * @param context Context object
	 * @param aSet Attribute set
	 */
	public Timeline(Context context, AttributeSet aSet) {
		super(context, aSet);
		init(context);
	}
	public void setDrawDate(boolean value){
		mDrawDate = value;
	}
	public boolean drawDate(){
		return mDrawDate;
	}

	public void setOnSliderDrawListener(OnSliderDrawListener l) {
		mOnSliderDrawListener = l;
	}

	public int dayIndex() {
		return mDayIndex;
	}

	public int selectTime(long time) {
		int recIndex = findSelectedDayRecord(time);
		ArchiveRecord rec = null;
		if (recIndex != -1) {
			rec = mSelectedDayRecords.objectAt(recIndex);
		}

		if (mDelegate != null) {
			if (rec != null) {
				// The playing roster becomes the selected day's roster, so findPlayingDayRecord
				// and getPlayingRecord keep referring to the played day while the user browses
				// others.
				mPlayingDayRecords = null;
				mPlayingDayRecords = mSelectedDayRecords;
				// A time inside a gap plays from the start of the record that findRecord returned.
				mDelegate.onRecordSelected(rec, recIndex, !rec.includes(time) ? rec.startsAt() : time);
			} else {
				mDelegate.onRecordNotFound();
			}
		}

		mHasArchiveForCachedPosition = 0;

		return recIndex;
	}

	/**
	 * Timeline initializer
	 */
	private void init(Context context) {
		this.mArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_arrow);
		if(this.mArrowBitmap != null) {
			int w = this.mArrowBitmap.getWidth();
			int h = this.mArrowBitmap.getHeight();
			// The day boundary marker is twice the arrow height wide.
			this.mBoundMarkerW = h * 2;
			Matrix rotationMatrix = new Matrix();
			rotationMatrix.postRotate(180);
			this.mRotatedArrowBitmap = Bitmap.createBitmap(this.mArrowBitmap, 0, 0, w, h, rotationMatrix, true);
		}

		DisplayMetrics dm = ZentaRixApplication.getContext().getResources().getDisplayMetrics();
		mDensScaleFactor = dm.scaledDensity;
		mLog.info(String.format("Screen density dpi:%d, factor:%.2f", dm.densityDpi, mDensScaleFactor));

		mLimDate = new GregorianCalendar();
		mDayIndex = 0;
		mSliderTime = 0;

		mDisplayFlags |= TMLN_FLG_SHOW_DATE;
		
		initPainters(context);
		this.mSwipeDetector = new GestureDetector(context, new SwipeGestureListener());

		try {
			this.mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
		} catch(Exception e) {
			mLog.warn(e.getLocalizedMessage());
		}

		this.mActionHandler = new TimelineActionHandler() {
			public boolean mSwiping = false;
			public boolean mScaling = false;

			@Override
			public void onSwipingStart() {
				this.mSwiping = true;
				this.mScaling = false;
			}

			@Override
			public void onScalingStart() {
				this.mScaling = true;
				this.mSwiping = false;
			}

			@Override
			public boolean isSwiping() {
				return this.mSwiping;
			}

			@Override
			public boolean isScaling() {
				return this.mScaling;
			}

			@Override
			public void onSwiping(float dx) {
				// On today (index 0) a swipe that would pull the frame's right edge inside the
				// view is dropped entirely rather than clamped, since there is no later day to
				// reveal.
				boolean slideDetected = (mDayIndex == 0) && (mFrameX + mFrameW + dx < mViewW) ? true : false;

				if(!slideDetected) {
					mFrameX += dx;
					mLog.debug(String.format("timeline swipe: dx=%f; current base: %f", dx, mFrameX));
					invalidate();
				}
			}

			@Override
			public void onScaling(float focusX, float dx) {
				if((dx > 0 && mScaleFactor < SCALE_RANGE_MAX) || (dx < 0 && mScaleFactor > SCALE_RANGE_MIN)) {
					double dScale = calculateScale(dx);
					mFrameW *= dScale;
					// Keeps the time under focusX at the same screen x. Example: focusX = 100,
					// mFrameX = -50, dScale = 2 gives mFrameX = 100 - 150 * 2 = -200.
					mFrameX = (float)(focusX - (focusX - mFrameX) * dScale);

					// After zooming out, the frame must still cover the whole view. This shifts the
					// frame so its left edge sits at 0 and keeps its width (the zoom), but never
					// narrower than the view.
					if(mFrameX > 0) {
						mFrameW = Math.max(mFrameW, mViewW);
						mFrameX = 0;
					}

					float shift = mViewW - (mFrameX + mFrameW);
					// If the right edge ended inside the view, the frame is shifted right. The
					// left edge may not pass 0, and the width is recomputed so the right edge sits
					// exactly at mViewW.
					if(shift > 0) {
						mFrameX = Math.min(mFrameX + shift, 0);
						mFrameW = mViewW - mFrameX;
					}

					invalidate();
				}
			}

			@Override
			public void onInteractionFinished() {
				this.mSwiping = this.mScaling = false;
				boolean slideDetected = false;

				// On release, a frame pulled more than DAY_CHG_OFFSET px away from either view
				// edge switches the day. On today the right-side pull just resets the zoom.
				if(mFrameX > DAY_CHG_OFFSET) {
					slideDetected = true;
					switchToPrevDay();
				} else if(mFrameX + mFrameW < mViewW - DAY_CHG_OFFSET) {
					if(mDayIndex != 0) {
						slideDetected = true;
						switchToNextDay();
					} else {
						reset();
					}
				}

				// A tap only selects a time if the same release did not switch the day.
				if(!slideDetected && mIsClickDetected) {
					mLog.debug("click detected");
					mActionHandler.onSelection(mClickPosition);
				}

				mLog.debug("slide detected: " + slideDetected);

				invalidate();
			}

			@Override
			public void onSelection(float x) {
				mLog.debug(null);

				long t0 = getCurrentTimestamp(mDayIndex);
				Long t1 = DateTimeHelper.getDayStartMark(t0), t2 = DateTimeHelper.getDayEndMark(t0);
				double fb = mFrameX + OFFSET * mDensScaleFactor, fe = mFrameX + mFrameW - OFFSET * mDensScaleFactor;
				// Maps x linearly onto the day between the two side margins. Example: frame
				// 0..1000 px with density 1 gives fb = 16 and fe = 984, so x = 500 maps to the
				// middle of the day.
				double tt = t1 + (t2 - t1) * ((x - fb) / (fe - fb));

				long t = (long)tt;
				int recIndex = findSelectedDayRecord(t);

				// Unlike selectTime, a tap that finds no record does not call onRecordNotFound.
				if(recIndex != -1) {
					ArchiveRecord rec = mSelectedDayRecords.objectAt(recIndex);

					if (mDelegate != null && rec != null) {
						mPlayingDayRecords = null;
						mPlayingDayRecords = mSelectedDayRecords;
						mDelegate.onRecordSelected(rec, recIndex, !rec.includes(t) ? rec.startsAt() : t);
					}
				}
			}
		};
	}
	
	/**
	 * Painters initializer
	 */
	private void initPainters(Context context) {
		mMinLineWidth = context.getResources().getDimensionPixelSize(R.dimen.timeline_min_line_width);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.timeline_record);
		BitmapShader mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		this.mPaintRec = new Paint();
		this.mPaintRec.setShader(mBitmapShader);

		this.mPaintRecTiny = new Paint();
		this.mPaintRecTiny.setShader(mBitmapShader);
		this.mPaintRecTiny.setStyle(Paint.Style.STROKE);
		this.mPaintRecTiny.setStrokeWidth(mMinLineWidth);
		
		// slider params
		int clSlider = context.getResources().getColor(R.color.timeline_slider);
		this.mPaintSlider = new Paint();
		this.mPaintSlider.setColor(clSlider);
		this.mPaintSlider.setStyle(Paint.Style.FILL);
		this.mPaintSlider.setStrokeWidth(0);
		this.mPaintSlider.setAntiAlias(true);
		
		// date drawing params
		int clDate = context.getResources().getColor(R.color.timeline_date);
		this.mPaintDate = new Paint();
		this.mPaintDate.setColor(clDate);
		this.mPaintDate.setStyle(Paint.Style.FILL);
		this.mPaintDate.setAntiAlias(true);
		this.mPaintDate.setTextSize(14 * mDensScaleFactor);
		this.mPaintDate.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));

		// date background
		int clDateBg = context.getResources().getColor(R.color.timeline_date_bg);
		this.mPaintDateBg = new Paint();
		this.mPaintDateBg.setColor(clDateBg);
		this.mPaintDateBg.setStyle(Paint.Style.FILL);
		this.mPaintDateBg.setAntiAlias(true);

		// scratch drawing params
		int clScratch = context.getResources().getColor(R.color.timeline_scaletime);
		this.mPaintScratch = new Paint();
		this.mPaintScratch.setColor(clScratch);
		this.mPaintScratch.setStyle(Paint.Style.FILL);
		this.mPaintScratch.setAntiAlias(true);
		this.mPaintScratch.setStrokeWidth(0);
		this.mPaintScratch.setTextSize(12 * mDensScaleFactor);

		int clScale = context.getResources().getColor(R.color.timeline_scale);
		this.mPaintScale = new Paint();
		this.mPaintScale.setColor(clScale);
		this.mPaintScale.setStyle(Paint.Style.FILL);
		this.mPaintScale.setStrokeWidth(0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Scales the frame offset by the width ratio. On the first layout the old width is 0, so
		// the offset becomes 0.
		float f = mViewW != 0 ? (float)w / mViewW : 0;
		mViewW = w;
		mViewH = h;

		this.mPaintBkg = new Paint();
		this.mPaintBkg.setAntiAlias(true);
		// The alpha byte is 0, so this color is fully transparent.
		this.mPaintBkg.setColor(0xffffff);

		mFrameX *= f;

		// adjust scale factor
		mFrameW = mViewW;
		// The frame width is always the view width times the current zoom.
		mFrameW *= mScaleFactor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawBackground(canvas);
		drawRecords(mFrameX, mFrameX + mFrameW, canvas);
		drawScale(canvas);
		drawSlider(mFrameX, mFrameX + mFrameW, canvas);
	}
	
	/**
	 * Background drawing
	 * @param c Canvas object
	 */
	private void drawBackground(Canvas c) {
		//Timeline must be transparent (background is drawing by other View, it looks better)
		c.drawPaint(this.mPaintBkg);
	}
	
	/**
	 * Scratch drawing   
	 * @param c Canvas object
	 */
	private void drawScale(Canvas c) {
		final int nHours = 24;

		// This is the pixel width of one hour between the side margins.
		double hstep = (double)(mFrameW - 2.0f * OFFSET * mDensScaleFactor) / nHours;
		// Maps the zoom range 1..240 onto 0..100. Example: mScaleFactor 3.39 gives q of about 1.0,
		// which selects two ticks per hour.
		double q = (mScaleFactor - 1) / (SCALE_RANGE_MAX - 1) * 100;
		ScaleDrawingParams p = calcScaleParams(q);

		drawDayScale(mFrameX, mFrameX + mFrameW, hstep, p, mDayIndex, c, false);
		// The neighbouring day's scale is drawn only when the gap beside the frame is wider than
		// the boundary marker. It is offset by one marker width.
		if(mFrameX > mBoundMarkerW) {  // draw previous day scale
			drawDayScale(mFrameX - mBoundMarkerW - mFrameW, mFrameX - mBoundMarkerW,
                    hstep, p, mDayIndex - 1, c, false);
		}
		if(mFrameX + mFrameW + mBoundMarkerW < mViewW) {  // draw next day scale
			drawDayScale(mFrameX + mFrameW + mBoundMarkerW, mFrameX + mFrameW + mBoundMarkerW + mFrameW,
                    hstep, p, mDayIndex + 1, c, true);
		}
	}

	private void drawDayScale(float xb, float xe, double hstep,
                              ScaleDrawingParams p, int ind, Canvas c, boolean isDrawingNextDay) {
		final int SCRATCH_LEN_L = (int)(6.0f * mDensScaleFactor);	// length of scratch, px
		final int SCRATCH_LEN_M = (int)(4.5 * mDensScaleFactor);	// ... middle scratch
		final int SCRATCH_LEN_S = (int)(3.0f * mDensScaleFactor);	// ... small scratch
		final float LABEL_BASE_H 				= (int)(18.0f * mDensScaleFactor);// "00:00", etc
		final float LABEL_OFFSET_HORIZONTAL 	= (int)(14.0f * mDensScaleFactor);
		final float LABEL_OFFSET_VERTICAL 		= (int)( 4.0f * mDensScaleFactor);
		
		int len = 0;
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);

		if((mDisplayFlags & TMLN_FLG_SHOW_DATE) != 0) {
			String displayedDate = DateTimeHelper.formatTimelineDate().format(new Date(getCurrentTimestamp(ind)));
			float dw = mPaintDate.measureText(displayedDate);
			if(mDrawDate){
    			RectF rectf = new RectF((xe - xb) / 2 + xb - dw / 2 - LABEL_OFFSET_HORIZONTAL,
    					mViewH / 2 - mPaintDate.getTextSize() / 2 - LABEL_OFFSET_VERTICAL,
    					(xe - xb) / 2 + xb + dw / 2 + LABEL_OFFSET_HORIZONTAL,
    					mViewH / 2 + mPaintDate.getTextSize() / 2 + 2 * LABEL_OFFSET_VERTICAL);
    			c.drawRoundRect(rectf, 8, 8, mPaintDateBg);
    			c.drawText(displayedDate, (xe - xb) / 2 + xb - dw / 2, mViewH / 2 + mPaintDate.getTextSize() / 2, mPaintDate);
			}
		}
		
		if(this.mArrowBitmap != null) {
			String pointToDate;
			if(isDrawingNextDay) {
				c.drawBitmap(this.mRotatedArrowBitmap, xb - (int)(0.75 * mBoundMarkerW),
						(int)(mViewH / 2 - this.mRotatedArrowBitmap.getHeight() / 2), mPaintScale);
				String today = DateTimeHelper.formatTimelineDate().format(new Date(getCurrentTimestamp(ind)));
				pointToDate = today;
			} else {
				c.drawBitmap(this.mArrowBitmap, xb - (int)(0.75 * mBoundMarkerW),
						(int)(mViewH / 2 - this.mArrowBitmap.getHeight() / 2), mPaintScale);
				// 86400000 ms is 24 hours, so this labels the day before ind.
				String yesterday = DateTimeHelper.formatTimelineDate().format(new Date(getCurrentTimestamp(ind) - 86400000));
				pointToDate = yesterday;
			}

			float dw = mPaintScratch.measureText(pointToDate);
			c.drawText(pointToDate, xb - mBoundMarkerW / 2 - dw / 2,
					mViewH / 2 + this.mArrowBitmap.getHeight() + mPaintDate.getTextSize() / 2, mPaintScratch);
		} else {
			c.drawRect(xb - mBoundMarkerW,  0, xb,  mViewH, this.mPaintScale);
			c.drawRect(xe, 0, xe + mBoundMarkerW, mViewH, this.mPaintScale);
		}

		int i = 0;
		double step = hstep / p.nScratch;
		// The small tolerance keeps the final 24:00 tick despite floating-point accumulation of
		// step.
		double x = xb + OFFSET * mDensScaleFactor, xee = xe - OFFSET * mDensScaleFactor + 0.001;

		if(mDrawDate)
		for(; x <= xee; x += step, ++i) {
			// Off-screen ticks are skipped, but the loop still advances i and gc so labels stay
			// aligned.
			if(x >= 0 && x <= mViewW) {
				if(i == 0 || i % p.sL == 0) {
					len = SCRATCH_LEN_L;
				} else {		
					// Testing for 0 before taking the modulus avoids division by zero.
					if(p.sM == 0 || i % p.sM == 0) {
						len = SCRATCH_LEN_M;
					} else if(p.sS == 0 || i % p.sS == 0) {
						len = SCRATCH_LEN_S;
					}
				}
				
				c.drawRect((float)x, 0, (float)x + 1 * mDensScaleFactor, len, this.mPaintScale);
				
				if(i % p.sT == 0) {
					String dispTime = DateTimeHelper.formatTimeShort().format(gc.getTime());
					// The last label would wrap around to 00:00, so it is forced to 24:00.
					if(x + step > xe - OFFSET * mDensScaleFactor) {
						dispTime = "24:00";
					}
					float dw = mPaintScratch.measureText(dispTime);
					c.drawText(dispTime, (float)x , LABEL_BASE_H, mPaintScratch);
				}
			}
			
			// The clock advances once per labelled tick, so each label shows i / sT * tInterval
			// minutes.
			if(i % p.sT == 0) {
				gc.add(Calendar.MINUTE, p.tInterval);
			}
		}
	}

	/**
	 * Records drawing
	 * @param xb Lower boundary x-coordinate
	 * @param xe Upper boundary x-coordinate
	 * @param c Canvas object
	 */

	private void drawRecords(float xb, float xe, Canvas c) {
		float OFFSET_H			= (int)(24.0f * mDensScaleFactor);
		double OFFSET_BOTTOM_H	= 6.0f * mDensScaleFactor;
		
		if(mSelectedDayRecords != null && mSelectedDayRecords.objectCount() > 0) {
			long t0 = getCurrentTimestamp(mDayIndex);
			Long t1 = DateTimeHelper.getDayStartMark(t0), t2 = DateTimeHelper.getDayEndMark(t0);

			double fb = xb + OFFSET * mDensScaleFactor, fe = xe - OFFSET * mDensScaleFactor;
			int count = mSelectedDayRecords.objectCount();

			for(int i = 0; i < count; ++i) {
				ArchiveRecord r = mSelectedDayRecords.objectAt(i);
				double rb = fb + (fe - fb) * ((double)(r.startsAt() - t1) / (t2 - t1));
				double re = fb + (fe - fb) * (r.startsAt() + r.duration() - t1) / (t2 - t1);

				// Skips records that are entirely off-screen. A record is kept if it starts inside
				// the view, ends inside it, or spans it.
				if(!(rb >= 0 && rb < mViewW || re > 0 && re <= mViewW || rb <= 0 && re >= mViewW)) {
					continue;
				}

				// Records narrower than mMinLineWidth are drawn as a stroke of that width at their
				// start.
				if(re - rb < mMinLineWidth) {
					c.drawLine((float)rb, OFFSET_H, (float)rb, (float)(mViewH - OFFSET_BOTTOM_H), this.mPaintRecTiny);
				} else {
					c.drawRect((float)rb, OFFSET_H, (float)re, (float)(mViewH - OFFSET_BOTTOM_H), this.mPaintRec);
				}
			}
		}
	}
	
	/**
	 * Slider drawing
	 * @param xb Lower boundary x-coordinate
	 * @param xe Upper boundary x-coordinate
	 * @param c Canvas object
	 */
	private void drawSlider(float xb, float xe, Canvas c) {
		if(mDrawDate) {
			float sliderOffsetH = (int)(24.0f * mDensScaleFactor);
			double SLIDER_W   		= 1.0f * mDensScaleFactor;
			double sliderGap 		= 4.0f * mDensScaleFactor;
			double SLIDER_BOTTOM_W  = 8.0f * mDensScaleFactor;
			double SLIDER_BOTTOM_H  = 5.0f * mDensScaleFactor;

			long t0 = getCurrentTimestamp(mDayIndex);
			Long t1 = DateTimeHelper.getDayStartMark(t0), t2 =  DateTimeHelper.getDayEndMark(t0);
			// The slider is hidden when its time is outside the displayed day.
			if(!(mSliderTime >= t1 && mSliderTime <= t2)) {
				return;
			}
			
			double fb = xb + OFFSET * mDensScaleFactor, fe = xe - OFFSET * mDensScaleFactor;
			double sliderPosition = fb + (fe - fb) * ((double) (mSliderTime - t1) / (t2 - t1));

			if(sliderPosition >= 0 && sliderPosition <= mViewW) {
				c.drawRect((float)(sliderPosition - SLIDER_W / 2), (float)(sliderGap * 0.5f),
		                (float)(sliderPosition + SLIDER_W / 2), (float)(mViewH - SLIDER_BOTTOM_H + SLIDER_W), mPaintSlider);

				Path path = new Path();
				path.moveTo((float)sliderPosition, (float)(mViewH - SLIDER_BOTTOM_H));
				path.lineTo((float)(sliderPosition + SLIDER_BOTTOM_W / 2), mViewH);
				path.lineTo((float)(sliderPosition - SLIDER_BOTTOM_W / 2), mViewH);
				path.lineTo((float)sliderPosition, (float)(mViewH - SLIDER_BOTTOM_H));
				path.close();
				c.drawPath(path, mPaintSlider);

				if(this.mOnSliderDrawListener != null) {
					this.mOnSliderDrawListener.onSliderDraw((int)sliderPosition);
				}
			}
		}
	}
	
	/**
	 * Calculate scale param & label based on factor
	 * @param q scale factor
	 * @return chart drawing params
	 */
	private ScaleDrawingParams calcScaleParams(double q) {
		ScaleDrawingParams res = new ScaleDrawingParams();
		
		if(q >= 0 && q < 0.5) { // scale of the hours
			// total scratch number (nScratch) is determined by the amount of scratch
			// scaling factor is determined by a number of scratch for * (* - 1)
			res.nScratch =  1;
			res.sL = 2;
			// An sM or sS of 0 makes that tier take every remaining tick. With sM = 0, the sS
			// value is never reached.
			res.sM = 0;
			res.sS = -1;
			// tInterval must equal sT * 60 / nScratch minutes (here 1 * 240 / ... ; 4 * 60 / 1 =
			// 240). Otherwise labels drift away from their ticks.
			res.tInterval = 240;	// minute step
			res.sT = 4;		// sticker interval
		} else if(q >= 0.5 && q < 1.5) {
			res.nScratch =  2;
			res.sL = 4;
			res.sM = 2;
			res.sS = 0;
			res.tInterval = 120;	// minute step
			res.sT = 4;		// sticker interval
		} else if(q >= 1.5 && q < 4) {
			res.nScratch = 6;
			res.sL = 6;
			res.sM = 3;
			res.sS = 0;
			res.tInterval = 60;	// minute step
			res.sT = 6;				// sticker interval
		} else if(q >= 4 && q < 8) { //scale of the minutes
			res.nScratch = 12;
			res.sL = 6;
			res.sM = 3;
			res.sS = 0;
			res.tInterval = 30;	// minute step
			res.sT = 6;				// sticker interval
		} else if(q >= 8 && q < 30) { // scale of 10 mins.
			res.nScratch = 60;
			res.sL = 10;
			res.sM = 5;
			res.sS = 0;
			res.tInterval = 10;	// minute step
			res.sT = 10;
		} else if(q >= 30 && q < 75){ // scale of 5 mins.
			res.nScratch = 120;
			res.sL = 10;
			res.sM = 2;
			res.sS = 0;
			res.tInterval = 5;	// minute step
			res.sT = 10;
		} else {
			res.nScratch = 360;
			res.sL = 6;
			res.sM = 3;
			res.sS = 0;
			res.tInterval = 1;	// minute step
			res.sT = 6;
		}
		
		return res;
	}

	/**
	 * Touch-event handler
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean consumed = false;
		// While disabled, every event is consumed and none reaches the gesture detectors.
		if(!mIsEnabled) {
			consumed = true;
		} else {
			int actionCode = e.getAction();

			mLog.debug(String.format("action: %d", e.getAction()));

			// STARTER:
			if(actionCode == MotionEvent.ACTION_DOWN) {
				if(mImaginaryMoveSequence == null) {
					mImaginaryMoveSequence = new StringBuilder(Integer.toString(actionCode));
				}
				mIsClickDetected = false;
			}
			// FINISHER:
			else if(actionCode == MotionEvent.ACTION_UP) {
				if(mImaginaryMoveSequence != null) {
					mImaginaryMoveSequence.append(actionCode);

					if(Pattern.matches(mImaginaryMovePattern, mImaginaryMoveSequence.toString())) {
						mIsClickDetected = true;
						mClickPosition = e.getX();
						mImaginaryMoveSequence = null;
						// A recognised tap is consumed, so the detectors do not also see this
						// release.
						consumed = true;
					}
				}

				mActionHandler.onInteractionFinished();
			}
			// MIDDLE:
			else if(actionCode == MotionEvent.ACTION_MOVE) {
				if(mImaginaryMoveSequence != null) {
					// The sequence starts as "0" and accepts moves while its length is at most 6,
					// so it holds at most six moves. A seventh move drops it, and the release is
					// then not treated as a click.
					if(mImaginaryMoveSequence.toString().length() <= MAX_IMG_MOVE) {
						mImaginaryMoveSequence.append(actionCode);
					} else {
						mImaginaryMoveSequence = null;
					}
				}
			}

			// The swipe detector is bypassed during a pinch so the frame is not panned and zoomed
			// at once.
			if(!consumed && !mActionHandler.isScaling()) {
				consumed = mSwipeDetector.onTouchEvent(e);
			}

			if(!consumed) {
				// The try also covers mScaleDetector being null if its construction failed in
				// init.
				try {
					consumed = mScaleDetector.onTouchEvent(e);
				} catch(Exception ex) {
					mLog.warn(String.format("ScaleDetector: %s", ex.getLocalizedMessage()));
				}
			}
		}

		return consumed;
	}

	/**
	 * @return Timestamp of the currently displayed day
	 */
	public long date() {
		return getCurrentTimestamp(mDayIndex);
	}

	/**
	 * Get current timestamp which is displayed on timeline region
	 * @return Timestamp of current day
	 */
	private long getCurrentTimestamp(int dayIndex) {
		// The clone keeps mLimDate unchanged. The result has the same clock time as construction,
		// and callers derive the day bounds from it.
		Calendar c = (Calendar)mLimDate.clone();
		c.add(Calendar.DAY_OF_MONTH, dayIndex);
		long ms = c.getTimeInMillis();
		c = null;
		return ms;
	}

	/**
	 * @param date in milliseconds
	 * @return Returns index of ArchiveRecord in date roster of playing archive object or -1 if not found.
	 */
	public int findPlayingDayRecord(long date) {
		return findRecord(date, false);
	}

	/**
	 * @param date in milliseconds
	 * @return Returns index of ArchiveRecord in date roster of selected archive object or -1 if not found.
	 */
	public int findSelectedDayRecord(long date) {
		return findRecord(date, true);
	}

	private int findRecord(long date, boolean inSelectedDay) {
		int res = -1;

		ObjectsRoster<ArchiveRecord> records;
		if(inSelectedDay) {
			records = mSelectedDayRecords;
		} else {
			records = mPlayingDayRecords;
		}

		if(records != null && records.objectCount() > 0) {
			int count = records.objectCount();
			for(int i = 0; i < count; ++i) {
				ArchiveRecord tmp = records.objectAt(i);
				// Returns the first record, in roster order, that contains the date or starts
				// after it. A date falling in a gap between records therefore selects a later
				// record instead of returning -1.
				if(tmp.includes(date) || date < tmp.startsAt()){
					res = i;
					Date d = new Date(tmp.startsAt());
					mLog.info(String.format("%s record #%d selected, starts at %s %s", inSelectedDay ? "Selected day": "Playing day", i,
							DateTimeHelper.formatDate().format(d),
							DateTimeHelper.formatTime().format(d)
					));
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Zooming operation
	 * @param in Operation
	 */
	public void applyZoom(boolean in) {
		if(mIsEnabled) {
			float focusX = mViewW / 2.0f;
			// Simulates a pinch of one eighth of the view width, centred on the view.
			float spanDefault = mViewW / 8.0f;
			mActionHandler.onScaling(focusX, spanDefault * (in ? 1 : -1));
		}
	}

	/**
	 * Reset all scaling parameters
	 */
	public void reset() {
		mFrameX = 0;
		mFrameW = mViewW;
		mScaleFactor = 1.0;
	}

	/**
	 * Instant switching the day
	 * @param idx Date index instead of current
	 */
	public void switchToDay(int idx) {
		mDayIndex = idx;
		mLog.debug(String.format("switched to day index: %d", mDayIndex));
		// Records stay null until setRecords supplies the new day's roster.
		mSelectedDayRecords = null;
		reset();
		notifyAfterDateChange();
	}

	/**
	 * Picking next day and shift timeline frame
	 */
	private void switchToNextDay() {
		++mDayIndex;
		mLog.debug(String.format("switched to NEXT, day index: %d", mDayIndex));
		mSelectedDayRecords = null;
		// Keeps the zoom and shows the start of the next day.
		mFrameX = 0;
		notifyAfterDateChange();
	}

	/**
	 * Picking previous day and shift timeline frame
	 */
	private void switchToPrevDay() {
		--mDayIndex;
		mLog.debug(String.format("switched to PREV, day index: %d", mDayIndex));
		mSelectedDayRecords = null;
		// Right-aligns the frame, showing the end of the previous day.
		mFrameX = mViewW - mFrameW;
		notifyAfterDateChange();
	}

	/**
	 * Notify delegate after date have been changed
	 */
	private void notifyAfterDateChange() {
		if(mDelegate != null) {
			mDelegate.onDateChanged(getCurrentTimestamp(mDayIndex));
		}
	}

	/**
	 * Called when the usr enables / disables this UI element
	 */
	@Override
	public void setEnabled(boolean enabled) {
		mIsEnabled = enabled;
	}

	/**
	 * Set flags of additional display elements
	 * @param flg Flags
	 * @param on Switch
	 */
	public void setDisplayFlags(short flg, boolean on) {
		if(flg == TMLN_FLG_DEFAULT) {
			mDisplayFlags = 0;
		} else {
			if(on) {
				mDisplayFlags |= flg;
			} else {
				mDisplayFlags &= ~flg;
			}
		}
	}

	/**
	 * Delegate setter
	 */
	public void setDelegate(TimelineDelegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Selected archive date roster setter
	 */
	public void setRecords(ObjectsRoster<ArchiveRecord> rec) {
		mSelectedDayRecords = null;

		if(rec != null) {
			mSelectedDayRecords = correctOverlappedRec(rec, getCurrentTimestamp(mDayIndex));
		}
		invalidate();
		// hasValidData becomes true only once records have been set for the current day index.
		mAfterUpdateDayIndex = mDayIndex;
	}
	public boolean hasValidData(){
		return mAfterUpdateDayIndex == mDayIndex;
	}

	/**
	 * Displayed date setter
	 * @param date Date to be displayed
	 */
	public void setDate(long date) {
		if(date < mLimDate.getTimeInMillis()) {
			long diff = mLimDate.getTimeInMillis() - date;
			// Counts whole 24-hour periods back from the construction instant, truncated toward
			// zero. Example: 30 hours earlier gives -1. Dates at or after mLimDate leave the index
			// unchanged.
			int newDay = (int)(-diff / 86400000);
			if(newDay != mDayIndex) {
				mDayIndex = newDay;
				mLog.debug(String.format("New day index: %d.", mDayIndex));
				invalidate();
			}
		}
	}

	/**
	 * Timestamp of slider updating
	 * @param t Time in milliseconds
	 */
	public void updSliderTimestamp(long t) {
		mSliderTime = t;
		invalidate();
	}

	/**
	 * Calculate new scaling step
	 * @param dx Movement delta
	 * @return Scaling coefficient to be used at rendering time
	 */
	private double calculateScale(float dx) {
		// Zoom speed rises linearly with the current zoom, from 1x at SCALE_RANGE_MIN to 5x at
		// SCALE_RANGE_MAX. Example: a view 800 px wide, dx = 100, scale 1 gives dScale = 1.125.
		double acc = 4.0 * ((mScaleFactor - 1) / (SCALE_RANGE_MAX - 1));
		double k = dx / mViewW;
		double dScale = 1.0 + (1 + acc) * k;

		mScaleFactor *= dScale;
		if(mScaleFactor > SCALE_RANGE_MAX) {
			// The step is shrunk so the product lands exactly on the bound. Example: scale 200
			// times 1.5 gives 300, so dScale becomes 1.5 * 240 / 300 = 1.2.
			dScale *= SCALE_RANGE_MAX / mScaleFactor;
			mScaleFactor = SCALE_RANGE_MAX;
		} else if(mScaleFactor < SCALE_RANGE_MIN) {
			dScale *= SCALE_RANGE_MIN / mScaleFactor;
			mScaleFactor = SCALE_RANGE_MIN;
		}
		return dScale;
	}

	/**
	 * Overlapped records correction
	 * @param rec Source records roster
	 * @return records roster without overlapped records (cross cutoff)
	 */
	private ObjectsRoster<ArchiveRecord> correctOverlappedRec(ObjectsRoster<ArchiveRecord> rec, long day) {
		ObjectsRoster<ArchiveRecord> res = new ObjectsRoster<ArchiveRecord>();

		// Editing records boundary via new instances for avoid doubling events
		long tmin = DateTimeHelper.getDayStartMark(day);
		long tmax = DateTimeHelper.getDayEndMark(day);

		int count = rec.objectCount();
		for(int i = 0; i < count; ++i) {
			ArchiveRecord r = rec.objectAt(i), ar = r;
			long dur = r.duration();
			long tb = r.startsAt(), te = tb + dur;

			// Clipped records become new instances, so the caller's roster objects are left
			// unchanged.
			if(tb < tmin) {
				ar = new ArchiveRecord(tmin, Math.min(te, tmax) - tmin);
			} else if(te > tmax) {
				ar = new ArchiveRecord(tb, dur - (te - tmax));
			}

			res.objectAdd(ar, false);
		}

		return res;
	}

	/**
	 * @return Todays date active
	 */
	public boolean isToday() {
		return mDayIndex == 0;
	}

	public void setRecordsEmpty() {
		setRecords(null);
	}

	public void setDataInvalid() {
		// Integer.MAX_VALUE is used because no displayed day index reaches it, so hasValidData
		// stays false until setRecords.
		mAfterUpdateDayIndex = Integer.MAX_VALUE;
	}

    /*
    returns record of the playing day at the given index
     */
	public ArchiveRecord getPlayingRecord(int index) {
		ArchiveRecord rec = null;
		// Requires a prior successful selection; mPlayingDayRecords is only assigned there.
		rec = mPlayingDayRecords.objectAt(index);

		if(rec != null) {
			Date d = new Date (rec.startsAt());
			String inf = String.format("#%d, starts at %s",
					index+1, rec != null ? DateTimeHelper.formatDate().format(d) + " "
							+ DateTimeHelper.formatTime().format(d) : "null");
			mLog.info("Next record - " + inf);
		}                                        	
		return rec;
	}

	//cache value for hasArchiveFor
	boolean mHasArchiveForCached = false;
	long mHasArchiveForCachedPosition = 0;
	public boolean hasArchiveFor(long amount, long position) {
		// The result is recomputed only when the position has moved more than 1000 ms past the
		// last computed position. Earlier positions keep the cached answer. selectTime sets the
		// cached position to 0 to force a recount.
		if(position - mHasArchiveForCachedPosition > 1000) {
			int recIdx = findSelectedDayRecord(position);

			mHasArchiveForCached = false;
			if (recIdx != -1) {
				long length = 0;
				for (int i = recIdx; i < mSelectedDayRecords.objectCount() && !mHasArchiveForCached; i++) {
					ArchiveRecord record = mSelectedDayRecords.objectAt(i);
					length += record.duration();
					if (i == recIdx) {
						// This removes the part of the first record before the position. If the
						// position lies in a gap before that record, the difference is negative,
						// so the gap time is added. Example: a 300000 ms record starting 180000 ms
						// before the position leaves 120000 ms.
						length -= position - record.startsAt();
					}
					// Durations of later records are summed without the gaps between them. The
					// loop stops as soon as the total exceeds the amount.
					mHasArchiveForCached = length > amount;
				}
				mHasArchiveForCachedPosition = position;
			}
		}
		return mHasArchiveForCached;
	}

	public void setDayIndex(int mSelectedDayIndex) {
			mDayIndex = mSelectedDayIndex;
		
	}

}
