/*
 * One blamed note line: its path relative to the notepad directory, its commit time in
 * milliseconds and its trimmed text, ordered by path, then newest first, then text.
 */
package com.bratatix.notepad.model;

import org.jetbrains.annotations.NotNull;

public class Blame implements Comparable<Blame> {
    public String fileName;
    public long updateDate;
    public String content;

    @Override
    public int compareTo(@NotNull Blame o) {
        int result = fileName.compareTo(o.fileName);
        if (result != 0) {
            return result;
        }

        result = Long.compare(o.updateDate, updateDate);
        if (result != 0) {
            return result;
        }

        return content.compareTo(o.content);
    }
}
