/*
 * Lists note and article files under the notepad directory named in Const, turning the null that
 * File.listFiles gives for a missing or unreadable directory into an empty array.
 */
package com.bratatix.notepad.repository;

import com.bratatix.notepad.util.Const;

import java.io.File;
import java.io.FilenameFilter;

import org.jetbrains.annotations.NotNull;

/**
 * 笔记本目录中的文件
 */
public class NotepadRepo {
    /**
     * @param filter 笔记文件名过滤器
     * @return 笔记本目录中文件名符合过滤器的文件，目录不存在时为空
     */
    @NotNull
    public static File[] generateNoteFiles(FilenameFilter filter) {
        // Only names are filtered here, so a subdirectory whose name passes the filter is returned
        // too.
        File[] files = Const.NOTEPAD_DIRECTORY_FILE.listFiles(filter);
        return files == null ? new File[0] : files;
    }

    /**
     * @return 美文摘录目录中的文章文件（一篇文章一个文件），目录不存在时为空
     */
    @NotNull
    public static File[] generateArticleFiles() {
        // File::isFile keeps plain files and drops any nested directories inside the article
        // folder.
        File[] files = new File(Const.NOTEPAD_DIRECTORY_FILE, Const.ARTICLE_FILE_NAME).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }
}
