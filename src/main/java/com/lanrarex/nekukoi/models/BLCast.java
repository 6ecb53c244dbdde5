/*
 * Wraps one casts row and maps between the Cast enum, numeric cast IDs and display names. A cast's
 * ID is its enum position plus one, so ID 1 is the prologue and index arithmetic on names and
 * values() subtracts one.
 */
package com.lanrarex.nekukoi.models;

import android.content.ContentValues;

/**
 * A row of the casts table. castID is the enum's position from 1, so 0 stays "no cast".
 */
public class BLCast {

    public enum Cast {
        prologue, kita, kishi, kuzu, washi
    }

    /**
     * Indexed by enum position, so it must stay in the same order as Cast.
     */
    static final String[] names = { "プロローグ", "喜多嶋", "岸", "葛原", "鷲見" };

    private final int id;
    private final String nickname;
    private final boolean shouldOffset;

    public BLCast(ContentValues values) {
        id = values.getAsInteger("id");
        nickname = values.getAsString("nickname");
        // Only the value 1 counts as true; a null column would throw here when unboxed.
        shouldOffset = values.getAsInteger("should_offset") == 1;
    }

    public static int castID(Cast cast) {
        return cast.ordinal() + 1;
    }

    public static String castName(Cast cast) {
        return names[cast.ordinal()];
    }

    public static String castName(int castID) {
        // ID 3 reads names[2]; ID 0 throws ArrayIndexOutOfBoundsException.
        return names[castID - 1];
    }

    public static String castNickname(int castID) {
        // The enum constant's name, for example "kishi" for ID 3.
        return Cast.values()[castID - 1].toString();
    }

    public int getID() { return id; }

    public String getNickname() { return nickname; }

    public boolean getShouldOffset() { return shouldOffset; }
}
