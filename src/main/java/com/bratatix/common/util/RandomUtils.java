package com.bratatix.common.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机数工具类
 */
public class RandomUtils {
    /**
     * @param bound 上限（不包含）
     * @return [0, bound) 之间的随机数
     */
    public static int nextInt(int bound) {
        // Throws IllegalArgumentException when bound is zero or negative.
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
