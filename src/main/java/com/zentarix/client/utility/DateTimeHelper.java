package com.zentarix.client.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Day and month boundaries in the default time zone, and the date/time formats of the app. Each
 * format call returns a new instance, because DateFormat objects are not thread safe.
 */
public final class DateTimeHelper
{
	private DateTimeHelper()
	{
	}

	/**
	 * @return the first millisecond (local midnight) of the day that holds the time mark
	 */
	public static long getDayStartMark(long mark)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mark);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * @return the last millisecond of the day that holds the time mark
	 */
	public static long getDayEndMark(long mark)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getDayStartMark(mark));
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis() - 1;
	}

	/**
	 * @return the first millisecond of the month that holds the time mark
	 */
	public static long getMonthStartMark(long mark)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getDayStartMark(mark));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/**
	 * @return the last millisecond of the month that holds the time mark
	 */
	public static long getMonthEndMark(long mark)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getMonthStartMark(mark));
		c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis() - 1;
	}

	public static boolean belongToSameDay(long mark1, long mark2)
	{
		return getDayStartMark(mark1) == getDayStartMark(mark2);
	}

	public static boolean belongToSameMonth(long mark1, long mark2)
	{
		return getMonthStartMark(mark1) == getMonthStartMark(mark2);
	}

	/** Date in the medium form of the default locale, e.g. "5 Mar 2015" */
	public static DateFormat formatDate()
	{
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	}

	/** e.g. "14:05:09" */
	public static DateFormat formatTime()
	{
		return new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	}

	/** e.g. "14:05", the hour labels of the timeline */
	public static DateFormat formatTimeShort()
	{
		return new SimpleDateFormat("HH:mm", Locale.getDefault());
	}

	/** Date and time without separators, for file names, e.g. "20150305_140509" */
	public static DateFormat formatTimeGlued()
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	}

	/** Day and month, e.g. "05 Mar", the date shown over the timeline */
	public static DateFormat formatTimelineDate()
	{
		return new SimpleDateFormat("dd MMM", Locale.getDefault());
	}
}
