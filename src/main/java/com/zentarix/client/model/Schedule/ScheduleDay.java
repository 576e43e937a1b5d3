package com.zentarix.client.model.Schedule;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zentarix.client.utility.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A day is identified by its lowercase short US name. Two days are treated as the same when their
 * index matches.
 */
public class ScheduleDay implements Comparable<ScheduleDay> {

	private final String mName;
	final static ArrayList<ScheduleDay> sWeek_US_lower;
	/**
	 * 1..7 1 -- Calendar.SUNDAY
	 * 2 -- Calendar.MONDAY
	 */
	private static int sFirstDayOfWeek;
	private static String[] sDayShortNames_US;
	
	private final ArrayList<ScheduleInterval> mIntervals;
	
	static {
		// The names array must be filled before createWeek, because the constructor looks up each
		// name in it.
		final DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
		// Entry 0 is not a day, so indices 1..7 equal Calendar.SUNDAY..SATURDAY.
		final String[] tempWeek = dfs.getShortWeekdays();
		sDayShortNames_US = new String[tempWeek.length];
		int i = 0;
	
		for (final String item : tempWeek)
			sDayShortNames_US[i++] = item.toLowerCase(Locale.US);
		
		final Calendar cal = Calendar.getInstance();

		// Read once at class load. A later change of the default locale does not reorder the week.
		sFirstDayOfWeek = cal.getFirstDayOfWeek();
		sWeek_US_lower = ScheduleDay.createWeek();
	} // ScheduleDay
	
	/**
	 * Ctor
	 * 
	 * @param day
	 *            Номер дня недели (Calendar.SUNDAY .. Calendar.SATURDAY)
	 * @param intervals
	 *            Интервалы заданы на один день недели и не пересекаются
	 */
	public ScheduleDay(int day, ArrayList<ScheduleInterval> intervals){
		// day must be 1..7. Any other value throws.
		this(sDayShortNames_US[day], intervals);
	}

	/**
	 * The list is stored as is, not copied. The name must match a day name case-insensitively, and
	 * the list must not be empty.
	 */
	@SuppressLint("DefaultLocale")
	ScheduleDay(String day, ArrayList<ScheduleInterval> intervals) {
		mName = day;
		mIntervals = intervals;

		if (index() < 0)
			throw new IllegalArgumentException(String.format(
					"Invalid day name: %s", day));
		if (intervals.size() == 0)
			throw new IllegalArgumentException("Empty interval");
	}

	@Override
	public String toString() {
		// Only intervals with value false are listed.
		int allowInterval_cnt = 0;
		for(ScheduleInterval interval : mIntervals)
			if(!interval.value())
				allowInterval_cnt++;

		final String[] allowInterval = new String[allowInterval_cnt];
		int i = 0;
		for(ScheduleInterval intervalTitle : mIntervals)
			if(!intervalTitle.value())
				allowInterval[i++] = intervalTitle.toString();

		return String.format("%s [%s]", mName, StringUtils.join(allowInterval, ", "));
	}
	
	public ScheduleDay(int dayIndex, ScheduleInterval intervals) {
		this(dayIndex, ScheduleInterval.asArray(intervals));
	}

	/**
	 * Индекс дня, заданного коротким английским названием
	 * 
	 * @param day
	 *            sun, Mon, etc (без учета регистра)
	 * @return индекс дня или -1, если день не найден
	 */
	private static int indexOf(String day) {
		int i = 0;
		
		for (final String dayName : sDayShortNames_US) {
			if (dayName.equalsIgnoreCase(day))
				return i;
			i++;
		}
		
		return -1;
	} // indexOf
	
	/**
	 * Индекс дня, заданного коротким английским названием
	 * @return индекс дня или -1
	 */
	int index() {
		return ScheduleDay.indexOf(mName);
	}

	/**
	 * Example with a Monday-first locale: Sunday has index 1 < 2 and so gets rank 8, sorting after
	 * Saturday at 7.
	 */
	private int rank() {
		int rank = index();

		/*
		 * Дни до первого дня недели текущей локали идут в конец недели
		 */
		if (rank < sFirstDayOfWeek) {
			rank += 7;
		}

		return rank;
	}

