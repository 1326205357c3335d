/*
 * Formats, parses and converts times for the app, mostly from epoch milliseconds. Relative-time
 * text comes from the elapsedReviewTimeString and elapsedTimeString pair: elapsedTimeString
 * switches to a calendar date after three whole weeks, and getChattingTimeString picks between
 * that and clock formats. Some helpers work in seconds since local midnight (string2Time,
 * isBetween), others in milliseconds. Localized text comes from BeatApp's resources, and the
 * locale and chat formats are fixed once, when the class loads.
 */
package com.valrelor.beat.utils;

import android.content.res.Resources;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class TimeUtil {

	/**
	 * Shared parser for server timestamps in beatDateStringToLong; the static block below pins it
	 * to GMT, so parsed strings are read as UTC.
	 */
	private final static SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static {
		fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}

	/**
	 * Read once at class load; the chat formats below and the Korean/dotted pattern choices use
	 * this value.
	 */
	public static Locale locale = BeatApp.getInstance().getResources().getConfiguration().locale;

	/**
	 * Built during class loading, so BeatApp.getInstance() must already be usable before TimeUtil
	 * is first touched.
	 */
	private final static SimpleDateFormat chatConversationListDateFormat = new SimpleDateFormat(BeatApp.getInstance().getString(R.string.chat_date_format_detail), locale);
	private final static SimpleDateFormat chatTimeMinuteDateFormat = new SimpleDateFormat("a hh:mm", locale);
	/**
	 * Uses the largest unit with at least one whole step: 604800000 ms is a week, then day, hour
	 * and minute. Seconds are used only above 10, so anything up to 10 seconds (or a future date,
	 * giving negative mills) yields just_ago. Example: 3 h 20 min gives 3 followed by hours_ago.
	 */
	public static String elapsedReviewTimeString(Date date) {
		Date currentDate = new Date();
		long mills = currentDate.getTime() - date.getTime();
		final Resources resources = BeatApp.getInstance().getResources();
		String unit;
		if((mills / 604800000L) > 0) {
			unit = resources.getText(R.string.weeks_ago).toString();
			mills = mills / 604800000L;
		} else if ((mills / 86400000L) > 0) {
			unit = resources.getText(R.string.days_ago).toString();
			mills = mills / 86400000L;
		} else if ((mills / 3600000L) > 0) {
			unit = resources.getText(R.string.hours_ago).toString();
			mills = mills / 3600000L;
		} else if ((mills / 60000L) > 0) {
			unit = resources.getText(R.string.minutes_ago).toString();
			mills = mills / 60000L;
		} else if ((mills / 1000L) > 10) {
			unit = resources.getText(R.string.seconds_ago).toString();
			mills = mills / 1000L;
		} else {
			return resources.getText(R.string.just_ago).toString();
		}

		return mills + unit;
	}

	/**
	 * Wraps the millisecond value in a Date and delegates to the Date overload.
	 */
	private static String elapsedTimeString(long date) {
		String timeString = "";
		Date createDate;
		try {
			createDate = new Date(date);
		} catch (RuntimeException re) {
			return timeString;
		}

		timeString = elapsedTimeString(createDate);

		return timeString;
	}

	public static String elapsedTimeString(Date date) {
		String timeString;

		Date currentDate = new Date();
		long mills = currentDate.getTime() - date.getTime();

		final Resources resources = BeatApp.getInstance().getResources();
		// Only more than three whole weeks (28 days or more) switches to an absolute
		// year/month/day string; shorter spans reuse the relative text.
		if((mills / 604800000L) > 3) {
			Calendar currentCal = Calendar.getInstance();
			currentCal.setTime(currentDate);

			Calendar createCal = Calendar.getInstance();
			createCal.setTime(date);

			int year = createCal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so one is added for display.
			int month = createCal.get(Calendar.MONTH) + 1;
			int day = createCal.get(Calendar.DAY_OF_MONTH);

			timeString = year + resources.getString(R.string.year) + " " +
							month + resources.getString(R.string.month) + " " + day + resources.getString(R.string.day);
		} else {
			timeString = elapsedReviewTimeString(date);
		}

		return timeString;
	}

	/**
	 * Conversation-list rows: today and 30+ minutes old show "a hh:mm", today and newer show
	 * relative text, other days use the list date format. Inside a chat only the 30-minute rule
	 * applies, with no day check.
	 */
	public static String getChattingTimeString(boolean isConversationListActivity, long date) {
		String dateString;

		boolean isToday = isToday(date);
		if (isConversationListActivity) {
			if (isToday) {
				if (isElapsedOverMinutes(Long.valueOf(date), 30)) {
					dateString = chatTimeMinuteDateFormat.format(Long.valueOf(date));
				} else {
					dateString = elapsedTimeString(date);
				}
			} else {
				dateString = chatConversationListDateFormat.format(Long.valueOf(date));
			}
		} else {
			if (isElapsedOverMinutes(Long.valueOf(date), 30)) {
				dateString = chatTimeMinuteDateFormat.format(Long.valueOf(date));
			} else {
				dateString = elapsedTimeString(date);
			}
		}

		return dateString;
	}
	
	public static boolean isElapsedOverDay(Long past, int days) {
		// Whole days, truncated; a future past value gives a negative count and fails any positive
		// threshold.
		long elapsedDays = (System.currentTimeMillis() - past) / 86400000L;
		Log.w("TimeUtil", "elapsed day = " + elapsedDays);
		return elapsedDays >= days;
	}
	
	public static boolean isElapsedOverHour(Long past, int hours) {
		long elapsedHours = (System.currentTimeMillis() - past) / 3600000L;
		Log.w("TimeUtil", "elapsed hour = " + elapsedHours);
		return elapsedHours >= hours;
	}
	
	private static boolean isElapsedOverMinutes(Long past, int minutes) {
		// Math.abs makes timestamps 30+ minutes in the future count as elapsed too.
		long elapsedMin = getElapsedTimeBetween(System.currentTimeMillis(), past, 60000);
		
		return Math.abs(elapsedMin) >= minutes;
	}
	
	public static boolean isElapsedOverSeconds(long past, int second) {
		long elapsedSecond = getElapsedTimeBetween(System.currentTimeMillis(), past, 1000);
		
		return elapsedSecond >= second;
	}
	
	public static Long getManipulateHour(Long past, int hour) {
		// hour * 3600000 is computed in int before widening to long, so the offset is only correct
		// while it fits in int (about ±596 hours).
		return past + ( hour * ( 1000 * 60 * 60) );
	}	
	public static Long getManipulateMinutes(Long past, int min) {
		return past + ( min * ( 1000 * 60 ) );
	}

	public static long sec2Min(long sec) {
		return sec / 60;
	}

	/**
	 *
	 * @param sec 초
	 * @return min:sec 형식의 문자열(ex) 3:45
	 */
	public static String sec2MinDDotSec(int sec) {
		// Example: 225 gives min 3, sec 45, "3:45"; 65 gives "1:05" thanks to zero padding.
		int min = sec / 60;
		sec -= min * 60;
		return min + ":" + (sec < 10 ? "0" + sec : sec);
	}

	/**
	 * Formats the instant as wall-clock text in the default zone, then parses that text as UTC, so
	 * the result is shifted by the default zone's offset. Returns null if parsing fails.
	 */
	public static Date toLocal(Date fromTimeZone) {
		TimeZone gmtZone = TimeZone.getTimeZone("UTC");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dateString = format.format(fromTimeZone);
		Date date = null;
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		format.setTimeZone(gmtZone);
		try {
			date = format.parse(dateString);
		} catch (ParseException e) {
			Log.e("TimeUtil", "Error on convert timezone", e);
		}
		return date;
	}

	public static Calendar createCalendar(int year, int month, int day, int hourOfDay, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2015);
		cal.set(Calendar.MONTH, 6);
		cal.set(Calendar.DAY_OF_MONTH, 14);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Mutates the caller's Calendar to local midnight and returns that moment.
	 */
	public static long getDateWithoutTime(Calendar current) {
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		return current.getTimeInMillis();
	}

	/**
	 * 주어진 날짜의 시간 정보를 0시 0분 0초로 맞춥니다.
	 *
	 * @param date Date to format
	 * @return 해당 날짜 0시의 밀리초 값
	 */
	public static long getDateWithoutTime(Date date) {
		Calendar current = Calendar.getInstance();
		current.setTime(date);
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		return current.getTimeInMillis();
	}

	/**
	 * 현재 날짜시간을 [HH:mm:ss] 포맷에 맞게 변환해 줍니다 (from {@linkplain String} to {@linkplain Long})
	 *
	 * @return 0시를 기준으로 한 현재 시간(초)
	 */
	public static long getCurrentHourMinuteSecond() {
		// Derives seconds since local midnight by formatting the clock time and parsing it back
		// through string2Time.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		String dateString = sdf.format(new Date(System.currentTimeMillis()));
		return string2Time(dateString);
	}

	/**
	 * formats the time stamp as hour and minute
	 *
	 * @param stamp timestamp
	 * @return a hh:mm
	 */
	public static String getHourMinuteSecond(long stamp) {
		// Uses the shared "a hh:mm" chat format, so seconds are not shown.
		final SimpleDateFormat sdf = chatTimeMinuteDateFormat;
		return sdf.format(new Date(stamp));
	}

	/**
	 * Parses "HH:mm:ss" into seconds since midnight, e.g. "01:02:03" gives 3723. A wrong part
	 * count is logged and returns 0; non-numeric parts throw NumberFormatException, which is not
	 * caught here.
	 */
	public static long string2Time(String timeString) {
		String timeArr[] = timeString.split(":");
		int hour;
		int min;
		int sec;
		long time = 0;
		try {
			if (timeArr.length != 3) {
				throw new ParseException("timeString.split(\":\") size is not 3", timeArr.length);
			} else {
				hour = Integer.parseInt(timeArr[0]);
				min = Integer.parseInt(timeArr[1]);
				sec = Integer.parseInt(timeArr[2]);
				time = hour * 60 * 60 + min * 60 + sec;
			}
		} catch (ParseException pe) {
			Log.e("TimeUtil", "Wrong Time string. HH:mm:ss");
		}
		return time;
	}

	/**
	 * unit must be exactly 1000, 60000 or 3600000 ms; any other value returns an empty string. The
	 * plural form is chosen by time.
	 */
	public static String time2String(int time, int unit) {
		String timeString = "";
		final Resources res = BeatApp.getInstance().getResources();
		if(res == null) {
			timeString = "";
		} else {
			switch (unit) {
				case 1000:
					timeString = res.getQuantityString(R.plurals.time_unit_sec, time, time);
					break;

				case 60000:
					timeString = res.getQuantityString(R.plurals.time_unit_min, time, time);
					break;

				case 3600000:
					timeString = res.getQuantityString(R.plurals.time_unit_hour, time, time);
					break;

			}
		}

		return timeString;
	}

	/**
	 * Values are seconds of the day with exclusive bounds. When start exceeds end the window wraps
	 * midnight: start 79200 (22:00), end 21600 (06:00) accepts 82800 and 3600.
	 */
	public static boolean isBetween(long startTime, long endTime, long time) {
		if(startTime > endTime) {
			return (time > startTime && time < TimeUnit.DAYS.toSeconds(1)) || (time < endTime && time >= 0);
		} else {
			return time > startTime && time < endTime;
		}
	}

	public static int minutesToSeconds(int minutes) {
		return minutes * 60;
	}

	public static int hoursToSeconds(int hours) {
		// Chains downward: hours to minutes to seconds, so 2 days gives 172800.
		return minutesToSeconds(hours * 60);
	}

	public static int daysToSeconds(int days) {
		return hoursToSeconds(days * 24);
	}

	/**
	 * Drops everything from the first dot and turns an ISO "T" separator into a space before
	 * parsing as GMT. Returns -1 on parse failure; a null string throws before the try.
	 */
	public static long beatDateStringToLong(final String str) {
		long ret = -1;
		String refined = str.split("\\.")[0].replace("T", " ");
		try {
			ret = fullDateFormat.parse(refined).getTime();
		} catch (final Exception e) {
			Log.e("TimeUtil", "beat date string from server is not valid - " + refined);
		}
		return ret;
	}

	/**
	 * baseString is a string resource id whose placeholder receives the formatted date; Korean
	 * locale uses the Korean pattern, others the dotted one.
	 */
	public static String getDateString(final int baseString, final java.util.Calendar calendar) {
		java.util.Date date = calendar.getTime();
		final Resources resources = BeatApp.getInstance().getResources();
		return resources.getString(
				baseString,
				new SimpleDateFormat(Locale.KOREA.equals(locale) ? "yyyy년 M월 dd일" : "yyyy. M. dd",locale)
						.format(date));
	}

	public static String getFormattedMonthDayString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(Locale.KOREA.equals(locale) ? "M월 d일" : "M. d", locale);
		return sdf.format(date);
	}

	/**
	 * Peels off days, hours, minutes and seconds in turn. Example: 90061000 ms gives "1,01,01,01".
	 */
	public static String getDayHourMinuteSec(long time) {
		int elapsedDay =  (int)(time / 86400000L);
		time -= elapsedDay * 86400000L;

		int elapsedHour = (int)(time / 3600000L);
		time -= elapsedHour * 3600000L;

		int elapsedMinute = (int)(time / 60000L);
		time -= elapsedMinute * 60000L;

		int elapsedSecond = (int)(time / 1000L);

		return String.format("%d,%02d,%02d,%02d", elapsedDay, elapsedHour, elapsedMinute, elapsedSecond);
	}

	/**
	 * Example: 5400000 ms gives the hour text for 1 then the minute text for 30; a whole 3600000
	 * omits minutes; under an hour shows minutes only, including 0. Each piece ends with a space.
	 */
	public static String getHourMinute(long time) {
		String timeString = "";
		final Resources res = BeatApp.getInstance().getResources();
		int hour = (int)(time / 3600000L);
		time -= hour * 3600000;

		int minute = (int) time / 60000;

		timeString = (hour > 0) ? timeString + res.getString(R.string.hour, hour) + " " : timeString + "";
		timeString = (hour > 0 && minute == 0) ? timeString : timeString + res.getString(R.string.minute, minute) + " ";

		return timeString;
	}

	public static int getUnitConversedTime(int srcUnit, int destUnit, int time) {
		return (int)(time * (1.0f / 60));
	}

	/**
	 * Compares the year and day-of-year of now with those of time, using a calendar for the stored
	 * locale.
	 */
	public static boolean isToday(long time) {
		Calendar calendar = Calendar.getInstance(locale);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_YEAR);

		calendar.setTimeInMillis(time);

		return year == calendar.get(Calendar.YEAR) && day == calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Only the year is compared, plus one: someone born in the current year gets 1.
	 */
	public static int getAge(Date userBirthDate) {
		Calendar userTime = Calendar.getInstance();
		userTime.setTime(userBirthDate);

		int now = Calendar.getInstance().get(Calendar.YEAR);
		return now - userTime.get(Calendar.YEAR) + 1;
	}

	/**
	 * Inverse of getAge: keeps today's month, day and time, and sets the year to now minus age
	 * plus one.
	 */
	public static Date getYearFromAge(int age) {
		Calendar now = Calendar.getInstance();
		int nowYear = now.get(Calendar.YEAR);
		now.set(Calendar.YEAR, nowYear - age + 1);

		return now.getTime();
	}

	/**
	 * Truncates toward zero, then narrows to int, so very large spans over small units wrap.
	 */
	public static int getElapsedTimeBetween(long from, long to, int timeUnit) {
		return (int)((from - to) / timeUnit);
	}

	public static int getElapsedTimeBetween(long from, long to, long timeUnit) {
		return (int)((from - to) / timeUnit);
	}

}
