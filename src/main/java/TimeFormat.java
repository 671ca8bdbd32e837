/**
 * Formats millisecond durations as zero-padded clock text. format gives MM:SS below one hour and
 * HH:MM:SS from one hour up, while formatHm gives HH:MM. Hours include whole days, and each call
 * overwrites the shared static text fields.
 */
public final class TimeFormat {
	private static String secondsText;
	private static String minutesText;
	private static String hoursText;
	
	private TimeFormat() {}
	
    public static final String format(long millis) {
        int seconds = (int)(millis / 1000L % 60L);
        int minutes = (int)(millis / 60000L % 60L);
        int hours = (int)(millis / 3600000L % 24L);
        TimeFormat.secondsText = new StringBuffer().append(
                seconds < 10 ? "0" : "").append(seconds).toString();
        TimeFormat.minutesText = new StringBuffer().append(
                minutes < 10 ? "0" : "").append(minutes).toString();
        if (millis < 3600000L) {
            return new String(new StringBuffer().append(
                    TimeFormat.minutesText).append(
                    ":").append(TimeFormat.secondsText).toString());
        }
        // Adds whole days back as hours, so 90000000 ms (25 h) gives 1 + 24 = 25 rather than 1.
        // For example, 3725000 ms gives 01:02:05.
        int daysAndHours = hours + (int)(millis / 3600000L / 24L) * 24;
        TimeFormat.hoursText = new StringBuffer().append(
                daysAndHours < 10 ? "0" : "").append(daysAndHours).toString();
        return new String(new StringBuffer().append(
                TimeFormat.hoursText).append(
                ":").append(TimeFormat.minutesText).append(
                ":").append(TimeFormat.secondsText).toString());
    }
	
	/**
	 * Same hour handling with seconds dropped; 5400000 ms gives 01:30.
	 */
	public static final String formatHm(long milliseconds) {
		int minutes = (int) (milliseconds / 60000L % 60L);
		int hours = (int) (milliseconds / 3600000L % 24L);
		minutesText = minutes < 10 ? "0" + minutes : "" + minutes;

		int daysAndHours = hours + (int) (milliseconds / 3600000L / 24L) * 24;
		hoursText = daysAndHours < 10 ? "0" + daysAndHours : "" + daysAndHours;
		return new String(hoursText + ":" + minutesText);
	}
}
