// Stand-in for the maker's log helper (selogutil), which no registry serves: writes to
// android.util.Log under the simple name of the class it is made for.
package com.sedigital.selogutil;

import android.util.Log;

public class SELogUtil {

    private final String mTag;

    public SELogUtil(Class<?> cls) {
        mTag = cls.getSimpleName();
    }

    public void d(String msg) {
        Log.d(mTag, msg);
    }

    public void e(String msg) {
        Log.e(mTag, msg);
    }

    public void e(String msg, Throwable tr) {
        Log.e(mTag, msg, tr);
    }
}
