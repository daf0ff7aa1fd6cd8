/*
 * Holds a named list of chords, each chord a list of notes, which Gson reads and writes under the
 * keys "name" and "chords". The name is read and replaced through the NamedItem overrides, while
 * chords only have a getter.
 */
package net.zennedor.app.scarlettmusician.referencechords;

import app.alnorex.Note;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import net.zennedor.app.scarlettmusician.NamedItem;

class NamedChords extends NamedItem {
    @SerializedName("name")
    private String name;
    @SerializedName("chords")
    private ArrayList<ArrayList<Note>> chords;

    NamedChords(String name, ArrayList<ArrayList<Note>> chords) {
        this.name = name;
        this.chords = chords;
    }

    @Override
    public String getName() {
        return name;
    }

    ArrayList<ArrayList<Note>> getChords() {
        return chords;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
