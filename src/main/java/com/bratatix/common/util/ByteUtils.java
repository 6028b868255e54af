package com.bratatix.common.util;

import java.util.Locale;

/**
 * 字节大小工具类
 */
public class ByteUtils {
    public final static String B = "B";
    public final static String KB = "KB";
    public final static String MB = "MB";
    public final static String GB = "GB";
    public final static String TB = "TB";

    public final static int BASE = 1024;

    /**
     * 获取文件大小的String（基于1024）
     *
     * @param bytes 文件大小
     * @return 返回时文件大小，保留三位小数，单位为B、KB、MB、GB、TB
     */
    public static String getByteString(long bytes) {
        // Float keeps fractions but loses precision for very large inputs.
        float outB = bytes;

        int i = 0;
        // Stops at 4 divisions, the largest named unit; from 1024 TB upward the value stays in TB.
        for (; i < 4 && outB >= BASE; i++) outB = outB / BASE;

        String unit;
        switch (i) {
            case 1:
                unit = KB;
                break;
            case 2:
                unit = MB;
                break;
            case 3:
                unit = GB;
                break;
            case 4:
                unit = TB;
                break;
            default:
                unit = B;
        }
        // Example: 1536 bytes divides once to 1.5, giving "1.500KB".
        return String.format(Locale.CHINA, "%.3f%s", outB, unit);
    }
}
