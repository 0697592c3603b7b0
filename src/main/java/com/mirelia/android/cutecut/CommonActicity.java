package com.mirelia.android.cutecut;

import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.WindowManager;

/**
 * Base of the app's screens: screen size and the system fullscreen mode, which is set again
 * after a configuration change from what fullscreenPreviewOn() answers.
 */
public class CommonActicity extends AppCompatActivity {

    // subclasses showing a fullscreen preview answer true
    protected boolean fullscreenPreviewOn() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after every change, so the status bar follows fullscreenPreviewOn() in the new
        // orientation.
        toggleFullscreen(fullscreenPreviewOn());
    }

    // current display size in pixels, in the current orientation
    public Util.Size getScreenSizeInPixels() {
        android.graphics.Point size = new android.graphics.Point();
        Display display = getWindowManager().getDefaultDisplay();
        // getRealSize (API 17+) includes the system bars. getSize on older devices leaves out
        // decor areas, so the size can come out smaller there.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        // Follows the orientation: a 1080 x 1920 phone held sideways gives 1920 x 1080.
        return new Util.Size(size.x, size.y);
    }

    // hides or shows the status bar
    public void toggleFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
