package com.solnorel.application.longcube.localbackup;

/**
 * Texts and values that go with the schedule and restore settings.
 */
public class TimeLabels {

	/**
	 * The 48 start times of the schedule, one every half hour; the index is the setting
	 * <code>schedule.timeindex</code> (hour = index / 2, minute = (index % 2) * 30).
	 */
	public static final String[] halfHourTimeLabels = makeHalfHourLabels();

	/**
	 * Pause in milliseconds that a restore makes while the user works at the computer, by the position of the
	 * speed slider: 0 leaves the computer fast, 4 restores at full speed.
	 */
	public static final long[] mouseThresholdsB = { 200L, 100L, 20L, 5L, 0L };

	private TimeLabels() {
	}

	private static String[] makeHalfHourLabels() {
		String[] labels = new String[48];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = String.format("%02d:%02d", i / 2, (i % 2) * 30);
		}
		return labels;
	}
}
