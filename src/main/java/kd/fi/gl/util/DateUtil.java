package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The same day at 00:00:00.000 in the default time zone; null stays null.
     */
    public static Date makeDateOnDayStrart(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone and locale, so the day's bounds depend on the server's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The same day at 23:59:59.999 in the default time zone; null stays null.
     */
    public static Date makeDateOnDayEnd(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // 999 ms makes "<=" filters on this value take in the whole day.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
