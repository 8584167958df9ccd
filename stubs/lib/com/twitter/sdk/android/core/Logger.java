// Stand-in for Twitter Kit (not served by any registry reached here): the kit's log.
package com.twitter.sdk.android.core;

public interface Logger {

    void log(int priority, String tag, String msg);
}
