// Stand-in for an injected interstitial-ad hook: shows no ad and lets the caller go on.
package com.jins.quinn;

import android.app.Activity;

public class confix {
    public static void loadAndshow(Activity activity, String placement) {
    }
}
