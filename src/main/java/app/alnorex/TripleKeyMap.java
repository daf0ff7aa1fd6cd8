/*
 * Stores values under three int keys by boxing them into a Triple used as the HashMap key, so
 * lookups and replacement follow Triple's equals and hashCode.
 */
package app.alnorex;

import java.util.HashMap;

public class TripleKeyMap<T> {

    private HashMap<Triple<Integer, Integer, Integer>, T> map;

    public TripleKeyMap() {
        map = new HashMap<Triple<Integer, Integer, Integer>, T>();
    }

    public void put(int a, int b, int c, T val) {
        map.put(new Triple<Integer, Integer, Integer>(a, b, c), val);
    }

    public T get(int a, int b, int c) {
        return map.get(new Triple<Integer, Integer, Integer>(a, b, c));
    }

}