	/**
	 * Название дня в локали по умолчанию
	 * 
	 * @param _short
	 *            Сокращенно -- true
	 * @return название дня с заглавной буквы
	 */
	public String localizedDay(boolean _short) {
		final DateFormatSymbols dfs = 
				new DateFormatSymbols(Locale.getDefault());
		final String[] days = _short ? dfs.getShortWeekdays() 
				: dfs.getWeekdays();
		final String day = days[index()];

		return Utils.capitalize(day);
	}

	
	/**
	 * Короткое английское название дня
	 * @return название дня
	 */
	public String name() {
		return mName;
	}

	/**
	 * Compares by rank only. null sorts before any day.
	 */
	@Override
	public int compareTo(ScheduleDay another) {
		return another == null ? 1
				: ((Integer) rank()).compareTo(another.rank());
	}

	/**
	 * Relies on the intervals being sorted, with the first and last entries being the earliest and
	 * latest.
	 */
	public boolean isAllDay() {
		return mIntervals.get(0).isAllDay();
	}

	public String startStr() {
		return mIntervals.get(0).startStr();
	}

	public String endStr(Context context) {
		return mIntervals.get(mIntervals.size() - 1).endStr(context);
	}

	public int start() {
		return mIntervals.get(0).start();
	}

	public int end() {
		return mIntervals.get(mIntervals.size() - 1).end();
	}

	/**
	 * All seven days share the one dayDef list, so changing one day's intervals changes all of
	 * them.
	 */
	public static ArrayList<ScheduleDay> createWeek() {
		final ArrayList<ScheduleDay> result = new ArrayList<ScheduleDay>();
		final ArrayList<ScheduleInterval> dayDef = 
				new ArrayList<ScheduleInterval>();
		
		dayDef.add(ScheduleInterval.defaultInterval());

		// /!\ ToLowerCase
		for (final String day : ScheduleDay.sDayShortNames_US)
			if (day != null && !day.isEmpty())
				result.add(new ScheduleDay(day.toLowerCase(Locale.US), dayDef));

		Collections.sort(result);

		return result;
	}
	
	public ArrayList<ScheduleInterval> intervals() {
		return mIntervals;
	}

	/**
	 * Индекс следующего дня недели, до которого пойдет овердей у дня
	 * 
	 * @return индекс следующего дня
	 */
	public int nextDay() {
		// Position in the locale week, plus one and wrapped. Example: in a Monday-first week
		// Sunday is at position 6, so 7 % 7 = 0, which is Monday.
		final int index = index();
		int i = 0;
		for (final ScheduleDay day : ScheduleDay.sWeek_US_lower) {
			i++;

			if (day.index() == index)
				break;
		}

		return ScheduleDay.sWeek_US_lower.get(i % 7).index();
	}

	/**
	 * Whenever an existing interval merges with source, that interval becomes the new source and
	 * the scan restarts. The combined range may now overlap intervals already passed.
	 */
	private void mergeTo(ScheduleInterval source) {
		boolean needCompress = false;

		do {
			needCompress = false;
			Iterator iterator = mIntervals.iterator();
			while(iterator.hasNext() && !needCompress){
				final ScheduleInterval existInterval = (ScheduleInterval) iterator.next();
				if(existInterval.merge(source)){
					iterator.remove();
					source = existInterval;
					needCompress = true;
				}
			}
		} while(needCompress);

		mIntervals.add(source);
	}

	/**
	 * Merged intervals are appended at the end, so the list is no longer sorted afterwards.
	 */
	void normalize() {
		final ArrayList<ScheduleInterval> source = 
				(ArrayList<ScheduleInterval>) mIntervals.clone();
		
		mIntervals.clear();
		
		for (final ScheduleInterval interval : source)
			mergeTo(interval);
	} 

	/**
	 * Взять интервалы, которые не заданы уже и пометить их, как инверсионные
	 */
	public void fillInversional() {
		// Example: a day holding only [3600, 7200] gains [0, 3600] and [7200, END_DAY], both with
		// value true. This needs non-overlapping sorted intervals, which the two calls below
		// provide.
		final ArrayList<ScheduleInterval> inversionals = 
				new ArrayList<ScheduleInterval>();
		
		normalize();
		Collections.sort(mIntervals);
		
		int t = 0;
		for (final ScheduleInterval interval : mIntervals) {
			if (t < interval.start())
				inversionals.add(new ScheduleInterval(t, interval.start(), true));
			
			t = interval.end();
		}
		
		if (t < ScheduleInterval.END_DAY)
			inversionals.add(new ScheduleInterval(t, ScheduleInterval.END_DAY, true));
		
		mIntervals.addAll(inversionals);
		Collections.sort(mIntervals);
	} // fillInversional

