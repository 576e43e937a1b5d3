/*
 * Activity that shows one month as a grid of days for a single camera, marks the days that have
 * archive records, and returns the picked day to its caller. onCreate reads the session, server,
 * camera and timestamp extras and cancels if any is missing. It then builds the UI, and onStart
 * asks for the month's archive days. doRequestArchiveDays serves cached days first and, when the
 * cache is missing or stale, runs a tracked service request with retries. mCalendarHandler
 * switches the UI between idle, progress and error states, and the idle state redraws the grid
 * through uiUpdateCalendar. Month navigation, the cache and the grid all share mCalendarDate.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ArchiveDay;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.SyncCache.ArchiveDaysCache;
import com.zentarix.client.utility.SyncCache.SyncCache;
import com.zentarix.client.utility.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.obratec.camera.R;

public class CalendarController extends GesturedActivity {

	final private Logger mLog = Logger.getLogger(CalendarController.class);

	public static final int RESULT_RELOGIN = 1;

	private TextView mTxtMonth;
	private TextView mTxtYear;
	private ImageView mImgPrev;
	private ImageView mImgNext;
	/**
	 * Covers the calendar while loading or on error and holds the status text and retry control.
	 */
	private LinearLayout mLoutCover; // category dimmer
	private TextView mTxtStatus; // status message
	/**
	 * Faded through dimCalendar whenever the cover is shown.
	 */
	private View mCalendarView; // Background to dim.

	private LinearLayout mTblDays;
	// camera being watched
	private Integer mCameraId;
	private String mServerId;
	private String mSessionId;
	private String[] mMonthNames;
	private View mBtnCancel;

	// день/месяц/год - выбранные.
	private int mDaySelected;
	private int mMonthSelected;
	private int mYearSelected;
	/**
	 * Set in onCreate to the start of the given month; navigation shifts it by whole months, so it
	 * stays on day 1 and every cell date is computed from it.
	 */
	private Calendar mCalendarDate; // текущий месяц.
	private ProgressBar mProgress;
	private TextView mTextRetry;
	/**
	 * Failed fetches in a row for the shown month; it is reset to 0 on success and after an error
	 * is shown, and adds to the attempt number in the status text.
	 */
	private int mArchAttemptsCounter;

	/**
	 * Days with records for the shown month, or null while unknown, in which case no cell is
	 * clickable.
	 */
	private ObjectsRoster<ArchiveDay> mArchDays;
	private ArchiveDaysCache mSyncCache;

	final private int TRACK_ARCHIVE_DAYS = 0;
	final private int INVALID_ID = -1;
	final private int DAYS_IN_WEEK = 7;
	/**
	 * Six rows of seven always fit a month: 31 days plus a leading offset of at most 6 gives 37,
	 * which is at most 42 cells.
	 */
	final private int MAX_WEEK_COUNT = 6; // макс. возможная

	private Typeface mRobotoRegular;
	private Typeface mRobotoMedium;

	final private int STATE_CALEND_IDLE = 0;
	final private int STATE_CALEND_PROGRESS = 1;
	final private int STATE_CALEND_ERROR = 2;

	private final int MAX_ATTEMPTS = 3;

	private float dimValue(boolean dim) {
		return dim ? 0.2f : 1.0f;
	}

	// Анимация одного элемента
	private void dimCalendar(boolean dim) {
		// Starts from the opposite level, so dimming goes 1.0 to 0.2 and undimming goes 0.2 to
		// 1.0; fillAfter keeps the end alpha after the 200 ms run.
		final float from = dimValue(!dim);
		final float to = dimValue(dim);
		final AlphaAnimation alpha = new AlphaAnimation(from, to);
		alpha.setDuration(200); // ms
		alpha.setFillAfter(true);
		mCalendarView.startAnimation(alpha);
	}

	/**
	 * Drives the UI states. IDLE removes the cover and redraws, PROGRESS and ERROR clear mArchDays
	 * and show the cover.
	 */
	private Handler mCalendarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
                case STATE_CALEND_IDLE:
                    dimCalendar(false);
                    mLoutCover.setVisibility(View.GONE);
                    uiUpdateCalendar();
                    break;
                case STATE_CALEND_PROGRESS:
                    mArchDays = null;
                    dimCalendar(true);
                    mLoutCover.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    mTextRetry.setVisibility(View.GONE);
                    // Counter 0 shows the plain loading text; after one failure the counter is 1
                    // and the text shows attempt 2.
                    if (mArchAttemptsCounter == 0) {
                        mTxtStatus.setText(getString(R.string.msgArchiveLoading));
                    } else {
                        mTxtStatus.setText(String.format(getString(R.string.msgArchiveLoadingAttempt),
                                mArchAttemptsCounter + 1));
                    }
                    break;
                case STATE_CALEND_ERROR:
                    mArchDays = null;
                    dimCalendar(true);
                    mLoutCover.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                    mTextRetry.setVisibility(View.VISIBLE);
                    final String text = (String) msg.obj;
                    // The error message comes as msg.obj; empty messages, such as the one sent
                    // when no request id is available, fall back to the generic text.
                    mTxtStatus.setText(text != null ? text : getString(R.string.msgArchiveOther));
                    break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(null);

		boolean isInputComplete = true;

		Intent in = getIntent();

		mSessionId = in.getStringExtra("sessionId");
		if (mSessionId == null)
			isInputComplete = false;

		mServerId = in.getStringExtra("sid");
		mCameraId = in.getIntExtra("cid", -1);
		if (mServerId == null || mCameraId == null)
			isInputComplete = false;

		// A missing timestamp reads as 0 and counts as incomplete input.
		long date = in.getLongExtra("timestamp", 0);
		if (date == 0)
			isInputComplete = false;
		else {
			GregorianCalendar c = new GregorianCalendar();
			c.setTimeInMillis(date);

			// The selected day comes from the exact timestamp, before the calendar is moved to the
			// start of its month.
			mDaySelected = c.get(Calendar.DAY_OF_MONTH);

			// И "месяц" как начало месяца, он постоянно нужен.
			c.setTimeInMillis(DateTimeHelper.getMonthStartMark(date));
			mCalendarDate = c;

			mMonthSelected = c.get(Calendar.MONTH);
			mYearSelected = c.get(Calendar.YEAR);
		}

		if (!isInputComplete) {
			mLog.error("Not enough setup information supplied.");
			// Not enough information available. Fall back to previous screen.
			cancelAndFinish();
			return;
		}

        // Month names are indexed by Calendar.MONTH (0 to 11) in uiUpdateCalendar.
        mMonthNames = ZentaRixApplication.getContext().getResources().getStringArray(R.array.months);

        setContentView(R.layout.calendar);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Must run after setContentView because it looks up both orientation's controls in the
        // inflated layout.
        uiConfigure();

        // Make UI look like if info is gained from cache.
        mCalendarHandler.sendEmptyMessage(STATE_CALEND_IDLE);
    }

	/**
	 * Clears the cache before finishing so its data is saved on every exit path.
	 */
	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		saveAndClearCache();
		finish();
	}

	// ---------------------
	// Activity life cycle
	// ---------------------
	@Override
	protected void onStart() {
		super.onStart();
		mLog.debug(null);

		// Fetching in onStart means a return from stopped state fetches again, after onStop has
		// dropped the days and the cache.
		doRequestArchiveDays(mSessionId, mServerId, mCameraId, mCalendarDate.getTimeInMillis());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLog.debug(null);
	}

	@Override
	protected void onPause() {
		mLog.debug(null);
		super.onPause();
	}

	@Override
	protected void onStop() {
		mLog.debug(null);
		// Saves the cache and drops the days, then redraws so no stale record marks stay visible.
		saveAndClearCache();
		mArchDays = null;
		uiUpdateCalendar();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mLog.debug(null);
		saveAndClearCache();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		cancelAndFinish();
	}

	// -------------
	// Cache support
	// -------------
	private void saveAndClearCache() {
		// Nulling the field makes repeat calls a no-op, and the next getOrCreateCache builds a
		// fresh cache.
		if (mSyncCache != null) {
			mSyncCache.saveAndClear();
			mSyncCache = null;
		}
	}

	// ----------------------
	// Navigation between month
	// -----------------------
	// возвращает начало следующего месяца, по его началу mCalendarDate
	private long getNextMonthStartPoint() {
		// Works on a clone so mCalendarDate is not moved.
		Calendar c = (Calendar) mCalendarDate.clone();
		c.add(Calendar.MONTH, 1);
		long t = c.getTimeInMillis();
		return t;
	}

	/**
	 * Compares year, month and day in the default time zone by a linear scan; with null mArchDays
	 * the count is 0 and the result is false. It is called once per date cell, so one redraw costs
	 * up to 31 scans.
	 */
	private boolean dayHasRecords(long t) {
		boolean res = false;
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(t);

		Calendar cd = new GregorianCalendar();

		final int count = mArchDays != null ? mArchDays.objectCount() : 0;
		for (int i = 0; i < count; i++) {
			cd.setTimeInMillis(mArchDays.objectAt(i).date());

			if (c.get(Calendar.YEAR) == cd.get(Calendar.YEAR)
					&& c.get(Calendar.MONTH) == cd.get(Calendar.MONTH)
					&& c.get(Calendar.DAY_OF_MONTH) == cd.get(Calendar.DAY_OF_MONTH)) {
				res = true;
				break;
			}
		}
		return res;
	}

	// Перейти на предыдущий месяц
	private void prevMonth() {
		mLog.debug("Previous month requested.");
		// Moving back is not limited; only forward moves are checked in nextMonth.
		mCalendarDate.add(Calendar.MONTH, -1); // Now set to previous month
		onCalendarDateChanged();
		uiUpdateCalendar();
		doRequestArchiveDays(mSessionId, mServerId, mCameraId, mCalendarDate.getTimeInMillis());
	}

	// Update UI related parameters - reflect what is in date selected
	@SuppressLint("NewApi")
	private void onCalendarDateChanged() {
		// The next arrow is disabled when the shown year and month are both at or past today's.
		// Alpha is set only from API 11, where View.setAlpha exists. uiUpdateCalendar sets the
		// enabled state again after this.
		final Calendar now = new GregorianCalendar();
		final boolean isCurrentMonthOrFarther = mCalendarDate.get(Calendar.YEAR) >= now.get(Calendar.YEAR)
				&& mCalendarDate.get(Calendar.MONTH) >= now.get(Calendar.MONTH);
		mImgNext.setEnabled(!isCurrentMonthOrFarther);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mImgNext.setAlpha(isCurrentMonthOrFarther ? 0.33f : 1.0f);
		}
	}

	// Перейти на следующий месяц
	private void nextMonth() {
		mLog.debug("Next month requested.");

		// Нельзя сделать месяц в будущем!!!
		GregorianCalendar now = new GregorianCalendar();
		// Allowed only when today lies in a later month: a later year, or the same year with a
		// larger month index. Showing the current month blocks the move.
		if (now.get(Calendar.YEAR) > mCalendarDate.get(Calendar.YEAR)
				|| (now.get(Calendar.YEAR) == mCalendarDate.get(Calendar.YEAR) && now
						.get(Calendar.MONTH) > mCalendarDate.get(Calendar.MONTH))) {
			// ОК
			mCalendarDate.add(Calendar.MONTH, 1);
			onCalendarDateChanged();
			uiUpdateCalendar();
			doRequestArchiveDays(mSessionId, mServerId, mCameraId, mCalendarDate.getTimeInMillis());
		} else {
			// Only log a warning
			mLog.warn("Viewing the future is not allowed.");
		}
	}

	// Look up the controls of the given orientation and return them
	private View[] selectControls(boolean portrait) {
		// Each call repoints the shared fields at one orientation's controls. onRotate pairs the
		// two returned arrays by index, so the order of the list must stay the same for both
		// orientations.
		mTxtMonth = (TextView) findViewById(portrait ? R.id.port_txtMonthTitle : R.id.land_txtMonthTitle);
		mImgPrev = (ImageView) findViewById(portrait ? R.id.port_imgMonthBck : R.id.land_imgMonthBck);
		mImgNext = (ImageView) findViewById(portrait ? R.id.port_imgMonthFwd : R.id.land_imgMonthFwd);
		mLoutCover = (LinearLayout) findViewById(portrait ? R.id.port_loutCover : R.id.land_loutCover);
		mTxtStatus = (TextView) findViewById(portrait ? R.id.port_txtStatus : R.id.land_txtStatus);
		mCalendarView = findViewById(portrait ? R.id.port_calendar_view : R.id.land_calendar_view);
		// Only the landscape layout has a separate year label.
		mTxtYear = portrait ? null : (TextView) findViewById(R.id.land_txtYearTitle);
		mTblDays = (LinearLayout) findViewById(portrait ? R.id.port_tblMonthDays : R.id.land_tblMonthDays);
		mProgress = (ProgressBar) findViewById(portrait ? R.id.port_progress : R.id.land_progress);
		mTextRetry = (TextView) findViewById(portrait ? R.id.port_textRetry : R.id.land_textRetry);
		mBtnCancel = findViewById(portrait ? R.id.port_btnCancel : R.id.land_btnCancel);
		final View[] controlsDataConfigure = new View[] { mTxtMonth, mImgPrev, mImgNext, mLoutCover, mTxtStatus,
				mCalendarView, mTxtYear, mTblDays, mProgress, mTextRetry, mBtnCancel };
		return controlsDataConfigure;
	}

	boolean mIsFirstCall = true;

	/**
	 * First points the fields at the other orientation's controls, hides them and records their
	 * visibility. It then repoints the fields at the current orientation and gives each control
	 * the visibility and text of its counterpart. On the first call nothing is copied, because
	 * nothing has been shown yet.
	 */
	private void onRotate() {
		final boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		View[] old = selectControls(!isPortrait);

		// гасим
		int[] visibilties = new int[old.length];
		for (int i = 0; i < old.length; i++) {
			if (null != old[i]) {
				visibilties[i] = old[i].getVisibility();
				old[i].setVisibility(View.GONE);
			} else {
				// missing control: treat as visible
				visibilties[i] = View.VISIBLE;
			}
		}

		View[] now = selectControls(isPortrait);
		if (!mIsFirstCall) {
			for (int i = 0; i < now.length; i++) {
				if (null != now[i]) {
					now[i].setVisibility(visibilties[i]);
					// copy text
					if (old[i] != null && old[i] instanceof TextView && now[i] instanceof TextView) {
						((TextView) now[i]).setText(((TextView) old[i]).getText());
					}
				}
			}
		} else {
			mIsFirstCall = false;
		}

		if (isPortrait) {
			PlayerController.showStatusBar(this);
		} else {
			PlayerController.hideStatusBar(this);
		}
	}

	// Приготовить интерфейс
	private void uiConfigure() {
        // Runs on every configuration change as well, through onConfigurationChanged.
        Utils.forceLandscapeOrientationForTV(this);

		mRobotoRegular = Typefaces.getRobotoRegular(this);
		mRobotoMedium = Typefaces.getRobotoMedium(this);

		// Must come before the listener and typeface calls below, which use the fields it sets.
		onRotate();

		// устанавливаем стили
		mTxtMonth.setTypeface(mRobotoMedium);
		mImgPrev.setOnClickListener(new View.OnClickListener() { // стрелка влево
					@Override
					public void onClick(View v) {
						prevMonth();
					}
				});
		mImgNext.setOnClickListener(new View.OnClickListener() { // стрелка вправо
					@Override
					public void onClick(View v) {
						nextMonth();
					}
				});
		mTxtStatus.setTypeface(mRobotoRegular);
		mTextRetry.setTypeface(mRobotoRegular);

		// работа с сервисом, ретрай коннекта
		mTextRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries the month currently shown, not the one first requested.
				doRequestArchiveDays(mSessionId, mServerId, mCameraId, mCalendarDate.getTimeInMillis());
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAndFinish();
			}
		});

		// The cancel control may not be a Button in every layout; then it keeps its default
		// typeface.
		try {
			((Button) mBtnCancel).setTypeface(mRobotoMedium);
		} catch (ClassCastException e) {
			// ignore
		}

		uiUpdateCalendar();
		onCalendarDateChanged();
	}

	/**
	 * Index 0 is Monday and 6 is Sunday, matching the Monday-first columns in uiUpdateCalendar;
	 * any other index is shown as its number.
	 */
	private String getDayShortName(int idx) {
		String dayName;
		switch (idx) {
		case 0:
			dayName = getString(R.string.mon_short);
			break;
		case 1:
			dayName = getString(R.string.tue_short);
			break;
		case 2:
			dayName = getString(R.string.wed_short);
			break;
		case 3:
			dayName = getString(R.string.thu_short);
			break;
		case 4:
			dayName = getString(R.string.fri_short);
			break;
		case 5:
			dayName = getString(R.string.sat_short);
			break;
		case 6:
			dayName = getString(R.string.sun_short);
			break;
		default:
			dayName = String.valueOf(idx);
			break;
		}
		return dayName;
	}

	// Обновить интерфейс
	private void uiUpdateCalendar() {
		// Rebuilds the whole grid from scratch on each call: a header row of weekday names and six
		// week rows of 7 cells.
		int curMonth = mCalendarDate.get(Calendar.MONTH);
		int curYear = mCalendarDate.get(Calendar.YEAR);

		mTxtMonth.setText(String.format("%s  %d", mMonthNames[curMonth], mCalendarDate.get(Calendar.YEAR)));
		final boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// In landscape the year has its own label and the month title shows only the month name.
		if (isLandscape) {
			if (mTxtYear != null) {
				mTxtYear.setTypeface(mRobotoRegular);
				mTxtYear.setText(String.valueOf(curYear));
			}
			mTxtMonth.setText(mMonthNames[curMonth]);
		} else {
			mTxtMonth.setText(String.format("%s  %d", mMonthNames[curMonth], mCalendarDate.get(Calendar.YEAR)));
		}

		Calendar now = new GregorianCalendar();
		// Next is disabled when the shown month is in today's year and at or past today's month.
		if (now.get(Calendar.YEAR) == mCalendarDate.get(Calendar.YEAR)
				&& (now.get(Calendar.MONTH) <= mCalendarDate.get(Calendar.MONTH))) {
			mImgNext.setEnabled(false);
		} else {
			mImgNext.setEnabled(true);
		}

		GregorianCalendar thisMonth = (GregorianCalendar) mCalendarDate.clone();

		// день недели (число от 0 до 6) первого дня месяца, 0 - понедельник
		int weekDayFirst = (thisMonth.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY);
		// DAY_OF_WEEK counts Sunday as 1 and Monday as 2. A month that starts on Wednesday (4)
		// gives 4 - 2 = 2. A month that starts on Sunday gives -1, and adding 7 gives 6, the last
		// column.
		if (weekDayFirst < 0) {
			weekDayFirst += DAYS_IN_WEEK;
		}
		// всего дней в месяце
		final int monthTotalDays = mCalendarDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		thisMonth.add(Calendar.DAY_OF_MONTH, monthTotalDays - 1);
		thisMonth.add(Calendar.MONTH, -1);

		// строка -1 - заголовок с днями недели
		final int minRow = -1;
		final int maxRow = MAX_WEEK_COUNT;

		// ячейки таблицы добавляются на лету.
		mTblDays.removeAllViews();
		mTblDays.setWeightSum(MAX_WEEK_COUNT);

		LayoutInflater inflater = (LayoutInflater) ZentaRixApplication.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		// px
		float daycellSize = Math.min(display.getWidth(), display.getHeight()) / 7.0f;
		int daycellSizePx = Math.min(Math.round(daycellSize), getResources()
				.getDimensionPixelSize(R.dimen.daycell_size));

		boolean emptyRowReached = false;
		for (int i = minRow; i < maxRow; i++) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			final LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			row.setLayoutParams(rlp);
			row.setWeightSum(DAYS_IN_WEEK);

			for (int j = 0; j < DAYS_IN_WEEK; j++) {
				RelativeLayout dayItem = (RelativeLayout) inflater.inflate(R.layout.day, null);
				TextView tvDate = (TextView) dayItem.findViewById(R.id.txtNum);

				tvDate.setTypeface(mRobotoRegular);

				View todayMark = dayItem.findViewById(R.id.todayMark);

				View topBorder = dayItem.findViewById(R.id.top_border);

				RelativeLayout.LayoutParams dilp = new RelativeLayout.LayoutParams(daycellSizePx, daycellSizePx);
				dayItem.setLayoutParams(dilp);

				if (i == -1) { // header
					tvDate.setText(getDayShortName(j));

					tvDate.setTextAppearance(this, R.style.calendarDayNames);
					tvDate.setTypeface(mRobotoRegular);

					topBorder.setVisibility(View.INVISIBLE);
					tvDate.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
					tvDate.setPadding(0, 0, 0, daycellSizePx / 5); // "putting baseline a little bit higher"

					dayItem.setLayoutParams(dilp);
					dayItem.setEnabled(false);
				} else { // date cell
					tvDate.setTextAppearance(this, R.style.calendarDateHeader);

					// Cell index t runs 0 to 41 across the week rows. With weekDayFirst 2 and 31
					// days, cells 2 to 32 show days 1 to 31, and day = t - 2 + 1.
					final int t = i * DAYS_IN_WEEK + j;
					if (t < weekDayFirst || t >= weekDayFirst + monthTotalDays) {
						// Leading blanks in row 0 keep their border. From the first later row that
						// starts blank, meaning the month has ended, borders are hidden for that
						// cell and every blank after it.
						if (i > 0) {
							// Hide the top border starting from the first
							// row that begins with an empty cell.
							if (!emptyRowReached && j == 0) {
								emptyRowReached = true;
							}
							if (emptyRowReached) {
								topBorder.setVisibility(View.INVISIBLE);
							}
						}
						tvDate.setText("");
						dayItem.setEnabled(false);
					} else {
						tvDate.setText(String.format("%d", t - weekDayFirst + 1));
						Calendar c = (Calendar) mCalendarDate.clone();
						c.add(Calendar.DAY_OF_MONTH, t - weekDayFirst);

						// Это как раз день, выбранный ранее
						if (c.get(Calendar.YEAR) == mYearSelected && c.get(Calendar.MONTH) == mMonthSelected
								&& c.get(Calendar.DAY_OF_MONTH) == mDaySelected) {
							dayItem.setEnabled(false);
							tvDate.setTextColor(getResources().getColor(R.color.text_white));
							todayMark.setVisibility(View.VISIBLE);
							tvDate.setTypeface(mRobotoMedium);
						}
						// Если день "отмечен" в списке имеющихся для показа
						// видео
						else if (dayHasRecords(c.getTimeInMillis())) {
							tvDate.setTypeface(mRobotoMedium);

							// Делаем итем - кнопкой для выбора
							final int ds = weekDayFirst;
							dayItem.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Only days with records get a listener; the other date cells
									// are disabled.
									onDaySelectionChanged(t - ds + 1); // day is
																		// 1-based
								}
							});
						}
						// А это дни без записей
						else {
							dayItem.setEnabled(false);
							tvDate.setTextColor(getResources().getColor(R.color.text_gray_new));
						}
					}
				}
				row.addView(dayItem);
			}

			mTblDays.addView(row);
		}
	}

	// ------------------
	// Data requests
	// ------------------

	private void doRequestArchiveDays(final String sessionId, final String sid, final int cid, long monthTimestamp) {

		// Cached days are shown at once when present. A fetch follows only if the cache has
		// nothing for the month or reports it as out of date.
		ArchiveDaysCache cache = getOrCreateCache();

		final SyncCache.SyncCacheResult<ArchiveDay> cachedDays = cache.getEntities(monthTimestamp);

		if (cachedDays.isAvailable()) {
			// Update record info with what is actual at the moment.
			final ObjectsRoster<ArchiveDay> archiveRoster = cachedDays.isEmpty ? new ObjectsRoster<ArchiveDay>()
					: new ObjectsRoster<ArchiveDay>(cachedDays.objects());
			updateArchiveDays(archiveRoster);
			mLog.debug("ArchiveDayCache - records gained from cache");
		}

		if (!cachedDays.isAvailable() || !cachedDays.isActual()) {
			mLog.debug("ArchiveDayCache - updating...");
			// The request covers the whole month, whatever the day of the timestamp passed in.
			final long from = DateTimeHelper.getMonthStartMark(monthTimestamp);
			final long to = DateTimeHelper.getMonthEndMark(monthTimestamp);

			// Prepare request
			final Bundle args = new Bundle();
			args.putString("sessionId", sessionId);
			args.putString("sid", sid);
			args.putInt("cid", cid);
			args.putLong("from", from);
			args.putLong("to", to);
			// Stored with the request so the reply can be matched to the month shown when it
			// arrives.
			args.putLong("timestamp", mCalendarDate.getTimeInMillis()); // month start

			// Shows the cover and spinner even when cached days were just drawn; success later
			// sends IDLE and removes them.
			mCalendarHandler.sendEmptyMessage(STATE_CALEND_PROGRESS);

			// Issue request
			Long trackedRequest = ServiceManager.getInstance().getNextId();
			if (trackedRequest != RequestService.TOKEN_INVALID) {
				storeRequestContext(trackedRequest, args, new IRequestsTracker.InternalRequestFinishListener() {
					@Override
					public void finishRequestHandling(Long reqId, boolean success, Bundle result) {
						final long tTarget = removeContextInfo(reqId).getLong("timestamp");
						final long tActual = mCalendarDate.getTimeInMillis();
						// Ignore results for a month that is no longer shown.
						if (DateTimeHelper.belongToSameMonth(tTarget, tActual)) {

							// Update what we've got.
							if (success) {
								mArchAttemptsCounter = 0;
								final ObjectsRoster<ArchiveDay> archiveRoster = result.getParcelable("reqResult");

								// The cache may already have been saved and cleared by onStop or
								// on finish, so it is only updated while it still exists.
								if (mSyncCache != null) {
									mSyncCache.updateCache(archiveRoster.objects(), monthTimestamp);
								}

								mLog.debug("ArchiveDayCache - updated");

								updateArchiveDays(archiveRoster);
							} else {
								// Retry up to MAX_ATTEMPTS times
								mArchAttemptsCounter++;
								mLog.debug(String.format("Getting arch, attempt:%d failed", mArchAttemptsCounter));

								ErrorDescription err = result.getParcelable("reqError");

								// Show error and reset counter after set
								// number of attempts or if got hopeless errors.
								if (mArchAttemptsCounter == MAX_ATTEMPTS
										|| (err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL && (err.code() == ErrorDescription.HTTP_ERR_ACCESS || err
												.code() == ErrorDescription.HTTP_ERR_RELOGIN))) {
									// Lets the error description adjust its message for this
									// screen before it is displayed.
									ErrorDescription.adjustErrorPresentation(err, CalendarController.class,
											CalendarController.this);

									// Сообщим UI об ошибке
									Message tmsg = Message.obtain(mCalendarHandler, STATE_CALEND_ERROR,
											err.displayMessage());
									mCalendarHandler.sendMessage(tmsg);

									// Reset it
									mArchAttemptsCounter = 0;
								} else {
									// A retry goes through the cache check again and shows the
									// attempt number in the progress text.
									doRequestArchiveDays(mSessionId, mServerId, mCameraId, mCalendarDate
											.getTimeInMillis());
								}
							}
						} // belongToSameMonth
					}

				});

				ServiceManager.getInstance().runService(trackedRequest,
						ServiceManager.ServiceRequestType.SERVICE_ARCHIVE_DAYS, args, this);
			} else {
				// No request id could be obtained, so the error state shows the generic message.
				mCalendarHandler.sendEmptyMessage(STATE_CALEND_ERROR);
			}

		}
	}

	// Запоминаем дни с записями и обновляем календарь
	private void updateArchiveDays(ObjectsRoster<ArchiveDay> or) {
		// Redrawing goes through the handler, so it happens on the main thread.
		mArchDays = or;
		mCalendarHandler.sendEmptyMessage(STATE_CALEND_IDLE);
	}

	private ArchiveDaysCache getOrCreateCache() {
		if (mSyncCache == null) {
			// Keyed by server id and camera id joined by a hyphen, so each camera keeps its own
			// day cache.
			mSyncCache = new ArchiveDaysCache(CalendarController.this, mServerId + "-" + mCameraId);
		}
		return mSyncCache;
	}

	// Выбрали день и переходим в плеер
	private void onDaySelectionChanged(int ind) {
		// Takes the year and month from the shown month, because only its cells have click
		// listeners.
		mDaySelected = ind;
		mYearSelected = mCalendarDate.get(Calendar.YEAR);
		mMonthSelected = mCalendarDate.get(Calendar.MONTH);

		mLog.debug(String.format("Day selected: %d", mDaySelected));

		// Возвращаем время выбранного дня текущего месяца
		Calendar c = (Calendar) mCalendarDate.clone();
		// mCalendarDate is the month start, so the returned timestamp is that day at the month
		// start's time of day.
		c.set(Calendar.DATE, mDaySelected);
		long t = c.getTimeInMillis();

		Intent data = new Intent();
		data.putExtra("timestamp", t);
		setResult(RESULT_OK, data);
		saveAndClearCache();
		finish();
	}

	// -------------
	// Controls
	// -------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs uiConfigure again so onRotate swaps to the new orientation's controls and the
		// listeners are attached to them.
		uiConfigure();
		uiUpdateCalendar();
	}

	@Override
	public void onSwipeRight() {
		// A right swipe goes back one month and a left swipe goes forward; vertical swipes are
		// ignored.
		prevMonth();
	}

	@Override
	public void onSwipeLeft() {
		nextMonth();
	}

	@Override
	public void onSwipeTop() {
	}

	@Override
	public void onSwipeBottom() {
	}

}
