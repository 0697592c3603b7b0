// Stand-in for the media picker library's options: photos by default, videos via the Builder.
package vn.tungdx.mediapicker;

public class MediaOptions {
    private final boolean video;

    private MediaOptions(boolean video) {
        this.video = video;
    }

    public static MediaOptions createDefault() {
        return new MediaOptions(false);
    }

    public boolean isVideo() {
        return video;
    }

    public static class Builder {
        private boolean video;

        public Builder selectVideo() {
            video = true;
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(video);
        }
    }
}
