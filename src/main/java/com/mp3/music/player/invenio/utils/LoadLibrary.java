/*
 * Singleton cache of native-library load results, so System.loadLibrary runs at most once per name
 * and a failure becomes false instead of an UnsatisfiedLinkError.
 */
package com.mp3.music.player.invenio.utils;

import java.util.HashMap;
import java.util.Map;

public class LoadLibrary {
    private static LoadLibrary instance;
    /**
     * Keyed by library name. A stored false stops later retries, and tests put entries here
     * directly to fake a missing library.
     */
    private final Map<String, Boolean> loaded = new HashMap<>();

    public static LoadLibrary getInstance() {
        if (instance == null) {
            instance = new LoadLibrary();
        }
        return instance;
    }

    /**
     * Whether the native library loads; each name is tried once.
     */
    public synchronized boolean isLibAvailable(String name) {
        Boolean available = loaded.get(name);
        if (available == null) {
            try {
                System.loadLibrary(name);
                available = true;
            } catch (UnsatisfiedLinkError e) {
                available = false;
            }
            loaded.put(name, available);
        }
        return available;
    }
}
