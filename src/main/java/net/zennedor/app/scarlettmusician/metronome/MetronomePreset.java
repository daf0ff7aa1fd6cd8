/*
 * Holds a saved metronome setup, with a getter and setter for each of its name, tempo, time
 * signature value and beat list.
 */
package net.zennedor.app.scarlettmusician.metronome;

import java.util.ArrayList;

public class MetronomePreset {
    /**
     * setBeats stores the caller's list and getBeats hands back that same list, so edits through
     * either reference change the preset.
     */
    private ArrayList<BeatObject> beats;
    private String name;
    private int tempo;
    private int timeSignature;

    public void setName(String name) {
        this.name = name;
    }

    public void setTempo(int value) {
        this.tempo = value;
    }

    public String getName() {
        return name;
    }

    public int getTempo() {
        return tempo;
    }

    public int getTimeSignature() {
        return timeSignature;
    }

    public ArrayList<BeatObject> getBeats() {
        return beats;
    }

    public void setTimeSignature(int timeSignature) {
        this.timeSignature = timeSignature;
    }

    public void setBeats(ArrayList<BeatObject> list) {
        beats = list;
    }
}
