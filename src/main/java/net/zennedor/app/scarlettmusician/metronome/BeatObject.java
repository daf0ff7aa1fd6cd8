/*
 * Holds the settings of one beat in a bar: accent, active and muted flags, its position, and an
 * on/off list with one entry per sub-beat. Gson fills it from JSON keys, and it can also be sent
 * through an Android Parcel. The list is meant to have as many entries as subBeats. setSubBeats
 * pads the list with true or trims it from the end. The sub-beat accessors and the Parcel
 * constructor resync first, so a count read without a matching list is repaired before use.
 */
package net.zennedor.app.scarlettmusician.metronome;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BeatObject implements Parcelable {

    @SerializedName("accented")
    private Boolean accented;

    @SerializedName("sub_beats")
    private int subBeats;

    @SerializedName("active")
    private Boolean active;

    @SerializedName("muted")
    private Boolean muted;

    @SerializedName("beat_number")
    private int beatNumber;

    /**
     * One entry per sub-beat, read through isSubBeatAccented; padded entries start as true.
     */
    @SerializedName("sub_beat_pattern")
    private ArrayList<Boolean> subBeatPattern;

    /* Constructor */
    public BeatObject() {
        // Defaults give one sub-beat, and the pattern list below is seeded with one true entry to
        // match that count.
        super();

        /* Setup defaults */
        accented = false;
        active = false;
        muted = false;
        beatNumber = 0;
        subBeats = 1;

        /* Setup sub beat pattern */
        subBeatPattern = new ArrayList<>();

        /* Add default sub beat */
        subBeatPattern.add(true);
    }

    Boolean getAccented() {
        return accented;
    }

    Boolean getActive() {
        return active;
    }

    void setMuted(Boolean muted) {
        this.muted = muted;
    }

    int getBeatNumber() {
        return beatNumber;
    }

    /**
     * Only the lengths are compared, so a list that already matches keeps its values. Otherwise
     * setSubBeats pads or trims it, e.g. subBeats 3 with list [true] becomes [true, true, true].
     */
    private void syncSubBeatPattern() {
        /* Make sure sub beat pattern is synced to amount */
        if (subBeats != subBeatPattern.size())
            setSubBeats(subBeats);
    }

    Boolean getMuted() {
        return muted;
    }

    int getSubBeats() {
        return subBeats;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly. writeValue
     * is used for the Boolean fields so a null flag is carried across as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(accented);
        dest.writeValue(active);
        dest.writeValue(muted);
        dest.writeInt(beatNumber);
        dest.writeInt(subBeats);
        dest.writeList(subBeatPattern);
    }

    void setAccented(Boolean accented) {
        this.accented = accented;
    }

    void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Growing appends true and shrinking removes from the end, so entries at lower indexes keep
     * their values: [true, false, true] set to 2 becomes [true, false]. An amount of zero leaves
     * the list empty.
     */
    void setSubBeats(int amount) {
        /* Update local copy */
        subBeats = amount;

        /* Expand pattern to amount */
        while (subBeatPattern.size() < amount)
            subBeatPattern.add(true);

        /* Shrink pattern to amount */
        while (subBeatPattern.size() > amount)
            subBeatPattern.remove(subBeatPattern.size() - 1);
    }

    /**
     * After the sync, index must lie in 0..subBeats-1, or ArrayList.get throws.
     */
    boolean isSubBeatAccented(int index) {
        syncSubBeatPattern();

        /* Get sub beat value */
        return subBeatPattern.get(index);
    }

    void setBeatNumber(int beatNumber) {
        this.beatNumber = beatNumber;
    }

    void setSubBeatAccent(int index, boolean flag) {
        syncSubBeatPattern();

        /* Update sub beat value */
        subBeatPattern.set(index, flag);
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects; it
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<BeatObject> CREATOR = new Creator<BeatObject>() {
        @Override
        public BeatObject createFromParcel(Parcel in) {
            return new BeatObject(in);
        }

        @Override
        public BeatObject[] newArray(int size) {
            return new BeatObject[size];
        }
    };

    /**
     * Fields are read in the order writeToParcel wrote them. The closing sync repairs a list whose
     * length differs from the stored count.
     */
    protected BeatObject(Parcel in) {
        accented = (Boolean) in.readValue(Boolean.class.getClassLoader());
        active = (Boolean) in.readValue(Boolean.class.getClassLoader());
        muted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        beatNumber = in.readInt();
        subBeats = in.readInt();

        subBeatPattern = new ArrayList<>();
        in.readList(subBeatPattern, Boolean.class.getClassLoader());

        syncSubBeatPattern();
    }
}
