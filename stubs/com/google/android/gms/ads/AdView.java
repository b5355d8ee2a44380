// Stand-in for AdMob's banner view, which can't be had here: no network and no ads; the layout
// draws it as a plain banner, and each request is written to the log under "AdView".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sedigital.selogutil.SELogUtil;

public class AdView extends View {

    private static final SELogUtil log = new SELogUtil(AdView.class);

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        log.d("loadAd, test devices " + request.getTestDevices());
    }
}
