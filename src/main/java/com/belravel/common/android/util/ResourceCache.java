/*
 * Maps a resource type and name to its id once per process, looking it up in the app's own
 * package; lookups that find nothing store 0 too, so they are not repeated.
 */
package com.belravel.common.android.util;

import android.content.Context;

import java.util.HashMap;

/** Looks up resources by name, remembering each answer; 0 means the app has no such resource. */
public class ResourceCache {

    private static final HashMap<String, Integer> ids = new HashMap<>();

    public static int retrieveStringResourceId(Context context, String name) {
        return retrieve(context, name, "string");
    }

    public static int retrieveDrawableResourceId(Context context, String name) {
        return retrieve(context, name, "drawable");
    }

    private static synchronized int retrieve(Context context, String name, String type) {
        // Keys join type and name, e.g. "drawable/logo", so a string and a drawable with the same
        // name get separate entries.
        String key = type + "/" + name;
        Integer id = ids.get(key);
        if (id == null) {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
            ids.put(key, id);
        }
        return id;
    }
}
