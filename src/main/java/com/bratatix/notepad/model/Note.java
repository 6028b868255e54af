/*
 * A note line with its file's bare name and relative path.
 */
package com.bratatix.notepad.model;

public class Note {
    public String note;
    public String from;
    public String file;

    public boolean isNotEmpty() {
        return note != null && !note.isBlank();
    }
}
