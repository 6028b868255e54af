/*
 * Log severities in ascending order; Logger filters by comparing ordinals, so reordering the
 * constants changes filtering, and each constant maps to a one-letter output tag.
 */
package com.bratatix.common.log;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public enum Level {
    VERBOSE, //0
    DEBUG,   //1
    INFO,    //2
    WARN,    //3
    ERROR;   //4

    @Contract(pure = true)
    public @NotNull String getLevelString() {
        // All five constants hit a branch below, so this empty default never survives to the
        // return.
        String levelString = "";
        if (this == VERBOSE) {
            levelString = "V";
        } else if (this == DEBUG) {
            levelString = "D";
        } else if (this == INFO) {
            levelString = "I";
        } else if (this == WARN) {
            levelString = "W";
        } else if (this == ERROR) {
            levelString = "E";
        }
        return levelString;
    }
}
