/*
 * Wraps the ContentValues of one message row, as from getMessage, and reads it through typed
 * getters. The string and integer helpers turn a missing or null column into "" or 0. replaceName
 * rewrites the speaker and line in that same ContentValues, so getValues returns the changed text
 * afterwards.
 */
package com.lanrarex.nekukoi.models;

import android.content.ContentValues;

/**
 * One message of a cast's timeline, in the language it was read in.
 */
public class BLMessage {

    /**
     * toString of each constant must match a column name returned by the query.
     */
    public enum MessageKeys {
        id, cast_id, chapter_id, chapter_no, act_no, next_act_no, time_line_id, type, character_name, line,
        bg_name, center_img_name, center_img_up, left_img_name, right_img_name, vibration, branch1, branch2, branch3
    }

    private final ContentValues values;
    private boolean offsetUp;

    public BLMessage(ContentValues values) {
        this.values = values;
    }

    private String string(MessageKeys key) {
        String value = values.getAsString(key.toString());
        // A null text column from the LEFT JOIN becomes "", so getLine never returns null.
        return value == null ? "" : value;
    }

    private int integer(MessageKeys key) {
        Integer value = values.getAsInteger(key.toString());
        // A missing next_act_no reads as 0, the same as a stored 0.
        return value == null ? 0 : value;
    }

    public String getType() { return string(MessageKeys.type); }

    public int getChapterNo() { return integer(MessageKeys.chapter_no); }

    public int getChapterID() { return integer(MessageKeys.chapter_id); }

    public int getActNo() { return integer(MessageKeys.act_no); }

    public int getNextActNo() { return integer(MessageKeys.next_act_no); }

    public int getTimeLineID() { return integer(MessageKeys.time_line_id); }

    public int getCastID() { return integer(MessageKeys.cast_id); }

    public String getCharacterName() { return string(MessageKeys.character_name); }

    public String getLine() { return string(MessageKeys.line); }

    public String getBgName() { return string(MessageKeys.bg_name); }

    public String getCenterImgName() { return string(MessageKeys.center_img_name); }

    /**
     * The stored flags count as true only when they equal 1.
     */
    public boolean getCenterImgUp() { return integer(MessageKeys.center_img_up) == 1; }

    public String getLeftImgName() { return string(MessageKeys.left_img_name); }

    public String getRightImgName() { return string(MessageKeys.right_img_name); }

    public boolean getVibration() { return integer(MessageKeys.vibration) == 1; }

    public ContentValues getValues() { return values; }

    public void setOffsetUp(boolean offsetUp) { this.offsetUp = offsetUp; }

    /**
     * The data marks the protagonist's names as {first_name} and {last_name}.
     */
    public void replaceName(String firstName, String lastName) {
        for (MessageKeys key : new MessageKeys[] { MessageKeys.character_name, MessageKeys.line }) {
            // Every placeholder is replaced, for example "{last_name}, wait!" with "Kato" becomes
            // "Kato, wait!"; running it again changes nothing once no placeholders are left.
            values.put(key.toString(), string(key).replace("{first_name}", firstName).replace("{last_name}", lastName));
        }
    }
}
