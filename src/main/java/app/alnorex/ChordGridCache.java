/*
 * Keeps byte grids in a map keyed by their row and column counts, one grid per pair of dimensions.
 */
package app.alnorex;

import androidx.core.util.Pair;

import java.util.HashMap;

public class ChordGridCache {
    private HashMap<Pair<Integer, Integer>, byte[][]> cache;


    public ChordGridCache() {
        cache = new HashMap<Pair<Integer, Integer>, byte[][]>();

    }

    public void put(int rows, int columns, byte[][] grid) {
        // Pair compares by its two values, so a later put with the same rows and columns replaces
        // the earlier grid.
        cache.put(new Pair<Integer, Integer>(rows, columns), grid);
    }
}
