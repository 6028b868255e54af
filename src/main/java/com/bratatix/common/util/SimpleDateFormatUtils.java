/*
 * Formats and parses dates with two shared patterns under the Chinese locale, one with the time of
 * day and one with the date only. Every method is static synchronized, so callers take turns on
 * the class lock and the shared SimpleDateFormat instances, which are not thread-safe, are never
 * used by two threads at once.
 */
package com.bratatix.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * {@link SimpleDateFormat} 转换类
 */
public class SimpleDateFormatUtils {
    private static final SimpleDateFormat formatter_yyyyMMddHHmmss = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);

    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

    @NotNull
    public static synchronized String format_yyyyMMddHHmmss(Object obj) {
        // obj may be a Date or a Number of epoch milliseconds; other types throw
        // IllegalArgumentException.
        return formatter_yyyyMMddHHmmss.format(obj);
    }

    @NotNull
    public static synchronized String format_yyyyMMdd(Object obj) {
        return formatter_yyyyMMdd.format(obj);
    }

    public static synchronized Date parese_yyyyMMddHHmmss(String source, Date defVal) {
        try {
            return formatter_yyyyMMddHHmmss.parse(source);
        } catch (ParseException e) {
            return defVal;
        }
    }

    public static synchronized Date parese_yyyyMMdd(String source, Date defVal) {
        try {
            return formatter_yyyyMMdd.parse(source);
        } catch (ParseException e) {
            return defVal;
        }
    }
}
