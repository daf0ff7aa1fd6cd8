/*
 * Adds to Note a changed flag, true when built, which decides whether the staff draws the note's
 * accidental.
 */
package net.zennedor.android.staffview;

import app.alnorex.Note;

public class StaffNote extends Note {
    private boolean changed;

    public StaffNote(Note note) {
        super(note);
        this.changed = true;
    }

    public void setChanged(boolean c) {
        this.changed = c;
    }

    public boolean isChanged() {
        return this.changed;
    }
}
