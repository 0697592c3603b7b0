// Stand-in for the media picker library's picked item: a file path on the device.
package vn.tungdx.mediapicker;

import android.content.Context;

public class MediaItem {
    private final String path;

    public MediaItem(String path) {
        this.path = path;
    }

    /**
     * Context is ignored here; the library resolves the picked item's content URI through it.
     */
    public String getPathOrigin(Context context) {
        return path;
    }
}
