/*
 * Keeps one process-wide configuration builder: initialize stores it and the launcher reads its
 * package-private fields through getConfig, which returns null until initialize runs.
 */
package com.belravel.integrations.ticketmaster;

/** Holds the ticketing (Presence) login's configuration until {@link TicketMasterPresLauncherActivity} starts. */
public class YCTMPresenceLoginAPIInitializer {

    private static Builder config;

    public static void initialize(Builder builder) {
        // Stores the builder itself, not a copy, so setters called on it later still change what
        // getConfig returns; a second call replaces the first.
        config = builder;
    }

    public static Builder getConfig() {
        return config;
    }

    /** The configuration; each value a string as the links carry it (booleans as "true"/"false"). */
    public static class Builder {
        String showTicketsScreen;
        String useNewAccountManager;
        String teamName;
        String hostKey;
        String expAPIKey;
        String expAPIVersion;

        /**
         * Each setter stores the raw string and returns the same builder, so calls can be chained.
         */
        public Builder showTicketsScreen(String value) {
            showTicketsScreen = value;
            return this;
        }

        public Builder useNewAccountManager(String value) {
            useNewAccountManager = value;
            return this;
        }

        public Builder teamName(String value) {
            teamName = value;
            return this;
        }

        public Builder hostKey(String value) {
            hostKey = value;
            return this;
        }

        public Builder expAPIKey(String value) {
            expAPIKey = value;
            return this;
        }

        public Builder expAPIVersion(String value) {
            expAPIVersion = value;
            return this;
        }
    }
}
