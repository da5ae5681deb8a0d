package com.sonyericsson.advancedwidget.music;

import java.util.concurrent.TimeUnit;

/**
 * Utility class of track time.
 */
public class TimeFormat {

    private static final String TIME_FORMAT_WITHOUT_HOURS = "%02d:%02d";
    private static final String TIME_FORMAT_WITH_HOURS = "%02d:%02d:%02d";

    private TimeFormat() {

    }

    /**
     * Adds leading zero if the numeric time component is less than 10.
     * Otherwise no leading zero is needed. If the total time is an hour
     * or more hour is displayed.
     * @param millis time in milliseconds
     * @param force force to add hour
     * @return formatted time
     */
    static String getFormattedTime(final long millis, final boolean force) {

        String retVal;

        if (millis >= 0) {

            // Each unit is the remainder after the larger ones. 3,725,000 ms gives 1 h, 2 min, 5
            // s, shown as "01:02:05". 125,000 ms gives "02:05", or "00:02:05" with force set. %02d
            // is only a minimum width, so 100 hours prints "100:00:00".
            final long hour = TimeUnit.MILLISECONDS.toHours(millis);
            final long min = TimeUnit.MILLISECONDS.toMinutes(millis)
                    - TimeUnit.HOURS.toMinutes(hour);
            final long sec = TimeUnit.MILLISECONDS.toSeconds(millis)
                    - TimeUnit.MINUTES.toSeconds(min)
                    - TimeUnit.HOURS.toSeconds(hour);

            if (force) {
                retVal = String.format(TIME_FORMAT_WITH_HOURS, hour, min, sec);
            } else if (hour > 0) {
                retVal = String.format(TIME_FORMAT_WITH_HOURS, hour, min, sec);
            } else {
                retVal = String.format(TIME_FORMAT_WITHOUT_HOURS, min, sec);
            }

        } else {
            // Negative times are shown as zero
            retVal = String.format(TIME_FORMAT_WITHOUT_HOURS, 0, 0);
        }

        return retVal;
    }
}
