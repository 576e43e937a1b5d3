/*
 * Holds a named, enable-flagged list of week days, each with its time intervals, and converts it
 * to and from JSON and Android Parcels. Building from JSON keeps only intervals whose flag is
 * false, and most changes end in normalize, which merges days sharing an index, drops empty parts
 * and joins intervals that meet across neighbouring days. forWriting works on a copy: it moves the
 * overday part of an interval into the next day, fills gaps and absent days with intervals flagged
 * true, and emits week_days plus enabled, which parse reads back by dropping those true entries.
 * sameIntervalGroups splits the schedule into one schedule per shared interval, and daysStr turns
 * a set of days into a localized label.
 */
package com.zentarix.client.model.Schedule;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentarix.client.ui.ScheduleSettingsController;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obratec.camera.R;

public class Schedule implements Parcelable, Comparable<Schedule> {

	/**
	 * Null for schedules built by the public constructors; only parse and the Parcel path set it,
	 * and it travels through writeToParcel and toString.
	 */
	private final String mName;

	public String name() {
		return mName;
	}
	
	public static final String ONLINEMODE_SCHEDULE_NAME = "online";
	public static final String NOTIFICATIONS_SCHEDULE_NAME = "notifications";
	public static final String SCHEDULE_KEY = "SCHEDULE_KEY";

	private static final Logger mLog = Logger
			.getLogger(ScheduleSettingsController.class);
	
	/**
	 * Orders by the first day's rank in the locale week, then by that day's first interval; both
	 * schedules need at least one day with one interval, or get(0) throws.
	 */
	@Override
	public int compareTo(Schedule another) {
		final ScheduleDay day = mDays.get(0);
		final ScheduleDay anotherDay = another.mDays.get(0);
		
		int result = day.compareTo(anotherDay);
		
		if(result==0){ //первые дни совпадают -- сравниваем первые интервалы
			final ScheduleInterval interval = day.intervals().get(0);
			final ScheduleInterval anotherInterval = anotherDay
					.intervals().get(0);
			
			result = interval.compareTo(anotherInterval);
		}
		
		return result;
	} // compareTo
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * After normalize, days sharing an index have been merged into one entry in week order; add,
	 * days() and assignDays append without that step.
	 */
	private final ArrayList<ScheduleDay> mDays = new ArrayList<ScheduleDay>();
	private boolean mIsEnabled = false;
	/**
	 * Keys of the object that forWriting writes and parse reads.
	 */
	private static final String WEEK_DAYS_KEY = "week_days";
	private static final String ENABLED_KEY = "enabled";

	/**
	 * Builds one JSON key per day name, each holding [start, end, value] triples, e.g. "mon":
	 * [[10800, 43200, false]]; days with the same name overwrite one another.
	 */
	private JSONObject dumpDays() throws JSONException {
		final JSONObject dump = new JSONObject();
		
		for (final ScheduleDay day : mDays) {
			final JSONArray dayInterval = new JSONArray();
			
			for (final ScheduleInterval interval : day.intervals()) {
				final JSONArray line = new JSONArray();
				
				line.put(interval.start());
				line.put(interval.end());
				line.put(interval.value());
				
				dayInterval.put(line);
			} // for
			
			dump.put(day.name(), dayInterval);
		}
		
		return dump;
	} // dumpDays
	
	public Schedule() {
		mName = null;
	}

	/**
	 * Parse schedule from plain JSON object
	 * @param name schedule name
	 * @param daysDict intervals keyed by day name
	 * @param isEnabled schedule flag
	 * @throws JSONException
	 */
	private Schedule(String name, JSONObject daysDict, boolean isEnabled) throws JSONException {
		//days:
		//  mon: [[0, 10800, true], [10800, 43200, false]]
		//  tue: ...
		mName = name;
		mIsEnabled = isEnabled; 
		
		for(int i=0; i<daysDict.length(); i++){
			final String dayIndex = daysDict.names().getString(i);
			final JSONArray day = daysDict.getJSONArray(dayIndex);
			
			final ArrayList<ScheduleInterval> dayIntervals = 
					new ArrayList<ScheduleInterval>();
			for(int j=0; j<day.length(); j++){
				final JSONArray intervalInit = day
						.getJSONArray(j);
				
				final boolean value = intervalInit.getBoolean(2);
				
				// Only intervals flagged false are kept, so the flagged-true gap fillers that
				// forWriting adds vanish on reading; in the sample above mon keeps just
				// 10800..43200.
				if (!value)
					dayIntervals.add(new ScheduleInterval(intervalInit
							.getInt(0), intervalInit.getInt(1), value));
			} // foreach interval
			
			// ScheduleDay rejects an empty interval list, so a day whose intervals were all
			// flagged true is skipped rather than built.
			if(dayIntervals.size()>0)             
				mDays.add(new ScheduleDay(dayIndex, dayIntervals));
		}
		
		normalize();
	} // Schedule
	
