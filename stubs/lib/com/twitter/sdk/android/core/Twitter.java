// Stand-in for Twitter Kit (not served by any registry reached here): keeps the configuration it
// is given, with only the members the app calls.
package com.twitter.sdk.android.core;

public class Twitter {

    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    public static TwitterConfig getConfig() {
        return config;
    }
}
