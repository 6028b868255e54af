/*
 * Tests shared utilities with their side effects. It checks the logger's line format and level
 * filtering, and that a JVM which only logs still exits. It also checks byte-size formatting,
 * running a shell command and ending it through release, and date formatting round trips with a
 * fallback default.
 */
package com.bratatix.common;

import com.bratatix.common.log.Level;
import com.bratatix.common.log.Logger;
import com.bratatix.common.util.ByteUtils;
import com.bratatix.common.util.RuntimeUtils;
import com.bratatix.common.util.SimpleDateFormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonTest {
    @Test
    void loggerWritesLevelTagAndTextAndDropsMessagesBelowTheLevel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Logger.setPrintStream(new PrintStream(out, true));
        Logger.setLevel(Level.INFO);
        try {
            Logger logger = Logger.getInstance("CommonTest");
            logger.d("dropped");
            logger.w("written");
            // The write is awaited rather than assumed immediate: up to 100 polls at 50 ms give it
            // about 5 seconds.
            for (int i = 0; i < 100 && !out.toString().contains("written"); i++) Thread.sleep(50);
            String line = out.toString();
            // Expected shape: level letter W, tab, two non-blank tokens split by a space, tab, any
            // field, tab, the tag padded with whitespace, tab, the text, one line break.
            assertTrue(line.matches("W\t\\S+ \\S+\t.*\tCommonTest\\s+\twritten\\R"), line);
            assertFalse(line.contains("dropped"), line);
        } finally {
            // The print stream is set through a static call, so it is restored here even if an
            // assertion fails; otherwise later output would keep going into this buffer.
            Logger.setPrintStream(System.out);
        }

        // A separate JVM runs LogOnce; if logging kept that JVM alive, waitFor returns false after
        // 20 seconds and the test fails.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LogOnce.class.getName()).start();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "the JVM does not exit after logging");
        // The tab before the text shows the line went through the logger's format.
        assertTrue(new String(process.getInputStream().readAllBytes()).contains("\tlogged"));
    }

    /**
     * Static nested class with a public main, so the child JVM can start it by its binary name
     * from the same class path.
     */
    static class LogOnce {
        public static void main(String[] args) {
            Logger.getInstance("LogOnce").i("logged");
        }
    }

    @Test
    void byteStringScalesToTheLargestUnit() {
        // 1023 stays under 1024 and remains in bytes; 1536 is 1.5 × 1024 so it gives KB; 2L << 40
        // is 2 × 1024^4 and gives TB, always with three decimals.
        assertEquals("1023.000B", ByteUtils.getByteString(1023));
        assertEquals("1.500KB", ByteUtils.getByteString(1536));
        assertEquals("2.000TB", ByteUtils.getByteString(2L << 40));
    }

    @Test
    void execCommandReadsOutputAndReleaseEndsTheProcess() throws Exception {
        RuntimeUtils.ProcessResult echo = RuntimeUtils.execCommand("echo hello");
        assertEquals("hello", echo.successReader.readLine());
        echo.release();

        // sleep 30 would outlive the check, so waitFor succeeds within 5 seconds only if release
        // ended the process.
        RuntimeUtils.ProcessResult sleep = RuntimeUtils.execCommand("sleep 30");
        sleep.release();
        assertTrue(sleep.process.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    void datesFormatAndParseBackOrGiveTheDefault() {
        // The value has no sub-second part, so a seconds-precision format can give back an equal
        // Date.
        Date date = new Date(1705544820000L);
        String text = SimpleDateFormatUtils.format_yyyyMMddHHmmss(date);
        assertEquals(date, SimpleDateFormatUtils.parese_yyyyMMddHHmmss(text, null));
        Date defVal = new Date(0);
        // assertSame requires the very default object back for unparseable text.
        assertSame(defVal, SimpleDateFormatUtils.parese_yyyyMMdd("no date", defVal));
    }
}