	public Schedule(Parcel in) throws JSONException{
		// Reads name, days JSON and enabled flag in the same order writeToParcel writes them.
		this(in.readString(), new JSONObject(in.readString()), in.readInt()!=0);
	}

	public Schedule(Collection<ScheduleDay> selectedDays,
			ScheduleInterval selectedInterval) {

		this();
		// The passed day objects are changed in place: each list is cleared and given the one
		// shared interval instance, so later edits to it reach every day.
		for (final ScheduleDay selectedDay : selectedDays) {
			selectedDay.intervals().clear();
			selectedDay.intervals().add(selectedInterval);
			mDays.add(selectedDay);
		}

		normalize();
		Collections.sort(mDays);
	}

	/**
	 * Appends without normalize, so forWriting can split and fill a copy as it is.
	 */
	private void assignDays(ArrayList<ScheduleDay> days) {
		for (final ScheduleDay day : days) {
			mDays.add(day);
		}
	}

	public static final Parcelable.Creator<Schedule> CREATOR = 
			new Parcelable.Creator<Schedule>() {

		@Override
		public Schedule createFromParcel(Parcel in) {
			// Returns null instead of a schedule when the JSON string cannot be parsed.
			try{
				return new Schedule(in);
			} catch (JSONException e) {
				e.printStackTrace();
				mLog.error(e.getMessage());
				return null;
			}
		}

		@Override
		public Schedule[] newArray(int size) {
			return new Schedule[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		try {
			// Dumps mDays directly, not the forWriting form; on reading, intervals flagged true
			// are dropped as in parse.
			dest.writeString(dumpDays().toString());
			dest.writeInt(mIsEnabled ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
			mLog.error(e.getMessage());
		}
	}
	
	/**
	 * Parse schedule from plain JSON object
	 * @param scheduleName schedule name
	 * @param items object with week days and enabled flag
	 * @return parsed schedule
	 * @throws JSONException
	 */
	public static Schedule parse(String scheduleName, JSONObject items) throws JSONException{		
		// Both keys are required; a missing week_days or enabled throws JSONException from
		// getJSONObject or getBoolean.
		final JSONObject days = items.getJSONObject(WEEK_DAYS_KEY);
		final boolean isEnabled = items.getBoolean(ENABLED_KEY);
		final Schedule result = new Schedule(scheduleName, days, isEnabled);
		
		return result;
	} // parse
	
	public void add(ScheduleDay day) {
		mDays.add(day);
	}

	public ScheduleDay get(int i) {
		return mDays.get(i);
	}

	/**
	 * A zero-length interval carries the time; only its start or its end is applied, chosen by
	 * isStart.
	 */
	public void setTimeForAllDays(boolean isStart, int hour, int minute) {
		final int seconds = ScheduleInterval.toSeconds(hour, minute);

		setTimeForAllDays(isStart, new ScheduleInterval(seconds, seconds));
	}

	/**
	 * Установить время всем дням
	 * 
	 * @param isStart
	 *            True - изменяется время начала, false - время конца, null -
	 *            оба. Если конец будет в ноль, то это будет интервал
	 *            концом до дня ({@link ScheduleInterval#END_DAY})
	 * @param time
	 *            новое время
	 */
	private void setTimeForAllDays(Boolean isStart,
			ScheduleInterval time) {
		
		// Only the first interval of each day is changed, so a day with no intervals makes get(0)
		// throw.
		for (final ScheduleDay day : mDays) {
			final ScheduleInterval interVal = day.intervals().get(0);
			
			if (isStart == null || isStart)
				interVal.setStart(time.start());

			// An end of 0 means the day's end, so it is stored as END_DAY.
			if (isStart == null || !isStart)
				interVal.setEnd((time.end() == 0) ? ScheduleInterval.END_DAY
						: time.end());
		}
	} 

	public ScheduleDay get(String day) {
		// Name match is exact and case-sensitive; null when no day has that name.
		for (final ScheduleDay schedule : mDays)
			if (schedule.name().equals(day))
				return schedule;

		return null;
	}

	public void remove(ScheduleDay sel) {
		mDays.remove(sel);
	}

	public static String daysStr(Context context,
			Collection<ScheduleDay> days) {
		
		// Saturday and Sunday are found by day index, using throwaway days built only for the
		// lookup.
		final boolean containSaturday = ScheduleDay
				.findDay(days, new ScheduleDay(Calendar.SATURDAY,
						ScheduleInterval.defaultInterval())) != null;
		final boolean containSunday = ScheduleDay
				.findDay(days, new ScheduleDay(Calendar.SUNDAY,
						ScheduleInterval.defaultInterval())) != null;
		final boolean isWeekend = containSaturday && containSunday;
		final String result;
		
		// Size alone picks the label, e.g. {sat, sun} gives the weekend text and five days without
		// either gives weekdays; any other set, such as mon and wed, joins localized short names
		// with ", " in collection order.
		if (days.size() == 7)
			result = context.getString(R.string.vSchedule_txtAllWeek);
		else if (days.size() == 2 && isWeekend)
			result = context.getString(R.string.vSchedule_txtWeekend);
		else if (days.size() == 5 && !containSaturday && !containSunday)
			result = context.getString(R.string.vSchedule_txtWeekdays);
		else {
			final String[] times = new String[days.size()];
			int i = 0;
			for (final ScheduleDay day : days)
				times[i++] = day.localizedDay(true);
			
			result = StringUtils.join(times, ", ");
		}
		
		return result;
	} 

	public String daysStr(Context context) {
		return daysStr(context, mDays);
	}

	/**
	 * Day objects of the other schedule are added, not copied; normalize then folds days with the
	 * same index together.
	 */
	public void merge(Schedule another) {
		for (ScheduleDay day : another.mDays)
			mDays.add(day);
		normalize();
	}

	private void splitOverdays() {
		final ArrayList<ScheduleDay> moreDays = new ArrayList<ScheduleDay>();
		
		// For each interval whose isOverday() is true, its part from 0 to its end goes to the next
		// locale week day, e.g. fri with end 10800 yields sat 0..10800 while the fri interval's
		// end becomes END_DAY.
		for (final ScheduleDay day : mDays) {
			final int nextDayIndex = day.nextDay();
			
			for (final ScheduleInterval interval : day.intervals()) {
				if (interval.isOverday()) {
					final ScheduleInterval newInterval = new ScheduleInterval(0,
							interval.end());
					final ScheduleDay newDay = new ScheduleDay(nextDayIndex,
							newInterval);
					
					moreDays.add(newDay);
					interval.setEnd(ScheduleInterval.END_DAY);
				} 
			} 
		} 
		
		// New days are collected first so mDays is not changed while iterated; clean then folds
		// them into any existing day with the same index.
		mDays.addAll(moreDays);
		clean();
		Collections.sort(mDays);
	} 

	private void clean() {
		// First pass drops zero-length intervals so they cannot leave empty or misleading days.
		for (final ScheduleDay day : mDays) {
			final Iterator<ScheduleInterval> it = day.intervals().iterator();
			
			while (it.hasNext()) {
				if (it.next().isZeroLength())
					it.remove();
			} 
		} 
		
		final Iterator<ScheduleDay> it = mDays.iterator();
		
		while (it.hasNext()) {
			final ScheduleDay day = it.next();
			
			// With two mon entries, the earlier one's intervals are appended to the later one and
			// the earlier is removed; days left empty by the first pass go too.
			if (day.intervals().isEmpty() || merge(day))
				it.remove();
		} 
		
		// Merges overlapping intervals within each remaining day.
		for (final ScheduleDay day : mDays) {
			day.normalize();
		}
	} // clean

	private void normalize() {
		clean();
		Collections.sort(mDays);
		// glueDay is the previous day when it directly precedes the current one in the locale
		// week, so tryGlue can join an interval reaching the day's end to one starting the next
		// day.
		ScheduleDay glueDay = null;
		final ArrayList<ScheduleDay> week = ScheduleDay.createWeek();
		
		for (final ScheduleDay day : mDays) {
			if (glueDay == null) {
				// At the week's first day the previous day is the week's last day, if present, so
				// e.g. sun can glue into mon in a Monday-first locale.
				if (week.get(0).index() == day.index())
					glueDay = ScheduleDay.findDay(mDays,
							week.get(week.size() - 1));
			} else {
				final int glueDayOrder = ScheduleDay.dayInWeek(glueDay);
				final int dayOrder = ScheduleDay.dayInWeek(day);
				
				// A gap in the week breaks the chain, so non-adjacent days are never glued.
				if (dayOrder != glueDayOrder + 1)
					glueDay = null;
			} 
			
			if (glueDay != null)
				glueDay.tryGlue(day);
			
			glueDay = day;
		}
		
		// tryGlue can remove intervals or change their bounds, so cleaning and sorting run again.
		clean();
		Collections.sort(mDays);
	} 

	@SuppressWarnings("null")
	private boolean merge(ScheduleDay another) {
		// Appends another's intervals to the first different day object with the same index and
		// reports true, telling clean to drop another.
		for (final ScheduleDay day : mDays) {
			if (day.equals(another) || day.index() != another.index())
				continue;

			for (ScheduleInterval interval : another.intervals())
				day.intervals().add(interval);

			Collections.sort(day.intervals());
			return true;
		}

		return false;
	} // merge

	/**
	 * Установить время всем дням. Если конец будет в ноль, то это будет
	 * интервал концом до дня ({@link ScheduleInterval#END_DAY})
	 * 
	 * @param time
	 *            новое время начала и конца
	 */
	public void setTimeForAllDays(ScheduleInterval time) {
		setTimeForAllDays(null, time);
	}

	/**
	 * Преобразовать расписание для записи
	 * 
	 * @return JSON-строка расписания
	 * @throws JSONException
	 */
	public String forWriting() throws JSONException {
		final JSONObject schRecord = new JSONObject();
		// The days and their intervals are copied, so the steps below leave this schedule as it is.
		final ArrayList<ScheduleDay> savedata = new ArrayList<ScheduleDay>();
		for (final ScheduleDay day : mDays) {
			final ArrayList<ScheduleInterval> intervals = new ArrayList<ScheduleInterval>();
			for (final ScheduleInterval interval : day.intervals())
				intervals.add(new ScheduleInterval(interval));
			// Days with no intervals are left out, since ScheduleDay rejects an empty interval
			// list.
			if (!intervals.isEmpty())
				savedata.add(new ScheduleDay(day.name(), intervals));
		}
		final Schedule writeableSchedule = new Schedule();
		
		writeableSchedule.assignDays(savedata);
		// Order matters: splitting first lets fillInversional see each day's final intervals, and
		// missing days are added last as whole flagged-true days.
		writeableSchedule.splitOverdays();
		writeableSchedule.fillInversional();
		writeableSchedule.fillMissingDays();
		mLog.debug("put " + writeableSchedule);
		
		final JSONObject keys = writeableSchedule.dumpDays();
		schRecord.put(WEEK_DAYS_KEY, keys);
		schRecord.put(ENABLED_KEY, enabled());

		return schRecord.toString();
	}

	private void fillMissingDays() {
		// One interval instance, flagged true and covering the whole day, is shared by every added
		// day.
		final ArrayList<ScheduleDay> missedDays = new ArrayList<ScheduleDay>();
		final ScheduleInterval interval = ScheduleInterval.allDay();
		
		interval.setValue(true);
		
		for (final ScheduleDay day : ScheduleDay.sWeek_US_lower)
			if (ScheduleDay.findDay(mDays, day) == null)
				missedDays.add(new ScheduleDay(day.index(), interval));
		
		mDays.addAll(missedDays);
		Collections.sort(mDays);
	}

	private void fillInversional() {
		for (final ScheduleDay day : mDays)
			day.fillInversional();
	}

	/**
	 * Returns the live list, so callers' changes skip normalize.
	 */
	public ArrayList<ScheduleDay> days() {
		return mDays;
	}

	public void substract(Schedule another) {
		// Only the first interval of each of the other schedule's days is removed, and only where
		// a same-index day holds one with equal start and end; days left empty disappear in
		// normalize.
		for (final ScheduleDay anotherDay : another.mDays) {
			final ScheduleDay ourDay = ScheduleDay.findDay(mDays, anotherDay);
			
			if (ourDay != null)
				ourDay.substract(anotherDay.intervals().get(0));
		}
		normalize();
	}

	@SuppressWarnings("rawtypes")
	private static HashMap sortByValues(HashMap map) { 
		final List list = new LinkedList(map.entrySet());
		
		Collections.sort(list, new Comparator() {
			@SuppressWarnings("unchecked")
			public int compare(Object o1, Object o2) {
				final Set<ScheduleDay> value1 = 
						(Set<ScheduleDay>) ((Map.Entry) (o1)).getValue();
				final Set<ScheduleDay> value2 = 
						(Set<ScheduleDay>) ((Map.Entry) (o2)).getValue();
				final Integer min1 = ScheduleDay.minDay(value1);
				final Integer min2 = ScheduleDay.minDay(value2);
				
				return min1.compareTo(min2);
			}
		});
		
		final HashMap sortedHashMap = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedHashMap.put(entry.getKey(), entry.getValue());
		} // for
		
		return sortedHashMap;
	} // sortByValues

	/**
	 * Группы дней с одинаковым временем и общим часовым диапазоном
	 * 
	 * @return список расписаний, по одному на группу
	 */
	public ArrayList<Schedule> sameIntervalGroups() {
		// Keys are intervals judged equal by ScheduleInterval.findInterval; each maps to one
		// placeholder day per index holding that interval.
		final HashMap<ScheduleInterval, Set<ScheduleDay>> daysByInterval =
				new HashMap<ScheduleInterval, Set<ScheduleDay>>();
		
		for (final ScheduleDay day : mDays) {
			for (final ScheduleInterval interval : day.intervals()) {
				ScheduleInterval key = ScheduleInterval.findInterval(
						daysByInterval.keySet(), interval);
				
				if (key == null) {
					key = interval;
					daysByInterval.put(key, new HashSet<ScheduleDay>());
				} 
				
				final Set<ScheduleDay> set = daysByInterval.get(key);
				
				// putToSet skips a day whose index is already in the set, so a day with two
				// matching intervals counts once.
				ScheduleDay.putToSet(set,
						new ScheduleDay(day.index(), ScheduleInterval.defaultInterval()));
			} // foreach interval
		} // foreach day

		sortByValues(daysByInterval);

		final ArrayList<Schedule> result = new ArrayList<Schedule>();

		for (final Map.Entry<ScheduleInterval, Set<ScheduleDay>> entry : daysByInterval
				.entrySet()) {
			
			final ScheduleInterval interval = entry.getKey();
			final Set<ScheduleDay> days = entry.getValue();
			// The constructor replaces each placeholder's interval with a copy of the key, and
			// setTimeForAllDays reapplies its start and end, turning an end of 0 into END_DAY.
			final Schedule toAdd = new Schedule(days, new ScheduleInterval(
					interval));
			
			toAdd.setTimeForAllDays(interval);

			result.add(toAdd);
		} // foreach grouped day

		// The groups end up ordered by first day rank, then first interval, via compareTo.
		Collections.sort(result);

		return result;
	}

	@Override
	public String toString() {
		// Gives "name [day, day]", with each day's text listing only its intervals flagged false.
		final String[] days = new String[mDays.size()];
		int i = 0;
		for (ScheduleDay day : mDays)
			days[i++] = day.toString();

		return String.format("%s [%s]", mName, StringUtils.join(days, ", "));
	}

	public boolean enabled() {
		return mIsEnabled;
	}

	public void setEnabled(boolean value) {
		mIsEnabled = value;
	}
} // Schedule
