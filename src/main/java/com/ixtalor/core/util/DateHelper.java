/*
 * Converts timestamps to formatted strings, Date objects, relative Chinese descriptions and
 * countdowns to the next midnight. formatDate and findDateByTimestamp read a numeric timestamp as
 * seconds when it has ten or fewer digits and as milliseconds when it is longer. getTimeRange
 * parses through findDateByTimestamp and sorts the elapsed seconds into buckets by the constants
 * below. Formatting uses the default locale and time zone.
 */
package com.ixtalor.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 创建及获取日期的业务
 *
 * @Filename DateHelper.java
 */
public class DateHelper {
    /**
     * Months and years are fixed approximations of 30 and 360 days, counted in seconds.
     */
    private final static int DATE_SECONDS_OF_1MINUTE = 60;
    private final static int DATE_SECONDS_OF_1HOUR = 60 * DATE_SECONDS_OF_1MINUTE;
    private final static int DATE_SECONDS_OF_30MINUTES = DATE_SECONDS_OF_1MINUTE * 30;
    private final static int DATE_SECONDS_OF_1DAY = 24 * DATE_SECONDS_OF_1HOUR;
    private final static int DATE_SECONDS_OF_15DAYS = DATE_SECONDS_OF_1DAY * 15;
    private final static int DATE_SECONDS_OF_30DAYS = DATE_SECONDS_OF_1DAY * 30;
    private final static int DATE_SECONDS_OF_6MONTHS = DATE_SECONDS_OF_30DAYS * 6;
    private final static int DATE_SECONDS_OF_1YEAR = DATE_SECONDS_OF_30DAYS * 12;

    /***
     * 根据时间戳,返回format格式的日期
     */
    public static String formatDate(Number timestamp, String format) {
        // Fewer than ten characters returns "", so a 9-digit seconds value is rejected; a minus
        // sign counts toward the length.
        if (timestamp.toString().length() < 10) {
            return "";
        }

        try {
            // 1700000000 (10 digits) becomes 1700000000000 ms, and a 13-digit value is used as is.
            long time = timestamp.toString().length() > 10 ? timestamp.longValue() : (timestamp.longValue() * 1000);
            DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            return dateFormat.format(time);
        } catch (Exception e) {
            return "";
        }
    }

    /***
     * 根据时间戳,获取指定范围段内的文字描述<br>
     * eg:刚刚,N分钟前,半小时前,N小时前,N天前,半个月前,N月前,半年前,N年前
     */
    public static String getTimeRange(String timestamp) {
        Date before = findDateByTimestamp(timestamp), now;
        // An unparseable timestamp gives "", as formatDate does, rather than a time since 1970.
        if (before == null) {
            return "";
        }

        now = new Date(System.currentTimeMillis());
        long elapsedMillis = now.getTime() - before.getTime();
        // A timestamp in the future gives negative seconds, which fall into the 刚刚 bucket.
        int seconds = (int) (elapsedMillis / 1000), hours = seconds / DATE_SECONDS_OF_1HOUR;
        String prefix;

        if (seconds < DATE_SECONDS_OF_1MINUTE) {
            prefix = "刚刚";
        } else if (seconds < DATE_SECONDS_OF_30MINUTES) {
            // For example, 125 s gives 2分钟前; from 30 to 59 minutes the text is fixed.
            prefix = seconds / DATE_SECONDS_OF_1MINUTE + "分钟前";
        } else if (seconds < DATE_SECONDS_OF_1HOUR) {
            prefix = "半小时前";
        } else if (seconds < DATE_SECONDS_OF_1DAY) {
            prefix = hours + "小时前";
        } else if (seconds < DATE_SECONDS_OF_15DAYS) {
            prefix = seconds / DATE_SECONDS_OF_1DAY + "天前";
        } else if (seconds < DATE_SECONDS_OF_30DAYS) {
            prefix = "半个月前";
        } else if (seconds < DATE_SECONDS_OF_6MONTHS) {
            // Reached from 30 days up to 180 days, so it yields 1 to 5 months.
            prefix = seconds / DATE_SECONDS_OF_30DAYS + "月前";
        } else if (seconds < DATE_SECONDS_OF_1YEAR) {
            prefix = "半年前";
        } else {
            // Beyond 360 days; for example, 400 days gives 1年前.
            prefix = seconds / DATE_SECONDS_OF_1YEAR + "年前";
        }

        return prefix;
    }

    /**
     * 根据时间戳生成Date对象
     *
     * @param timestamp 时间戳
     * @return 返回Date对象
     */
    public static Date findDateByTimestamp(String timestamp) {
        return findDateByTimestamp(timestamp, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 根据时间戳生成Date对象
     *
     * @param timestamp 时间戳
     * @param format    可识别的时间格式要求
     * @return 返回Date对象
     */
    public static Date findDateByTimestamp(String timestamp, String format) {
        if (TextHelper.isNotEmpty(timestamp)) {
            DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

            try {
                // Only all-digit strings take this branch, using the seconds/milliseconds rule.
                // Formatting and then parsing drops anything finer than the pattern, such as
                // milliseconds under the default pattern.
                Pattern number = Pattern.compile("^[0-9]*$");
                Matcher m = number.matcher(timestamp);

                if (m.find()) {
                    long time = timestamp.length() > 10 ? Long.parseLong(timestamp) : (Long.parseLong(timestamp) * 1000);
                    return dateFormat.parse(dateFormat.format(time));
                } else {
                    // Other text must begin with text matching the pattern; otherwise
                    // ParseException is caught and null is returned.
                    return dateFormat.parse(timestamp);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 获取距离次日零点的倒计时毫秒数
     */
    public static long getWeeHoursTimestamp() {
        return getWeeHoursTimestamp(System.currentTimeMillis());
    }

    /**
     * 获取次日零点相对指定时间戳的倒计时毫秒数（11为Calendar.HOUR_OF_DAY）
     */
    public static long getWeeHoursTimestamp(long timestampMillis) {
        // Clearing the hour of the day reaches midnight.
        return getWeeHoursTimestamp(Calendar.HOUR_OF_DAY, timestampMillis);
    }

    /**
     * 将次日的指定字段及分、秒、毫秒清零，返回其与指定时间戳的差值
     *
     * @param field           要清零的Calendar字段
     * @param timestampMillis 指定时间戳
     */
    public static long getWeeHoursTimestamp(int field, long timestampMillis) {
        Calendar calendar = Calendar.getInstance();
        // The calendar starts from timestampMillis, so the result is the time from it to the
        // midnight that ends its day.
        calendar.setTimeInMillis(timestampMillis);
        // Adding a day and then zeroing the field, minute, second and millisecond reaches the
        // start of the next day: from 22:30:00 the result is 5400000 ms.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(field, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() - timestampMillis;
    }
}
