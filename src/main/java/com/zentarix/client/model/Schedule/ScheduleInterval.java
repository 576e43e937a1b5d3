/*
 * Models one span of a daily schedule as a start and end in seconds after midnight, from 0 to
 * 86400, plus a boolean flag. An end smaller than the start means the span runs past midnight into
 * the next day. In that case realEnd shifts the end by a full day, so point tests and merge work
 * on one straight line. Sets of intervals are searched with findInterval using equals and ordered
 * by start through compareTo. They are rendered either in the locale's short time format or with
 * app string resources through a Context.
 */
package com.zentarix.client.model.Schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import ru.obratec.camera.R;

public class ScheduleInterval implements Comparable<ScheduleInterval> {

    private static final int SECONDS_IN_HOUR = 60 * 60;
    private static final int SECONDS_IN_MINUTES = 60;

    static final int START_DAY = 0;
    /**
     * 86400, the end of a day; an interval whose end equals this reaches midnight and counts
     * toward isAllDay.
     */
    static final int END_DAY = toSeconds(24, 0);

    private int		mStart; // in seconds
    private int		mEnd;	// in seconds
    private boolean mValue;

    static int toSeconds(int hours, int minutes) { return hours * SECONDS_IN_HOUR + minutes * SECONDS_IN_MINUTES; }

    /**
     * True when the span crosses midnight, e.g. 22:00 to 02:00 is 79200 to 7200; a zero-length
     * span is not overday.
     */
    public boolean isOverday()					{ return mEnd < mStart; }
    private boolean isPointIn(int p)				{ return p >= start() && p <= realEnd(); }
    /**
     * Widens this interval to cover r when either end of r lies inside this one, comparing on the
     * day-extended ends. E.g. 08:00 to 12:00 (28800 to 43200) with 10:00 to 14:00: 36000 falls
     * inside, and 50400 exceeds 43200, so the end becomes 50400. An r that strictly encloses this
     * one returns false and changes nothing, since only r's endpoints are tested.
     */
    boolean merge(final ScheduleInterval r) {
        boolean result = isPointIn(r.start()) || isPointIn(r.realEnd());
        if ( result ) {
            if ( r.start() < start() ) mStart = r.start();
            if ( r.realEnd() > realEnd() ) mEnd = r.end();
        }
        return result;
    }

    private int realEnd() {
        int result = end();
        if ( isOverday() ) result += END_DAY;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if ( !(obj instanceof ScheduleInterval) ) return false;
        ScheduleInterval r = (ScheduleInterval) obj;
        return obj != null && mStart == r.mStart && mEnd == r.mEnd && mValue == r.mValue;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal intervals hash alike.
        return 31 * (31 * mStart + mEnd) + (mValue ? 1 : 0);
    }

    /**
     * Linear scan returning the set's own element that equals pattern (same start, end and flag),
     * or null when none does.
     */
    static ScheduleInterval findInterval(Set<ScheduleInterval> intervals, ScheduleInterval pattern) {
        ScheduleInterval result = null;
        Iterator<ScheduleInterval> it = intervals.iterator();
        while( it.hasNext() ) {
            ScheduleInterval r = it.next();
            if ( r.equals(pattern) ) {
                result = r;
                break;
            }
        }
        return result;
    }

    public static ArrayList<ScheduleInterval> asArray(final ScheduleInterval interval) {
        ArrayList<ScheduleInterval> result = new ArrayList<>();
        result.add(interval);
        return result;
    }

    /**
     * Splits seconds into whole hours and minutes and drops leftover seconds: 27000 gives 7 hours
     * and 1800 / 60 = 30 minutes.
     */
    public static Pair<Integer,Integer> fromSeconds(int value) {
        int h = value / SECONDS_IN_HOUR;
        int m = (value % SECONDS_IN_HOUR) / SECONDS_IN_MINUTES;
        return new Pair<>(h,m);
    }

    /**
     * Only this constructor checks the range; the public two-argument one stores any values and
     * leaves the flag false.
     */
    ScheduleInterval(int begin, int end, boolean value)	{
        if ( begin < START_DAY || end > END_DAY )
            throw new IllegalArgumentException(String.format("Invalid interval: %d - %d", begin, end));
        mStart = begin; mEnd = end; mValue = value;
    }

    private ScheduleInterval() {
        // 68400 to 25200, i.e. 19:00 to 07:00, so the default interval crosses midnight.
        mStart = toSeconds(19,0);
        mEnd = toSeconds(7,0);
        mValue = false;
    }

    public ScheduleInterval(int begin, int end) {
        mStart = begin; mEnd = end; mValue = false;
    }

    public ScheduleInterval(final ScheduleInterval i) {
        mStart = i.mStart;
        mEnd = i.mEnd;
        mValue = i.mValue;
    }

    public static ScheduleInterval defaultInterval() {
        return new ScheduleInterval();
    }

    boolean isAllDay()							{ return isStartDay() && isEndDay(); }
    boolean value()								{ return mValue; }

    @SuppressLint("DefaultLocale")
    private String secondsToHMS(int seconds) {
        // Formats the time of day using the current locale's short time format
        Pair<Integer, Integer> hhMM = fromSeconds(seconds);
        Calendar cal = Calendar.getInstance();
        // Only hour and minute matter here; the lenient Calendar turns 86400, which is hour 24,
        // into midnight of the following day.
        cal.set(2014, 11, 6, hhMM.first, hhMM.second,0);
        Date date = cal.getTime();
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        return df.format(date);
    }

    @Override
    public String toString()	{
        String endStr = secondsToHMS(mEnd);
        if ( isOverday() ) endStr += "+";
        return String.format("%s..%s", startStr(), endStr);
    }

    String startStr()	{ return secondsToHMS(mStart); }
    String endStr(Context context)
    {
        String result = secondsToHMS(mEnd);
        if ( isOverday() )
            result = String.format("%s (%s)", result, context.getString(R.string.vSchedule_txtNextDay));
        return result;
    }

    boolean isStartDay()						{ return mStart == START_DAY; }
    boolean isEndDay()							{ return mEnd == END_DAY; }

    @Override
    public int compareTo(ScheduleInterval interval) {
        // Orders by start only, ignoring end and flag; a null argument sorts before this interval.
        return interval != null ? Integer.valueOf(mStart).compareTo(interval.mStart) : 1;
    }
    public boolean isZeroLength() { return mStart == mEnd; }

    public static ScheduleInterval allDay() {
        return new ScheduleInterval(START_DAY, END_DAY);
    }

    public String toString(Context context) {
        return isAllDay() ?
                context.getString(R.string.vSchedule_allDayInterval) :
                context.getString(R.string.vSchedule_timeInterval, startStr(), endStr(context));
    }

    int start()								{ return mStart; }
    int end()									{ return mEnd; }
    void setEnd(int end)							{ mEnd = end; }
    void setStart(int start)						{ mStart = start; }
    void setValue(boolean value)					{ mValue = value; }

}
