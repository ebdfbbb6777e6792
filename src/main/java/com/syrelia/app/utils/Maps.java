package com.syrelia.app.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Maps {

    /**
     * Keeps insertion order, so maps filled from an ORDER BY cursor flatten in that order.
     */
    public static <K, V> Map<K, V> newMap() {
        return new LinkedHashMap<K, V>();
    }

    /**
     * The map's values as a new list, in the map's iteration order.
     */
    public static <K, V> List<V> flatten(Map<K, V> map) {
        return new ArrayList<V>(map.values());
    }
}
