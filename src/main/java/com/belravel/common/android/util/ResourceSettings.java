package com.belravel.common.android.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Settings over string resources: the system property {@code res.string.<name>}, when set, replaces
 * the app's string {@code <name>} (e.g. a server's address); the resources hold the defaults.
 */
public class ResourceSettings {

    public static final String PREFIX = "res.string.";

    /** The string named {@code name}, or its setting when one is given. */
    public static String string(Context context, String name) {
        String value = System.getProperty(PREFIX + name);
        return value != null ? value : context.getString(ResourceCache.retrieveStringResourceId(context, name));
    }

    /**
     * The resources with the settings applied: the same resources when none is given, else a view of
     * them (sharing their implementation) whose strings follow the settings.
     */
    public static Resources apply(final Resources base) {
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(PREFIX)) {
                Resources settings = new Resources(ResourceSettings.class.getClassLoader()) {
                    @Override
                    public CharSequence getText(int id) throws NotFoundException {
                        String value = System.getProperty(PREFIX + getResourceEntryName(id));
                        return value != null ? value : super.getText(id);
                    }
                };
                settings.setImpl(base.getImpl());
                return settings;
            }
        }
        return base;
    }
}
