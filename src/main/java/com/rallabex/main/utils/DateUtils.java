/*
 * Formats Unix seconds as local time to the minute, in the default zone and locale. The seconds
 * are multiplied by 1000 because Date takes milliseconds.
 */
package com.rallabex.main.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Unix 时间（秒）转为日期和时间
     */
    public static String getFormatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
