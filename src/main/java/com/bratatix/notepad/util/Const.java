/*
 * Holds shared settings for the notepad tool: the working directory, two filename filters, and
 * fixed file, prefix and property-key names. Both filters start as null and are only assigned by
 * UpdateReadme.main after the properties file loads, so they must not be used before that.
 */
package com.bratatix.notepad.util;

import java.io.File;
import java.io.FilenameFilter;

public class Const {
    // 笔记本目录
    public static final String NOTEPAD_DIRECTORY = System.getProperty("user.dir") + "/";
    public static final File NOTEPAD_DIRECTORY_FILE = new File(NOTEPAD_DIRECTORY);

    /**
     * Null until UpdateReadme.main sets it to test names against the noteFileName regex.
     */
    public static FilenameFilter NOTE_FILENAME_FILTER;

    /**
     * Null until UpdateReadme.main sets it to test names against the recentUpdateFileName regex.
     */
    public static FilenameFilter RECENT_UPDATE_FILENAME_FILTER;
    /**
     * 每条笔记的前缀
     */
    public static final String NOTE_PREFIX = "- ";

    /**
     * 美文摘录文件名
     */
    public static final String ARTICLE_FILE_NAME = "美文摘录";
    /**
     * 每日笔记总数的文件名
     */
    public static final String DAILY_NOTE_SUM_FILE_NAME = "DailyNoteSum";
    /**
     * 每日笔记总数的曲线图文件名
     */
    public static final String DAILY_NOTE_SUM_CHART_FILE_NAME = DAILY_NOTE_SUM_FILE_NAME + ".png";


    /**
     * UpdateReadme
     * properties文件名
     */
    public static final String PROPERTIES_FILE_NAME = "UpdateReadme.properties";

    /**
     * Keys looked up in UpdateReadme.properties. The last two hold regular expressions that a
     * whole file name must match.
     */
    public static final String INTRODUCTION = "introduction";
    public static final String DAILY = "daily";
    public static final String RECENT = "recent";
    public static final String NOTE_FILENAME_REGEX = "noteFileName";
    public static final String RECENT_UPDATE_FILENAME_REGEX = "recentUpdateFileName";
}
