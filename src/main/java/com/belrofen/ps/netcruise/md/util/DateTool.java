/*
 * Formats and compares wall-clock times with one shared "yyyy-MM-dd HH:mm:ss" pattern in the
 * default time zone. Strings from getNow() and getTimebefore() can therefore be fed back into
 * getTimeDiffer().
 */
package com.belrofen.ps.netcruise.md.util;

import com.belrofen.ps.netcruise.md.GlobalInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTool {
	private static final SimpleDateFormat SDATE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * timeSpan is in milliseconds, so 60000 gives the time one minute ago.
	 */
	public static String getTimebefore(long timeSpan) {
		Calendar timeBefore = Calendar.getInstance();
		timeBefore.setTimeInMillis(Calendar.getInstance().getTimeInMillis() -
				timeSpan);

		return SDATE_FORMAT.format(timeBefore.getTime());
	}

	public static String getNow() {
		Calendar now = Calendar.getInstance();

		return SDATE_FORMAT.format(now.getTime());
	}

	/**
	 * Returns the milliseconds elapsed since aTime, or a negative number if aTime is later.
	 * Unparsable input is logged and gives 0.
	 */
	public static long getTimeDiffer(String aTime) {
		Date date = null;

		try {
			date = SDATE_FORMAT.parse(aTime);
		} catch (Exception e) {
			GlobalInstance.getInstance().getLogger().error("日期转换失败:" + e.getMessage());

			return 0;
		}

		Calendar compareCal = Calendar.getInstance();
		compareCal.setTime(date);

		return Calendar.getInstance().getTimeInMillis() -
				compareCal.getTimeInMillis();
	}
}
