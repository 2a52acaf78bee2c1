/*
 * Gson fills these fields by reflection, keyed by their snake_case names. Flags such as can_play
 * and is_adult are ints, not booleans. Keys the server leaves out stay 0 or null.
 */
package com.example.swbindingsdk.bean;

/**
 * The user's verification and play-time config, as getUserConfig and getAddictionConfig answer it.
 */
public class UserConfigBean {
    private int can_play;
    private int is_adult;
    private int game_time;
    private String birthday;
    private String message;
    private int is_overseas;

    public int getCan_play() {
        return can_play;
    }

    public int getIs_adult() {
        return is_adult;
    }

    public int getGame_time() {
        return game_time;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getMessage() {
        return message;
    }

    public int getIs_overseas() {
        return is_overseas;
    }
}
