/*
 * Closes each given resource in order, skipping nulls and swallowing any close failure so the
 * remaining resources are still closed.
 */
package com.bratatix.common.util;

/**
 * IO工具类
 */
public class IOUtils {
    /**
     * 关闭资源，跳过为 null 的资源；关闭失败时不抛出异常
     *
     * @param closeables 需要关闭的资源
     */
    public static void close(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
