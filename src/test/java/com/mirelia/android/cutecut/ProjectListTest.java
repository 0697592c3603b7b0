/*
 * Robolectric tests of the project list: the first launch that copies the Welcome example, the
 * storage permission path, creating, deleting, duplicating, sending and importing projects, and
 * the info screen's pro offer. Each test starts the list after prepareDevice and works its
 * buttons. An activity the list starts is followed by building it with Robolectric from the
 * recorded intent, and its result goes back through receiveResult. Outcomes are checked on disk
 * under projectDir and in the list's views through findText.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
    /**
     * No list is started here, so each test chooses how it launches.
     */
    @Before
    public void setUp() throws Exception {
        prepareDevice();
    }

    @Test
    public void firstLaunchCopiesTheExampleAndListsIt() throws Exception {
        ProjectActivity list = startProjectList();
        assertTrue(new File(projectDir("Welcome"), "project.xml").exists());
        assertNotNull(findText(list.getWindow().getDecorView(), "Welcome"));
        MainActivity main = openProject(list, "Welcome");
        // The example project holds two segments.
        assertEquals(2, main.segmentGetManager(null).getSegments().size());
    }

    @Test
    public void firstLaunchDeniedStorageCopiesTheExampleOnceGranted() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // With storage denied, the launch screen asks for the permission, which Robolectric
        // records as a started activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launch).getNextStartedActivity().getAction());
        // Answering request code 1 with a denial makes the launch screen finish.
        launch.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(launch.isFinishing());
        // The device is prepared again and the list started, and the example is expected to be
        // copied on this later start.
        prepareDevice();
        startProjectList();
        assertTrue(new File(projectDir("Welcome"), "project.xml").exists());
    }

    @Test
    public void newProjectOpensTheEditor() throws Exception {
        ProjectActivity list = startProjectList();
        list.findViewById(R.id.new_button_id).performClick();
        // The project folder with properties.xml exists as soon as new is pressed, before the
        // editor opens.
        assertTrue(new File(projectDir("My Movie"), "properties.xml").exists());
        MainActivity main = followToEditor(list);
        // The editor gets the project to open from the PROJECT_NAME extra.
        assertEquals("My Movie", main.getIntent().getStringExtra("PROJECT_NAME"));
        assertEquals(0, main.segmentGetManager(null).getSegments().size());
        returnToList(list, main);
        assertNotNull(findText(list.getWindow().getDecorView(), "My Movie"));
    }

    @Test
    public void deleteRemovesTheProject() throws Exception {
        ProjectActivity list = startProjectList();
        // Edit mode shows the per-tile buttons that tileView looks up.
        list.findViewById(R.id.edit_button_id).performClick();
        tileView(list, "Welcome", R.id.body_delete_button_1_id).performClick();
        loop(100);
        assertFalse(projectDir("Welcome").exists());
        assertNull(findText(list.getWindow().getDecorView(), "Welcome"));
    }

    @Test
    public void duplicateCopiesTheProject() throws Exception {
        ProjectActivity list = startProjectList();
        list.findViewById(R.id.edit_button_id).performClick();
        tileView(list, "Welcome", R.id.body_duplicate_button_1_id).performClick();
        loop(100);
        // The copy is named with " 2" added and gets a byte-identical project.xml.
        assertArrayEquals(Files.readAllBytes(new File(projectDir("Welcome"), "project.xml").toPath()),
                Files.readAllBytes(new File(projectDir("Welcome 2"), "project.xml").toPath()));
        assertNotNull(findText(list.getWindow().getDecorView(), "Welcome 2"));
    }

    @Test
    public void sendThenImportGivesTheProjectBack() throws Exception {
        ProjectActivity list = startProjectList();
        list.findViewById(R.id.edit_button_id).performClick();
        tileView(list, "Welcome", R.id.body_send_button_1_id).performClick();
        // Sending opens a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT; the archive
        // it shares is written to productDirectory as the project name plus .cutecutproject.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(ProjectManager.productDirectory(list), "Welcome.cutecutproject").exists());
        // The original is deleted, so the project that comes back can only come from the archive.
        tileView(list, "Welcome", R.id.body_delete_button_1_id).performClick();

        assertTrue(importFirstArchive(list).isFinishing());
        assertNotNull(findText(list.getWindow().getDecorView(), "Welcome"));
        MainActivity main = openProject(list, "Welcome");
        assertEquals(2, main.segmentGetManager(null).getSegments().size());
    }

    @Test
    public void importKeepsTheDotsInAnArchivesName() throws Exception {
        ProjectActivity list = startProjectList();
        list.findViewById(R.id.edit_button_id).performClick();
        tileView(list, "Welcome", R.id.body_send_button_1_id).performClick();
        // A name with a dot checks that only the final .cutecutproject is stripped: "Trip
        // 1.5.cutecutproject" has to list and import as "Trip 1.5".
        File archive = new File(ProjectManager.productDirectory(list), "Trip 1.5.cutecutproject");
        assertTrue(new File(ProjectManager.productDirectory(list), "Welcome.cutecutproject").renameTo(archive));

        ImportActivity importer = importFirstArchive(list);
        assertNotNull(findText(importer.findViewById(R.id.listview_id), "Trip 1.5"));
        // The chosen archive's full path comes back in EXTRA_ARCHIVE_FILE.
        assertEquals(archive, new File(shadowOf(importer).getResultIntent().getStringExtra(ImportActivity.EXTRA_ARCHIVE_FILE)));
        assertTrue(new File(projectDir("Trip 1.5"), "project.xml").exists());
    }

    @Test
    public void infoShowsTheFreeVersionAndRefusedBillingLeavesProOff() throws Exception {
        ProjectActivity list = startProjectList();
        list.findViewById(R.id.info_button_id).performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TextView version = (TextView) info.findViewById(R.id.version_textview_id);
        assertTrue(version.getText().toString().endsWith(" free"));
        info.findViewById(R.id.pro_upgrade_textview_id).performClick();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer tries billing; the toast then reports that billing is unavailable,
        // and pro stays off.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop(200);
        assertEquals("Billing is not available (stand-in)", ShadowToast.getTextOfLatestToast());
        assertFalse(Util.isProPurchased(info));
        assertTrue(version.getText().toString().endsWith(" free"));
    }

    /** Opens the import screen from the list, taps its first archive and hands the result back to the list. */
    private static ImportActivity importFirstArchive(ProjectActivity list) throws Exception {
        list.findViewById(R.id.import_button_id).performClick();
        // The import screen is started for a result; the same intent builds it and later carries
        // its result back.
        Intent importIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, importIntent).setup().get();
        ListView archives = (ListView) importer.findViewById(R.id.listview_id);
        // Clicks position 0 with id 0 through the list itself, like a tap on the first archive.
        archives.performItemClick(archives.getChildAt(0), 0, 0);
        shadowOf(list).receiveResult(importIntent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
        loop(100);
        return importer;
    }
}
