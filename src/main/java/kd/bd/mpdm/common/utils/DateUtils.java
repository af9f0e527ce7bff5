/*
 * Date helpers: trimming a date to midnight, and formatting it as text.
 */
package kd.bd.mpdm.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 去掉时分秒毫秒的日期，空日期返回空
     */
    public static Date getShortDate(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM's default time zone, so midnight is in that zone:
        // 14:35:20.123 becomes 00:00:00.000 on the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 日期转文本 yyyy-MM-dd HH:mm:ss
     */
    public static String transDate(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not meant to be shared
        // between threads; a null date throws here.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
