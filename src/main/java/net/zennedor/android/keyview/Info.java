/*
 * Holds an instrument's lowest, highest and default note plus clef and orientation codes. They are
 * set once through a package-private constructor and read only through getters; FluteView keeps
 * one static instance.
 */
package net.zennedor.android.keyview;

public class Info {
    public int getClefType() {
        return mClefType;
    }

    public int getDefaultNote() {
        return mDefaultNote;
    }

    public int getMaxNote() {
        return mMaxNote;
    }

    public int getMinNote() {
        return mMinNote;
    }

    public int getOrientation() {
        return mOrientation;
    }

    private int mMinNote;
    private int mMaxNote;
    private int mDefaultNote;
    private int mClefType;
    private int mOrientation;

    Info(int minNote, int maxNote, int defNote, int clef, int orient) {
        mMinNote = minNote;
        mMaxNote = maxNote;
        mDefaultNote = defNote;
        mClefType = clef;
        mOrientation = orient;
    }
}