	static ScheduleDay findDay(Collection<ScheduleDay> days, ScheduleDay day) {
		for (final ScheduleDay cand : days)
			if (cand.index() == day.index())
				return cand;

		return null;
	}

	/**
	 * Удалить интервал
	 * 
	 * @param time
	 *            удаляемый интервал
	 */
	public void substract(ScheduleInterval time) {
		// Removes only the first interval whose start and end both match exactly. Partial overlaps
		// are left alone.
		final Iterator<ScheduleInterval> it = mIntervals.iterator();
		
		while (it.hasNext()) {
			final ScheduleInterval it_interv = it.next();

			// не нужно делить -- текущий интервал равен удаляемому
			if (it_interv.start() == time.start()
					&& it_interv.end() == time.end()) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Порядковый номер дня в неделе, начинающейся с первого дня недели локали
	 * @param day день
	 * @return номер дня в неделе
	 */
	public static int dayInWeek(ScheduleDay day) {
		// Returns 0..6 in the locale week, or -1 if the day is not found.
		final ScheduleDay inWeek = findDay(sWeek_US_lower, day);

		return sWeek_US_lower.indexOf(inWeek);
	}

	/**
	 * Объединить два соседних интервала в разных днях
	 * 
	 * @param tail
	 *            следующий день
	 */
	public void tryGlue(ScheduleDay tail) {
		// Example: mon 22:00–END_DAY with tue 00:00–02:00 becomes mon 22:00–02:00, and tue loses
		// that interval. An emptied tail is later removed by clean.
		if (mIntervals.isEmpty() || tail.mIntervals.isEmpty())
			return;
		
		Collections.sort(tail.mIntervals);
		Collections.sort(mIntervals);

		final ScheduleInterval lastInterval = 
				mIntervals.get(mIntervals.size() - 1);
		final ScheduleInterval firstInterval = tail.mIntervals.get(0);
		// последний интервал дня доходит до следующего дня и стыкуется с первым интервалом
		boolean wantGlue = (lastInterval.isEndDay() && firstInterval
				.isStartDay()) || (lastInterval.isOverday() && 
				lastInterval.end() >= firstInterval.start());

		if (wantGlue) {
			// Joining is allowed only if the tail interval ends before the head starts, so the
			// joined overday range cannot cover itself.
			boolean possibility = firstInterval.end() <= lastInterval.start();
			
			if (possibility) {
				if (!firstInterval.isOverday()) {
					lastInterval.setEnd(firstInterval.end());
					tail.mIntervals.remove(firstInterval);
				} else {
					firstInterval.setStart(lastInterval.end());
				}
			} else {
				// Otherwise each side is kept within its own day, meeting at midnight.
				lastInterval.setEnd(ScheduleInterval.END_DAY);
				firstInterval.setStart(0);
			} 
		} // if wantGlue
	} // tryGlue

	public static ScheduleDay findInSet(Set<ScheduleDay> days, ScheduleDay day) {
		for (final ScheduleDay d : days) {
			if (d.index() == day.index())
				return d;
		}

		return null;
	}

	/**
	 * Deduplicates by day index, not by object identity.
	 */
	public static void putToSet(Set<ScheduleDay> selected, ScheduleDay day) {
		if (findInSet(selected, day) == null)
			selected.add(day);
	}

	/**
	 * An empty set gives Integer.MAX_VALUE.
	 */
	public static int minDay(Set<ScheduleDay> days) {
		int min = Integer.MAX_VALUE;
		
		for (final ScheduleDay d : days) {
			final int _min = d.rank();
			
			if (_min < min)
				min = _min;
		}

		return min;
	}

	/**
	 * day is a position in the locale week (0..6), not a Calendar constant.
	 */
	public static ScheduleDay getWeekDay(int day) {
		return sWeek_US_lower.get(day);
	}
} // ScheduleDay
