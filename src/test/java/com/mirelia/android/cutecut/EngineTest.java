/*
 * Drives the editor end to end against project files written to disk. openDemo lays out a project
 * directory with media, properties and a segment list, then opens it through the project list. The
 * tests check what loading and exporting produce. The export tests share startExport, which needs
 * an opened MainActivity and leaves an export running. The tests detect the end of the export by
 * polling the private exporting flag. They check the result both in the dialog or toast shown and
 * in the files left in the projects and export directories.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * One movie, one music and one voice segment, each on its own track and each naming a file
     * that openDemo creates. The tests read them back in this order: index 0 is the movie, 1 the
     * song and 2 the voice.
     */
    private static final String CLIPS = "<Segment Type=\"MOVIE\" UId=\"m\" TrackId=\"1\" File=\"clip.mp4\" />"
            + "<Segment Type=\"MUSIC\" UId=\"s\" TrackId=\"2\" File=\"song.m4a\" Title=\"Song\" />"
            + "<Segment Type=\"VOICE\" UId=\"v\" TrackId=\"3\" File=\"voice.wav\" MeterValues=\"0.1,0.4,0.2\" />";

    @Before
    public void setUp() throws Exception {
        prepareDevice();
    }

    /** Writes project "Demo" with the media and the given segments, and opens it from the list. */
    private static MainActivity openDemo(String segments) throws Exception {
        File dir = projectDir("Demo");
        // broken.mp4 is written as well, so the fourth segment in the first test names a file that
        // exists but is still marked failed when opened.
        for (String name : new String[] {"clip.mp4", "song.m4a", "voice.wav", "broken.mp4"}) {
            media(name, dir, name);
        }
        String head = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>";
        try (FileWriter w = new FileWriter(new File(dir, "properties.xml"))) {
            w.write(head + "<Properties version=\"3.0\" direction=\"1\" resolution=\"1\" frameRate=\"30.0\" />");
        }
        try (FileWriter w = new FileWriter(new File(dir, "project.xml"))) {
            // The caller's segment elements go inside the Project root as given, so a malformed
            // fragment makes the whole project.xml malformed.
            w.write(head + "<Project>" + segments + "</Project>");
        }
        return openProject(startProjectList(), "Demo");
    }

    /** Share → first quality of the list; returns once the export is running. */
    private static void startExport(MainActivity main) throws Exception {
        // Needs an editor already opened by openDemo; the first item of the quality dialog is
        // chosen.
        main.findViewById(R.id.share_button_id).performClick();
        AlertDialog qualities = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(qualities).clickOnItem(0);
        // The 300 ms loop lets the chosen quality start the export before the progress indicator
        // is checked through its private field.
        loop(300);
        assertTrue(((SVProgressHUD) field(main, "exportingProgressHUD")).isShowing());
    }

    @Test
    public void openingGivesEachClipItsFileDurationAndMarksAnUnreadableFile() throws Exception {
        MainActivity main = openDemo(CLIPS
                + "<Segment Type=\"MOVIE\" UId=\"b\" TrackId=\"4\" File=\"broken.mp4\" RangeDuration=\"2.0\" />");
        List<Segment> segments = main.segmentGetManager(null).getSegments();
        assertEquals(4, segments.size());
        assertEquals(4.0f, segments.get(0).rangeDuration(), 0.05f);
        assertEquals(12.5f, segments.get(1).rangeDuration(), 0.05f);
        assertEquals(1.5f, segments.get(2).rangeDuration(), 0.05f);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, segments.get(i).getFail());
        }
        MovieSegment broken = (MovieSegment) segments.get(3);
        assertEquals(Segment.SEGMENT_FAIL_REASON_GENERAL, broken.getFail());
        // Its declared RangeDuration of 2.0 does not prevent the failure mark, and the broken
        // movie reports neither a video nor an audio stream.
        assertFalse(broken.hasVideo() || broken.hasAudio());
    }

    @Test
    public void exportMovesTheMovieOutOfTheProjectsAndShowsTheSavedDialog() throws Exception {
        MainActivity main = openDemo(CLIPS);
        startExport(main);
        // Polls the private exporting flag for up to 20 s; its turning false is the only sign the
        // test uses that the export has ended.
        assertTrue(waitFor(() -> !(Boolean) field(main, "exporting"), 20000));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Movie Saved", shadowOf(saved).getTitle().toString());
        String message = shadowOf(saved).getMessage().toString();
        // Everything after the first newline of the dialog message is taken as the saved file's
        // path.
        File movie = new File(message.substring(message.indexOf('\n') + 1));
        assertEquals(new File(ProjectManager.exportDirectory(main)), movie.getParentFile());
        assertTrue(movie.getName().startsWith("Demo ") && movie.length() > 0);
        assertTrue(new String(java.nio.file.Files.readAllBytes(movie.toPath()), "UTF-8")
                .contains("output 1280x720 video 10000000 bps 30 fps audio 44100 Hz 2 ch 256000 bps"));
        // After the movie reaches the export directory, no file named export-1.mp4 may remain in
        // the projects directory.
        assertFalse(new File(ProjectManager.projectsDirectory(main), "export-1.mp4").exists());
    }

    @Test
    public void cancellingTheExportLeavesNoFile() throws Exception {
        MainActivity main = openDemo(CLIPS);
        startExport(main);
        // Back during an export opens a confirmation dialog, and its positive button confirms the
        // cancel.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !(Boolean) field(main, "exporting"), 20000));
        assertEquals("Export canceled.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ProjectManager.projectsDirectory(main), "export-1.mp4").exists());
        String[] exported = new File(ProjectManager.exportDirectory(main)).list();
        // File.list returns null when the export directory does not exist, which counts here as
        // zero files.
        assertEquals(0, exported == null ? 0 : exported.length);
    }
}
