/*
 * Keeps the ordered list of saved metronome presets in memory. The list is filled from a JSON
 * array string in the default shared preferences when the store is built, and written back only
 * when save is called. Add and remove touch only the list, so their changes are lost unless save
 * follows. Each preset is stored as an object with name, beatCount, tempo and a beatStates array,
 * whose elements are Gson JSON strings, one per beat.
 */
package net.zennedor.app.scarlettmusician.metronome;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.zennedor.app.scarlettmusician.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetListStore {

    private ArrayList<MetronomePreset> setLists;

    private SharedPreferences preferences;

    private String prefKey;

    public SetListStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setLists = new ArrayList<>();

        prefKey = context.getString(R.string.pref_key_set_list);

        load();
    }

    public void addSetList(MetronomePreset preset) { setLists.add(preset); }

    public void load() {
        try {
            // A missing key reads as an empty array and gives an empty list. Entries are added as
            // they parse, so a bad entry ends the loop and the earlier entries are kept.
            JSONArray json = new JSONArray(preferences.getString(prefKey, "[]"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject data = json.getJSONObject(i);
                MetronomePreset preset = fromJson(data);
                setLists.add(preset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        JSONArray json = new JSONArray();
        for (int i = 0; i < setLists.size(); i++) {
            MetronomePreset preset = setLists.get(i);
            json.put(toJson(preset));
        }

        // apply writes to disk in the background.
        preferences.edit()
                .putString(prefKey, json.toString())
                .apply();
    }

    public MetronomePreset getSetList(int index) { return setLists.get(index); }

    public int size() { return setLists.size(); }

    /**
     * Compares with equals, so the check is exact and case-sensitive, and any single match makes
     * the result false.
     */
    public boolean isNameAvailable(String name) {
        boolean available = true;
        for (MetronomePreset preset : setLists) {
            if (preset.getName().equals(name))
                available = false;
        }

        return available;
    }

    private static JSONObject toJson(MetronomePreset preset) {
        Gson gson = new Gson();
        JSONObject json = new JSONObject();
        JSONArray beats = new JSONArray();
        // Each beat becomes a JSON string stored as a string element, not as a nested object.
        // fromJson reads it back with optString.
        for (int i = 0; i < preset.getBeats().size(); i++)
            beats.put(gson.toJson(preset.getBeats().get(i)));

        try {
            json.put("name", preset.getName());
            json.put("beatCount", preset.getTimeSignature());
            json.put("tempo", preset.getTempo());
            json.put("beatStates", beats);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void removeSetList(MetronomePreset preset) { setLists.remove(preset); }

    private static MetronomePreset fromJson(JSONObject data) {
        Gson gson = new Gson();

        MetronomePreset preset = new MetronomePreset();
        // Missing fields read as an empty name and as zero for the counts.
        preset.setName(data.optString("name"));
        preset.setTimeSignature(data.optInt("beatCount"));
        preset.setTempo(data.optInt("tempo"));

        JSONArray beatsData = data.optJSONArray("beatStates");
        ArrayList<BeatObject> beats = new ArrayList<>();
        for (int i = 0; i < beatsData.length(); i++)
            beats.add(gson.fromJson(beatsData.optString(i), BeatObject.class));

        preset.setBeats(beats);

        return preset;
    }
}
