/*
 * Named loggers format each message with a severity letter, a timestamp, the caller's thread name
 * and a tag, and print it to a shared stream. getInstance reuses a live instance per tag through a
 * weak-reference map, and creates a new one when none exists or the old one was collected. Each
 * log call captures the time and thread on the caller, then hands filtering, formatting and
 * printing to a single background worker. The global level and stream are therefore read when the
 * task runs, not when it is submitted.
 */
package com.bratatix.common.log;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class Logger {
    private static final Map<String, WeakReference<Logger>> LOGGER_MAP = new HashMap<>();

    /**
     * One worker thread keeps messages in submission order and confines the shared
     * SimpleDateFormat to one thread. It ends after a second idle, so the JVM can exit.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

    private static PrintStream printStream = System.out;
    private static Level LEVEL = Level.INFO;

    private final String TAG;

    private Logger(String TAG) {
        this.TAG = TAG;

        // Registering here means getInstance needs no put of its own, and a later call with the
        // same tag replaces an entry whose logger was collected.
        LOGGER_MAP.put(TAG, new WeakReference<>(this));
    }

    @Contract("null -> fail")
    public static synchronized @NotNull Logger getInstance(String TAG) {
        if (TAG == null || TAG.trim().isEmpty()) throw new IllegalArgumentException("Logger TAG can not be empty");
        WeakReference<Logger> loggerWeakReference = LOGGER_MAP.get(TAG);
        if (loggerWeakReference != null) {
            Logger logger = loggerWeakReference.get();
            if (logger != null) return logger;
        }
        return new Logger(TAG);
    }

    public static void setLevel(Level level) {
        LEVEL = level;
    }

    public static void setPrintStream(PrintStream printStream) {
        Logger.printStream = printStream;
    }

    public void v(String content) {
        log(Level.VERBOSE, content);
    }

    public void d(String content) {
        log(Level.DEBUG, content);
    }

    public void i(String content) {
        log(Level.INFO, content);
    }

    public void w(String content) {
        log(Level.WARN, content);
    }

    public void e(String content) {
        log(Level.ERROR, content);
    }

    public void log(@NotNull Level level, String content) {
        long time = System.currentTimeMillis();
        // Captured before submission because on the worker Thread.currentThread would return the
        // executor thread instead of the caller.
        Thread currentThread = Thread.currentThread();

        executor.submit(() -> {
            // Ordinals decide: with threshold INFO (2), a DEBUG (1) message returns here and a
            // WARN (3) message prints.
            if (level.ordinal() < LEVEL.ordinal()) return;
            // 级别 时间 线程名 TAG 内容，以制表符分隔
            String s = String.format("%s\t%s\t%-10s\t%-20s\t%s",
                    level.getLevelString(),
                    formatter.format(time),
                    currentThread.getName(),
                    TAG,
                    content);
            printStream.println(s);
        });
    }
}
