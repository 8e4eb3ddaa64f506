/*
 * Stand-in for the RevMob ad SDK's fullscreen ad (the SDK is not served here): loading reports that
 * no ad was received, and showing does nothing.
 */
package com.revmob.ads.fullscreen;

import com.revmob.RevMobAdsListener;

public class RevMobFullscreen {

    public boolean autoshow = true;

    private final RevMobAdsListener mListener;

    public RevMobFullscreen(RevMobAdsListener listener) {
        mListener = listener;
    }

    public void load() {
        if (mListener != null)
            mListener.onRevMobAdNotReceived("no ads are served");
    }

    public void show() {
    }
}
