package com.belravel.nba.mobile;

import com.google.firebase.FirebaseApp;

import org.junit.After;

/** Robolectric starts the app anew for each test in one JVM: drop the Firebase apps it named. */
public abstract class AppTestBase {

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }
}
