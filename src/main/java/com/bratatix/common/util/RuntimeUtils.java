/*
 * Starts an external process from a command string and hands back the process together with
 * readers for its stdout and stderr and a data stream to its stdin, bundled in ProcessResult. The
 * caller owns that bundle, and release closes the streams and forcibly destroys the process. If
 * setup fails partway, execCommand closes whatever it had opened, kills any started process and
 * rethrows the original exception.
 */
package com.bratatix.common.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;

public class RuntimeUtils {
    public static final String LINUX_OPEN_TERMINAL_CMD = "/system/bin/sh";

    public static final String WINDOWS_OPEN_TERMINAL_CMD = "cmd";

    /**
     * 分隔符
     */
    private static final String DIVIDER = "DIVIDER";

    /**
     * 执行命令，返回执行的结果
     *
     * @param commands 命令
     * @return ProcessResult
     * @throws Exception 错误
     */
    public static @NotNull ProcessResult execCommand(String commands) throws Exception {
        Process process = null;
        BufferedReader successReader = null;
        BufferedReader errorReader = null;
        DataOutputStream dataOutputStream = null;
        try {
            // Runtime.exec splits this string on whitespace into a program and its arguments with
            // no shell interpretation, so pipes and quotes are passed literally.
            process = Runtime.getRuntime().exec(commands);
            successReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            errorReader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));

            dataOutputStream = new DataOutputStream(process.getOutputStream());

            // Nothing is closed on the success path; ownership of all three streams and the
            // process passes to the returned object.
            return new ProcessResult(process, dataOutputStream, successReader, errorReader);
        } catch (Exception e) {
            IOUtils.close(dataOutputStream, successReader, errorReader);
            // The null check covers the case where exec itself threw and no process was started.
            if (process != null) process.destroyForcibly();
            throw e;
        }
    }

    /**
     * 打开终端（尚未实现，始终返回 null）
     *
     * @param command 命令（未使用）
     * @return TerminalResult
     * @throws Exception 错误
     */
    public static TerminalResult openTerminal(String command) throws Exception {
        return null;
    }

    /**
     * ProcessResult
     */
    public static class ProcessResult {
        public final Process process;

        public final DataOutputStream dataOutputStream;

        public final BufferedReader successReader;

        public final BufferedReader errorReader;

        public ProcessResult(Process process, DataOutputStream dataOutputStream, BufferedReader successReader, BufferedReader errorReader) {
            this.process = process;
            this.dataOutputStream = dataOutputStream;
            this.successReader = successReader;
            this.errorReader = errorReader;
        }

        /**
         * 释放资源
         */
        public void release() {
            IOUtils.close(dataOutputStream, successReader, errorReader);
            this.process.destroyForcibly();
        }
    }

    /**
     * TerminalResult
     */
    public static class TerminalResult {
    }
}
