/*
 * Collects note lines, those starting with the note prefix, from every file that passes the note
 * filter into one static list, and hands out a random entry. getNoteSize and getNote fill the list
 * the first time they find it empty. generateNotes appends without clearing, and hasNotes only
 * reports the current state without loading. A failure while reading one file is logged and that
 * file's later lines are skipped, while the other files still load.
 */
package com.bratatix.notepad.repository;

import com.bratatix.common.util.RandomUtils;
import com.bratatix.notepad.model.Note;
import com.bratatix.notepad.util.Const;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 读取笔记内容类
 */
public class NotepadContentRepo {
    private static final Logger log = Logger.getLogger(NotepadContentRepo.class.getName());

    private static final List<Note> notes = new ArrayList<>();

    public static void generateNotes() {
        for (File file : NotepadRepo.generateNoteFiles(Const.NOTE_FILENAME_FILTER)) {
            if (file.isFile()) {
                readNotepads(file, notes);
            }
        }
    }

    public static boolean hasNotes() {
        return !notes.isEmpty();
    }

    public static int getNoteSize() {
        if (notes.isEmpty()) {
            generateNotes();
        }
        return notes.size();
    }

    /**
     * If no note file yields a "- " line the list stays empty and null is returned.
     */
    @Nullable
    public static Note getNote() {
        if (notes.isEmpty()) {
            generateNotes();
        }

        return notes.isEmpty() ? null : notes.get(RandomUtils.nextInt(notes.size()));
    }

    private static void readNotepads(@NotNull File file, List<Note> notes) {
        if (!file.exists() || !file.isFile()) {
            return;
        }

        // from drops every ".md" in the file name; fileName strips the notepad directory from the
        // absolute path, giving the same key NotepadGitRepo uses.
        String from = file.getName().replace(".md", "");
        String fileName = file.getAbsolutePath().replace(Const.NOTEPAD_DIRECTORY, "");

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(Const.NOTE_PREFIX)) {
                    continue;
                }

                Note note = new Note();
                // Only the leading "- " marker is stripped, e.g. "- a - b" becomes "a - b".
                note.note = line.replaceFirst(Const.NOTE_PREFIX, "").trim();
                note.from = from;
                note.file = fileName;

                // Lines holding only the prefix and whitespace are left out, so an empty list can
                // mean that no file had real notes.
                if (note.isNotEmpty()) {
                    notes.add(note);
                }
            }
        } catch (Exception e) {
            log.warning("readNotepads() error: " + e.getMessage());
        }
    }
}
