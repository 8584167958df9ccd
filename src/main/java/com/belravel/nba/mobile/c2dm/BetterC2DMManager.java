package com.belravel.nba.mobile.c2dm;

import java.util.ArrayList;
import java.util.List;

/** The app's push registration: whether the user opted in, the device's token and its tags. */
public class BetterC2DMManager {

    public static boolean HAS_OPTED_IN = false;

    public static String REGISTRATION_KEY;

    private static final List<String> tags = new ArrayList<>();

    public static List<String> getAllTags() {
        return tags;
    }
}
