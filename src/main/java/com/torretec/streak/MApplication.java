/*
 * Keeps the running application as a static instance, bumps a stored launch count on every process
 * start, and holds the media store URL of a saved picture so other screens can read it later.
 */
package com.torretec.streak;

import android.app.Application;

import com.sedigital.selogutil.SELogUtil;
import com.torretec.streak.managers.store.StoreManager;

public class MApplication extends Application {

    private static final SELogUtil log = new SELogUtil(MApplication.class);

    private static MApplication sInstance;

    /* media store URL of the last picture saved without external storage */
    private String mSaveImgUrl;

    /**
     * Returns null until onCreate has run.
     */
    public static MApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // If the store returns 0 on a first launch, 1 is stored and logged.
        int launchCount = StoreManager.getLaunchCount() + 1;
        StoreManager.setLaunchCount(launchCount);
        log.d("launch count " + launchCount);
    }

    public String getSaveImgUrl() {
        return mSaveImgUrl;
    }

    public void setSaveImgUrl(String saveImgUrl) {
        mSaveImgUrl = saveImgUrl;
    }
}
