package com.dalratra;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared cache of loaded typefaces, keyed by name
 */
public class DalraTraCache {

    /**
     * Static, so a loaded typeface is reused for the life of the process.
     */
    public static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
}
