package com.Mivorio.suara.mobilelegend;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this program: there is no ad SDK and no ad
 * network, so no ad is ever loaded and each screen's contentAdLayout stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the layout; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would refresh the loaded ads; there are none. */
    public static void refresh() {
    }
}
