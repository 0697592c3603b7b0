/*
 * Robolectric tests of the music picker activity. The first test opens the Welcome project, starts
 * the picker from the empty gutter button's dialog and checks the launch intent. It builds the
 * picker from that intent, clicks the Calm Tone row and checks the result extras. It then feeds
 * the result back to the editor, which is expected to add a third segment, a music segment whose
 * file is copied into the project folder. The second test starts the picker on its own and checks
 * that an empty device list shows the no-items text.
 */
package com.mirelia.android.cutecut.musicpicker;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mirelia.android.cutecut.GutterAreaScrollView;
import com.mirelia.android.cutecut.MainActivity;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.Segment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {
    @Before
    public void setUp() throws Exception {
        prepareDevice();
    }

    @Test
    public void pickingABundledTrackAddsItAsMusicOfItsLength() throws Exception {
        MainActivity main = openProject(startProjectList(), "Welcome");
        ((GutterAreaScrollView) field(main, "gutterAreaScrollView")).emptyButton().performClick();
        // Item index 4 of the latest dialog is expected to start the picker, with request code 3,
        // for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        assertEquals(MusicPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        // The picker is built from the captured intent, so it sees the same extras that the editor
        // sent.
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class, request.intent).setup().get();
        loop(100);
        View root = picker.getWindow().getDecorView();
        // The bundled list is expected to have rows, so the no-items text stays invisible.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.no_items_textview_id).getVisibility());
        View row = findText(root, "Calm Tone");
        ListView list = (ListView) root.findViewById(R.id.listview_id);
        // The row is found by its text, and its adapter position is looked up from the view before
        // the click.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The path is relative and names the bundled track; the artist is expected as "Unknown".
        assertEquals("music/Calm Tone.wav", result.getStringExtra("EXTRA_MUSIC_PATH"));
        assertEquals("Calm Tone", result.getStringExtra("EXTRA_MUSIC_TITLE"));
        assertEquals("Unknown", result.getStringExtra("EXTRA_MUSIC_ARTIST"));

        // The result is handed back to the editor as if the picker had finished for the same
        // request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        List<Segment> segments = main.segmentGetManager(null).getSegments();
        // The test polls for up to 10 s until there is a third segment and its state reaches 4.
        assertTrue(waitFor(() -> segments.size() == 3 && segments.get(2).getState() == 4, 10000));
        MusicSegment music = (MusicSegment) segments.get(2);
        assertEquals("Calm Tone", music.title());
        assertEquals(3.0f, music.rangeDuration(), 0.05f);
        // The copy is named after the bundled path with "/" turned into "_", placed in the project
        // folder and expected to be non-empty.
        assertEquals(new File(projectDir("Welcome"), "music_Calm Tone.wav").getPath(), music.file());
        assertTrue(new File(music.file()).length() > 0);
    }

    @Test
    public void anEmptyDeviceListShowsTheNoItemsText() throws Exception {
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
        loop(100);
        View root = picker.getWindow().getDecorView();
        // Switching to the local list is expected to show no tracks in this test environment.
        findText(root, picker.getString(R.string.music_picker_local_text)).performClick();
        loop(100);
        assertEquals(0, ((ListView) root.findViewById(R.id.listview_id)).getCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_items_textview_id).getVisibility());
    }
}
