package com.mirelia.android.cutecut.musicpicker;

/**
 * One entry of the music picker: display name, path (relative to the assets for bundled music, a
 * file path for the device's music), duration in seconds and artist.
 */
public class MusicItem {
    private String name;
    private String path;
    /**
     * "Unknown" until setArtist is called.
     */
    private String artist = "Unknown";

    public MusicItem(String name, String path, float duration) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
