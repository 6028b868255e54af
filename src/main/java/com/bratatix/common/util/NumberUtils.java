package com.bratatix.common.util;

/**
 * 数字工具类
 */
public class NumberUtils {
    /**
     * 将字符串转换为 int
     *
     * @param text   字符串
     * @param defVal 字符串为 null 或不是数字时的返回值
     * @return 转换后的数字
     */
    public static int parseInt(String text, int defVal) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so null also returns
            // defVal.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }
}
