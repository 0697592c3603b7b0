/*
 * Shows one MusicPickerListFragment at a time, built for the source chosen by index into
 * MUSIC_SOURCES, and when the fragment reports a selection, returns its path, title, artist and
 * type to the caller with RESULT_OK, then finishes with a slide-down transition.
 */
package com.mirelia.android.cutecut.musicpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirelia.android.cutecut.CommonActicity;
import com.mirelia.android.cutecut.R;

/**
 * Picks a track from the bundled music, the bundled sound effects or the device's music, and
 * returns it to the editor: EXTRA_MUSIC_TYPE 1 for a bundled asset path, 0 for a file path.
 */
public class MusicPickerActivity extends CommonActicity implements MusicPickerListFragment.OnFragmentInteractionListener {
    /**
     * Index 0 is "music", 1 is "soundfx", 2 the empty string; view tags must be "0" to "2".
     */
    private static final String[] MUSIC_SOURCES = {"music", "soundfx", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_picker);
        // Only on first creation; after recreation the fragment manager restores the shown
        // fragment.
        if (savedInstanceState == null) {
            _showSource(0);
        }
    }

    public void onSourceClicked(View view) {
        // A non-numeric tag throws NumberFormatException; a number out of range throws in
        // _showSource.
        _showSource(Integer.parseInt((String) view.getTag()));
    }

    public void onCancelClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after finishing so the closing screen slides out downward.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    @Override
    public void onProductMusicSelected(String path, String name, String artistName) {
        // Type 1 marks a bundled asset path.
        _finishWithMusic(path, name, artistName, 1);
    }

    @Override
    public void onLocalMusicSelected(String path, String name, String artistName) {
        // Type 0 marks a file path on the device.
        _finishWithMusic(path, name, artistName, 0);
    }

    private void _showSource(int index) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_id, MusicPickerListFragment.newInstance(MUSIC_SOURCES[index]))
                .commit();
    }

    private void _finishWithMusic(String path, String name, String artistName, int type) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_MUSIC_PATH", path);
        intent.putExtra("EXTRA_MUSIC_TITLE", name);
        intent.putExtra("EXTRA_MUSIC_ARTIST", artistName);
        intent.putExtra("EXTRA_MUSIC_TYPE", type);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }
}
