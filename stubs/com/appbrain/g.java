// Stand-in for the analytics SDK, which no registry here serves: it sends nothing and writes
// each event to the log.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class g {

    private static final g INSTANCE = new g();

    /** Start-up, called from the activity's onCreate. */
    public static void a(Context context) {
    }

    /** The event sink. */
    public static g a() {
        return INSTANCE;
    }

    /** Logs an event with its value. */
    public void a(String event, int value) {
        Log.i("appbrain", event + " " + value);
    }
}
