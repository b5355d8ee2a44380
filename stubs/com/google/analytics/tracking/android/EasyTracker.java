// Stand-in for Google Analytics v3's EasyTracker, which can't be had here: no network; every
// hit, and each activity start and stop, is written to the log under "EasyTracker".
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import com.sedigital.selogutil.SELogUtil;

import java.util.Map;

public class EasyTracker {

    private static final SELogUtil log = new SELogUtil(EasyTracker.class);

    private static EasyTracker sInstance;

    /**
     * Context is ignored here; the real EasyTracker reads its settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        log.d("activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        log.d("activityStop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> params) {
        log.d("send " + params);
    }
}
