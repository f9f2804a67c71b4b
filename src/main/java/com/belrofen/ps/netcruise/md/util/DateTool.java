package com.belrofen.ps.netcruise.md.util;

import com.belrofen.ps.netcruise.md.GlobalInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTool {
	private static final SimpleDateFormat SDATE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns the local time timeSpan milliseconds ago as text; for example, 60000 gives the time
	 * one minute earlier.
	 */
	public static String getTimebefore(long timeSpan) {
		Calendar timeBefore = Calendar.getInstance();
		timeBefore.setTimeInMillis(Calendar.getInstance().getTimeInMillis() -
				timeSpan);

		String time = SDATE_FORMAT.format(timeBefore.getTime());

		return time;
	}

	public static String getNow() {
		Calendar now = Calendar.getInstance();
		String time;

		time = SDATE_FORMAT.format(now.getTime());

		return time;
	}

	/**
	 * Milliseconds from aTime until now, positive for past times. Text that cannot be parsed is
	 * logged and yields 0, which looks the same as "now".
	 */
	public static long getTimeDiffer(String aTime) {
		Date date = null;
		long retDiffer;

		try {
			// parse reads from the start and may ignore trailing characters.
			date = SDATE_FORMAT.parse(aTime);
		} catch (Exception e) {
			GlobalInstance.getInstance().getLogger().error("日期转换失败:" + e.getMessage());

			retDiffer = 0;

			return retDiffer;
		}

		Calendar compareCal = Calendar.getInstance();
		compareCal.setTime(date);

		retDiffer = Calendar.getInstance().getTimeInMillis() -
				compareCal.getTimeInMillis();

		return retDiffer;
	}
}
