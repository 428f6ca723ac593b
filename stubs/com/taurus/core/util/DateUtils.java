// Stand-in for the host framework's date helpers (com.taurus), which cannot be had.
package com.taurus.core.util;

import java.time.LocalDate;
import java.time.ZoneId;

/** Epoch seconds of local-time day and month boundaries. */
public final class DateUtils {

	private DateUtils() {
	}

	private static int seconds(LocalDate day) {
		return (int) day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	/** Today 00:00:00. */
	public static int getBeginDay() {
		return seconds(LocalDate.now());
	}

	/** Today 23:59:59, the last second of today. */
	public static int getEndDay() {
		return seconds(LocalDate.now().plusDays(1)) - 1;
	}

	/** Yesterday 00:00:00. */
	public static int getBeginLastday() {
		return seconds(LocalDate.now().minusDays(1));
	}

	/** The 1st of this month, 00:00:00. */
	public static int getBeginMonth() {
		return seconds(LocalDate.now().withDayOfMonth(1));
	}

	/** The 1st of last month, 00:00:00. */
	public static int getBeginLastMonth() {
		return seconds(LocalDate.now().withDayOfMonth(1).minusMonths(1));
	}
}
