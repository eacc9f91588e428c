/*
 * Plain mutable holder of a bookmark's id and position. The position defaults to 0, and
 * DictationSeekBar draws a mark from it.
 */
package com.zenveno.dictation.model;

/**
 * A mark in a dictation: its id and its position (in the units of the dictation's position).
 */
public class Bookmark {

    private int position;
    private String ID;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }
}
