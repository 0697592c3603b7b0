/*
 * Drives the editor through the same taps a user would, under Robolectric, and checks what each
 * action leaves in the project files, the activity results and the dialogs shown. Each test starts
 * the project list through the shared support helpers, opens a project's editor and hands every
 * finished screen's result back to the screen that started it. That hand-off has to be done by the
 * test, because Robolectric does not deliver activity results itself. The app's own threads run in
 * real time, so the checks poll with waitFor or run the main looper with loop before asserting.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorSettingsTest {
    @Before
    public void setUp() throws Exception {
        // Grants the storage and audio permissions and installs the device fonts and the
        // MediaPlayer info before any activity is built.
        prepareDevice();
    }

    /** A project of one photo shown for the given seconds, last changed long ago. */
    private static void photoProject(String name, float seconds) throws Exception {
        // Files go in the folder the app looks in for the project name, so the project list shows
        // the project as one of its tiles.
        File dir = projectDir(name);
        media("photo.png", dir, "photo.png");
        write(new File(dir, "properties.xml"), "<Properties version=\"3.0\" direction=\"1\" resolution=\"1\" frameRate=\"30.0\"/>");
        write(new File(dir, "project.xml"), "<Project><Segment Type=\"IMAGE\" UId=\"p1\" TrackId=\"1\" TimeStamp=\"1.7E12\""
                + " RangeStart=\"0.0\" RangeDuration=\"" + seconds + "\" File=\"photo.png\"/></Project>");
        // Backdates every file and the folder, so the list shows no "today" tile until the editor
        // saves.
        for (File f : dir.listFiles()) {
            f.setLastModified(1500000000000L);
        }
        dir.setLastModified(1500000000000L);
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Taps the editor's settings button and builds the settings screen it started. */
    private static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.settings_button_id).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The editor starts the settings screen for result with request code 5, and tapDone's
        // hand-back depends on that request.
        assertEquals(5, started.requestCode);
        // Builds the screen from the exact intent the editor started, so its getIntent() can later
        // be matched to that request.
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    /** Taps Done on the settings screen and hands its result to the editor. */
    private static void tapDone(MainActivity main, SettingsActivity settings) throws Exception {
        settings.findViewById(R.id.done_button_id).performClick();
        assertTrue(settings.isFinishing());
        // Robolectric looks up the pending request by this intent, then calls the editor's
        // onActivityResult with the settings result.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Runs the main looper so the editor's result handling and the work it posts can finish.
        loop(200);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void settingsAreAppliedAndSavedWithTheProject() throws Exception {
        ProjectActivity list = startProjectList();
        MainActivity main = openProject(list, "Welcome");
        SettingsActivity s = openSettings(main);
        s.findViewById(R.id.resolution_sd_layout_id).performClick();
        s.findViewById(R.id.orientation_portrait_layout_id).performClick();
        s.findViewById(R.id.fixed_cover_layout_id).performClick();
        s.findViewById(R.id.frame_rate_layout_id).performClick();
        // In the frame-rate list, item 2 is the one the assertions below expect to give 25 fps.
        shadowOf(latestDialog()).clickOnItem(2);
        s.findViewById(R.id.background_color_layout_id).performClick();
        ((ViewGroup) s.findViewById(R.id.colors_row1_layout_id)).getChildAt(0).performClick();
        tapDone(main, s);

        // The editor must hold the new values at once, before anything is saved.
        ProjectManager pm = main.segmentGetManager(null);
        assertEquals(0, pm.getResolution());
        assertFalse(pm.isLandscape());
        assertTrue(pm.isFixCoverImage());
        assertEquals(25f, pm.getFrameRate(), 0);
        assertEquals(0xffffffff, pm.getBackgroundColor());
        // For SD in portrait the editor's video size is 480 wide by 640 high.
        Util.Size videoSize = field(main, "videoSize");
        assertEquals(480, (int) videoSize.width);
        assertEquals(640, (int) videoSize.height);
        // Back saves the project, so properties.xml is read only after returning to the list.
        returnToList(list, main);
        String props = read(new File(projectDir("Welcome"), "properties.xml"));
        for (String saved : new String[] {"direction=\"0\"", "resolution=\"0\"", "frameRate=\"25.0\"",
                "fixCoverImage=\"1\"", "backgroundColor=\"#ffffffff\"", "hw=\"1\""}) {
            assertTrue(props, props.contains(saved));
        }
    }

    @Test
    public void changingHardwareAccelerationReloadsTheProject() throws Exception {
        ProjectActivity list = startProjectList();
        MainActivity main = openProject(list, "Welcome");
        SettingsActivity s = openSettings(main);
        s.findViewById(R.id.hw_acceleration_layout_id).performClick();
        tapDone(main, s);
        assertFalse(main.segmentGetManager(null).isHardwareAcceleration());
        // The reload question appears only after the looper has run the editor's work for a while.
        loop(1000);
        AlertDialog ask = latestDialog();
        assertEquals(app().getString(R.string.main_ask_reload_project_message_text),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting saves the project with hw="0", finishes the editor and names the project in
        // the result.
        assertTrue("editor did not close", waitFor(main::isFinishing, 20000));
        assertEquals("Welcome", shadowOf(main).getResultIntent().getStringExtra(MainActivity.EXTRA_RELOAD_PROJECT_NAME));
        assertTrue(read(new File(projectDir("Welcome"), "properties.xml")).contains("hw=\"0\""));
        // The list's pending request is the intent it used to open the editor, and the reload
        // result is matched to it.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(open, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        // Handling that result makes the list start the editor again, and followToEditor builds it
        // and waits for the project to open.
        MainActivity reopened = followToEditor(list);
        assertEquals("Welcome", reopened.getIntent().getStringExtra("PROJECT_NAME"));
        assertFalse(reopened.segmentGetManager(null).isHardwareAcceleration());
    }

    @Test
    public void editsAreAutosavedAndBackSavesAndListsTheProjectAsChanged() throws Exception {
        // The project is one four-second photo, backdated.
        photoProject("Trip", 4);
        ProjectActivity list = startProjectList();
        String today = app().getString(R.string.project_today_text);
        // Before any edit, no tile carries the "today" label.
        assertNull(findText(list.getWindow().getDecorView(), today));
        MainActivity main = openProject(list, "Trip");
        SettingsActivity s = openSettings(main);
        s.findViewById(R.id.resolution_square_layout_id).performClick();
        tapDone(main, s);
        File props = new File(projectDir("Trip"), "properties.xml");
        // The square resolution is written as resolution="2" by the autosave while the editor
        // stays open, and the wait allows up to 40 s of real time.
        assertTrue("no autosave", waitFor(() -> read(props).contains("resolution=\"2\""), 40000));
        assertFalse(main.isFinishing());

        s = openSettings(main);
        s.findViewById(R.id.fixed_cover_layout_id).performClick();
        tapDone(main, s);
        // The second change is not waited for, so only the save made on Back can put fixCoverImage
        // into the file.
        returnToList(list, main);
        // The result flags the project as modified, and the list then shows its tile as changed
        // today.
        assertTrue(shadowOf(main).getResultIntent().getBooleanExtra(MainActivity.EXTRA_PROJECT_MODIFIED, false));
        assertTrue(read(props).contains("fixCoverImage=\"1\""));
        assertTrue(read(new File(projectDir("Trip"), "project.xml")).contains("photo.png"));
        assertNotNull(findText(list.getWindow().getDecorView(), today));
    }

    @Test
    public void freeExportKeepsTheWatermarkAndSharesTheSavedMovie() throws Exception {
        // A 40-second photo project.
        photoProject("Long", 40);
        MainActivity main = openProject(startProjectList(), "Long");
        main.findViewById(R.id.share_button_id).performClick();
        AlertDialog ask = latestDialog();
        // For a user without the purchase, sharing first asks about buying, and the positive
        // button goes on with the export.
        assertEquals(app().getString(R.string.main_ask_purchase_message_text), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop(100);
        AlertDialog qualities = latestDialog();
        ListAdapter entries = qualities.getListView().getAdapter();
        // The quality list offers three entries, in the order high, medium, low.
        assertEquals(3, entries.getCount());
        int[] names = {R.string.main_export_quality_high_quality_text, R.string.main_export_quality_medium_quality_text,
                R.string.main_export_quality_low_quality_text};
        for (int i = 0; i < 3; i++) {
            assertEquals(app().getString(names[i]), entries.getItem(i));
        }
        shadowOf(qualities).clickOnItem(0);
        String savedTitle = app().getString(R.string.main_export_saved_to_album_success_title);
        // Polls until the latest dialog's title is the saved-to-album one, for up to 20 s of real
        // time.
        assertTrue("export did not end", waitFor(() -> savedTitle.equals(shadowOf(latestDialog()).getTitle().toString()), 20000));
        AlertDialog saved = latestDialog();
        String message = shadowOf(saved).getMessage().toString();
        // The saved dialog's message gives the movie's path after its first line break.
        File movie = new File(message.substring(message.indexOf('\n') + 1));
        // The movie is in the app's export folder and its name starts with the project name and a
        // space.
        assertEquals(ProjectManager.exportDirectory(app()), movie.getParent());
        assertTrue(movie.getName().startsWith("Long "));
        byte[] bytes = Files.readAllBytes(movie.toPath());
        assertTrue(new String(bytes, "UTF-8").contains("option 0"));

        // The negative button on the saved dialog shares the movie.
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        loop(100);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The movie is sent as a content URI, not as a file path.
        assertEquals("content", uri.getScheme());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Reading through the content resolver proves the URI serves the very bytes saved on disk.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            for (int b = in.read(); b >= 0; b = in.read()) {
                received.write(b);
            }
        }
        assertArrayEquals(bytes, received.toByteArray());
    }

    /** Shares at the first quality and waits until the export's last dialog is up. */
    private static AlertDialog exportFirstQuality(MainActivity main, AlertDialog before) throws Exception {
        // The first item of the dialog that opens is the first quality; no purchase question is
        // expected here, as the second test run below also relies on.
        main.findViewById(R.id.share_button_id).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        // Waiting for a dialog other than before, and for the exporting flag to clear, keeps a
        // second export from returning the first export's dialog. Passing null accepts any dialog.
        assertTrue("export did not end", waitFor(() -> latestDialog() != before && !(Boolean) field(main, "exporting"), 20000));
        return latestDialog();
    }

    @Test
    public void aReExportWhoseMovieCannotBeSavedShowsOnlyTheError() throws Exception {
        photoProject("Twice", 2);
        MainActivity main = openProject(startProjectList(), "Twice");
        AlertDialog saved = exportFirstQuality(main, null);
        assertEquals(app().getString(R.string.main_export_saved_to_album_success_title), shadowOf(saved).getTitle().toString());
        // Empties and removes the export folder, then puts a plain file at its path, so the second
        // movie has nowhere to be saved.
        File videos = new File(ProjectManager.exportDirectory(app()));
        for (File f : videos.listFiles()) {
            f.delete();
        }
        videos.delete();
        write(videos, "not a folder");
        AlertDialog last = exportFirstQuality(main, saved);
        // The last dialog after the second export is the failure one, not a saved dialog.
        assertEquals(app().getString(R.string.main_export_failed_title_text), shadowOf(last).getTitle().toString());
    }

    @Test
    public void proPurchaseIsRefusedAndRestoreFindsNothing() throws Exception {
        MainActivity main = openProject(startProjectList(), "Welcome");
        View pro = main.findViewById(R.id.pro_button_id);
        pro.performClick();
        // The positive button of the pro dialog starts a purchase, which fails under the test.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop(200);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Some toast appears, but it is not the purchase-succeeded one, and the pro button stays
        // visible.
        assertNotEquals(app().getString(R.string.main_pro_upgrade_purchased_ok_text), ShadowToast.getTextOfLatestToast());
        assertFalse(Util.isProPurchased(main));
        assertEquals(View.VISIBLE, pro.getVisibility());

        pro.performClick();
        // The negative button restores purchases, and with none found it shows the no-item toast.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        loop(200);
        assertEquals(app().getString(R.string.main_pro_upgrade_no_item_to_restore_text), ShadowToast.getTextOfLatestToast());
        assertFalse(Util.isProPurchased(main));
        assertEquals(View.VISIBLE, pro.getVisibility());
    }

    /** The tip shown over the editor, or null. */
    private static View tip(Activity activity) {
        // Tips are added as children of the activity's content frame, so only that frame's direct
        // children are searched.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Tooltip.TooltipView) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aTappedTipStaysHiddenUntilTheInfoScreenTurnsTipsBackOn() throws Exception {
        ProjectActivity list = startProjectList();
        MainActivity main = openProject(list, "Welcome");
        // The first tip shows only after the looper has run for a while.
        loop(1500);
        View tip = tip(main);
        assertNotNull(((Tooltip.TooltipView) tip).findViewOfId(R.id.help_textview_0_id));
        View bubble = ((ViewGroup) tip).getChildAt(0);
        // A single ACTION_DOWN one pixel inside the bubble's top-left corner counts as a touch on
        // the tip, and the tip closes.
        tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bubble.getLeft() + 1, bubble.getTop() + 1, 0));
        loop(100);
        assertNull(tip(main));
        returnToList(list, main);
        main = openProject(list, "Welcome");
        loop(1500);
        // After the editor is reopened, the touched tip stays hidden, so the dismissal was stored.
        assertNull(tip(main));
        returnToList(list, main);

        list.findViewById(R.id.info_button_id).performClick();
        Activity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The tip image on the info screen turns the tips back on, so the next opening shows a tip
        // again.
        info.findViewById(R.id.tip_imageview_id).performClick();
        main = openProject(list, "Welcome");
        loop(1500);
        assertNotNull(tip(main));
    }
}
