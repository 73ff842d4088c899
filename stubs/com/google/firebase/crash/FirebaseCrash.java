// Stand-in for Firebase crash reporting: logs the report on the device instead of sending it.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
