package com.bratatix.common.util;

import java.time.Instant;
import java.time.ZoneId;

/**
 * 时间工具类
 */
public class TimeUtils {
    /**
     * 获取指定时间当天 00:00 的时间戳（默认时区）
     *
     * @param time 时间戳（毫秒）
     * @return 当天 00:00 的时间戳（毫秒）
     */
    public static long getTodayStartTime(long time) {
        ZoneId zone = ZoneId.systemDefault();
        // atStartOfDay(zone) still returns the day's first instant when a clock change skips
        // midnight.
        return Instant.ofEpochMilli(time).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }
}
