/*
 * Stand-in for the RevMob ad SDK's banner (the SDK is not served here): an empty frame, no ad in it.
 */
package com.revmob.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class RevMobBanner extends FrameLayout {

    public RevMobBanner(Context context) {
        super(context);
    }
}
