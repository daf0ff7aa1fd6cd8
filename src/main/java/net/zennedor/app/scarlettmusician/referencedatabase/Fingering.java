/*
 * Plain holder for one row of the fingering table, whose schema check in DatabaseCore_Impl names
 * this class. It holds the instrument and note numbers, the fingering and slurs text, and eight
 * integer columns that the table stores NOT NULL. setId and setTrills accept a value, and there
 * are no getters for id or trills.
 */
package net.zennedor.app.scarlettmusician.referencedatabase;

public class Fingering {

    /**
     * Int fields stay 0 and String fields stay null until set.
     */
    private int instrumentId;

    private int noteNumber;

    /**
     * May be null: fingering and slurs are the only nullable columns in the table.
     */
    private String fingering;

    private int basic;

    private int sharp;

    private int flat;

    private int colourful;

    private int betterPp;

    private int betterFf;

    private int clearer;

    private int harmonic;

    private String slurs;

    public void setFingering(String fingering) {
        this.fingering = fingering;
    }

    public int getBetterFf() {
        return betterFf;
    }

    public int getBetterPp() {
        return betterPp;
    }

    public int getClearer() {
        return clearer;
    }

    public int getColourful() {
        return colourful;
    }

    public String getFingering() {
        return fingering;
    }

    public int getFlat() {
        return flat;
    }

    public int getHarmonic() {
        return harmonic;
    }

    public int getInstrumentId() {
        return instrumentId;
    }

    public int getNoteNumber() {
        return noteNumber;
    }

    public int getSharp() {
        return sharp;
    }

    public String getSlurs() {
        return slurs;
    }

    public int getBasic() {
        return basic;
    }

    public void setBasic(int basic) {
        this.basic = basic;
    }

    public void setBetterFf(int betterFf) {
        this.betterFf = betterFf;
    }

    public void setBetterPp(int betterPp) {
        this.betterPp = betterPp;
    }

    public void setClearer(int clearer) {
        this.clearer = clearer;
    }

    public void setColourful(int colourful) {
        this.colourful = colourful;
    }

    public void setFlat(int flat) {
        this.flat = flat;
    }

    public void setHarmonic(int harmonic) {
        this.harmonic = harmonic;
    }

    public void setInstrumentId(int instrumentId) {
        this.instrumentId = instrumentId;
    }

    public void setNoteNumber(int noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setSharp(int sharp) {
        this.sharp = sharp;
    }

    public void setSlurs(String slurs) {
        this.slurs = slurs;
    }

    // The value is not stored
    public void setId(int id) {
    }

    // The value is not stored
    public void setTrills(int trills) {
    }
}
