/*
 * Home screen that shows one row per project folder and turns row actions and button taps into
 * file operations on those folders. _loadProjects reads and sorts the folders, and every change to
 * them is followed by _refresh so the adapter shows the new state. Opening a project starts
 * MainActivity for a result, whose answer can trigger a refresh or reopen a project by name. New,
 * duplicated and imported projects get free names from _uniqueProjectName. Sending zips a folder
 * and shares it; importing unzips an archive chosen in ImportActivity.
 */
package com.mirelia.android.cutecut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import com.dialog.DialogRateAppNew;
import com.mirelia.android.cutecut.aveditor.ProjectManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Project list (home screen): lists the projects newest first, opens, creates, duplicates, deletes,
 * sends and imports them, and leads to the info screen.
 */
public class ProjectActivity extends CommonActicity implements ProjectItemListAdapter.OnOperationListener {
    /**
     * Request codes that onActivityResult uses to tell the two returning screens apart.
     */
    private static final int OPEN_PROJECT_REQUEST = 1;
    private static final int IMPORT_PROJECT_REQUEST = 2;

    private ProjectItemListAdapter listAdapter;
    private Button editButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);

        editButton = (Button) findViewById(R.id.edit_button_id);
        listAdapter = new ProjectItemListAdapter(this, _loadProjects(), 0, false);
        listAdapter.setOnOperationListener(this);
        ((ProjectPullDownListView) findViewById(R.id.project_listview_id)).setAdapter(listAdapter);
    }

    public void onNewClicked(View view) {
        // Starts from the localized default name and makes it unique, so a second new project gets
        // the base name plus " 2".
        String name = _uniqueProjectName(getString(R.string.project_new_name_text));
        ProjectManager projectManager = new ProjectManager();
        // Both saves must return nonzero before the list is refreshed and the project opened; &&
        // means saveProperties is not attempted when saveSegments returns 0.
        if (projectManager.saveSegments(this, name) != 0 && projectManager.saveProperties(this, name) != 0) {
            _refresh();
            _openProject(name, true);
        }
    }

    public void onEditClicked(View view) {
        // The label is read back from the adapter after the toggle, so it always matches the
        // current editing state.
        listAdapter.toggleEditing();
        editButton.setText(listAdapter.isEditing() ? R.string.project_done_button_text : R.string.project_edit_button_text);
    }

    public void onImportClicked(View view) {
        startActivityForResult(new Intent(this, ImportActivity.class), IMPORT_PROJECT_REQUEST);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
    }

    public void onInfoClicked(View view) {
        startActivity(new Intent(this, InfoActivity.class));
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
    }

    @Override
    public void onBackPressed() {
        // Back goes to DialogRateAppNew.showRate instead of the default handling, so this method
        // itself does not finish the activity.
        DialogRateAppNew.showRate(this);
    }

    @Override
    public void onClicked(ProjectItem item, int index) {
        _openProject(item.getName(), true);
    }

    @Override
    public void onDelete(ProjectItem item, int index) {
        // Removes the folder with everything inside, then reloads the list.
        Util.delete(new File(ProjectManager.projectDirectoryFromName(this, item.getName())));
        _refresh();
    }

    @Override
    public void onDuplicate(ProjectItem item, int index) {
        File source = new File(ProjectManager.projectDirectoryFromName(this, item.getName()));
        // The copy gets the source name made unique; duplicating "Trip" gives "Trip 2" if that
        // folder is free, otherwise "Trip 3", and so on.
        File target = new File(ProjectManager.projectDirectoryFromName(this, _uniqueProjectName(item.getName())));
        try {
            _copyFolder(source, target);
        } catch (IOException e) {
            // Copy errors are shown as a toast; the list is refreshed either way.
            Util.showTextMessage(this, e.getMessage());
        }
        _refresh();
    }

    @Override
    public void onSend(ProjectItem item, int index) {
        // The archive goes into the product directory, named after the project with the archive
        // extension; FileOutputStream replaces an earlier archive of the same name.
        File archive = new File(ProjectManager.productDirectory(this),
                item.getName() + "." + ProjectManager.ARCHIVE_PROJECT_FILE_EXTENSION);
        File folder = new File(ProjectManager.projectDirectoryFromName(this, item.getName()));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // An empty prefix stores entries relative to the project folder, so the archive holds
            // the folder's contents, not the folder itself.
            _zipFolder(folder, "", out);
        } catch (IOException e) {
            Util.showTextMessage(this, e.getMessage());
            // On a zip error nothing is shared.
            return;
        }
        // The FileProvider content URI and the read-grant flag below let the app chosen in the
        // chooser open the archive.
        Uri uri = FileProvider.getUriForFile(this, "com.mirelia.android.fileprovider", archive);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, item.getName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any data MainActivity sends back is handled, whatever the resultCode.
        if (requestCode == OPEN_PROJECT_REQUEST && data != null) {
            if (data.getBooleanExtra(MainActivity.EXTRA_PROJECT_MODIFIED, false)) {
                _refresh();
            }
            // A non-null name reopens that project without the fade transition.
            String reloadName = data.getStringExtra(MainActivity.EXTRA_RELOAD_PROJECT_NAME);
            if (reloadName != null) {
                _openProject(reloadName, false);
            }
        } else if (requestCode == IMPORT_PROJECT_REQUEST && resultCode == RESULT_OK && data != null) {
            File archive = new File(data.getStringExtra(ImportActivity.EXTRA_ARCHIVE_FILE));
            String name = archive.getName();
            // The archive's file name minus its last extension becomes the base name; "Trip.zip"
            // gives "Trip", or "Trip 2" if that is taken.
            File target = new File(ProjectManager.projectDirectoryFromName(this,
                    _uniqueProjectName(name.substring(0, name.lastIndexOf('.')))));
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    File file = new File(target, entry.getName());
                    // Folder entries are skipped because parents are created below for each file.
                    // An entry whose canonical path is not under the target folder, such as one
                    // named with "../", is skipped too, so extraction stays inside the new project
                    // folder.
                    if (entry.isDirectory() || !file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // The target folder itself is created here with the first file written, so an
                    // archive with no file entries leaves no folder behind.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // ZipInputStream reports end of data at the end of the current entry, so
                        // _copy writes just that entry's bytes.
                        _copy(in, out);
                    }
                }
            } catch (IOException e) {
                // Files already extracted before the error stay in place and show up after the
                // refresh below.
                Util.showTextMessage(this, e.getMessage());
            }
            _refresh();
        }
    }

    private void _openProject(String name, boolean animated) {
        Intent intent = new Intent(this, MainActivity.class);
        // The project name travels to MainActivity in the "PROJECT_NAME" extra.
        intent.putExtra("PROJECT_NAME", name);
        startActivityForResult(intent, OPEN_PROJECT_REQUEST);
        // 0 for both animation resources means no transition animation.
        overridePendingTransition(animated ? R.anim.fade_in : 0, animated ? R.anim.fade_out : 0);
    }

    private void _refresh() {
        listAdapter.refresh(_loadProjects(), 0);
    }

    /**
     * The project folders, newest first; the examples (marked by example.dat) carry no time and come
     * last, together.
     */
    private List<ProjectItem> _loadProjects() {
        List<ProjectItem> projects = new ArrayList<>();
        File[] folders = new File(ProjectManager.projectsDirectory(this)).listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    String name = folder.getName();
                    // Example folders get time 0, so they sort last. Other folders take the later
                    // of the folder's and the project file's modification times; lastModified
                    // gives 0 for a missing file.
                    long time = new File(folder, "example.dat").exists() ? 0
                            : Math.max(folder.lastModified(), new File(ProjectManager.projectFileFromName(this, name)).lastModified());
                    projects.add(new ProjectItem(name, time, new File(folder, "shot.jpg").getAbsolutePath()));
                }
            }
        }
        Collections.sort(projects, new Comparator<ProjectItem>() {
            @Override
            public int compare(ProjectItem a, ProjectItem b) {
                // The arguments are swapped for descending order; Collections.sort is stable, so
                // equal times such as the examples keep their listing order.
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        return projects;
    }

    private String _uniqueProjectName(String base) {
        String name = base;
        // Tries base, then "base 2", "base 3" and so on, returning the first name whose folder
        // does not exist.
        for (int i = 2; new File(ProjectManager.projectDirectoryFromName(this, name)).exists(); i++) {
            name = base + " " + i;
        }
        return name;
    }

    private void _copyFolder(File source, File target) throws IOException {
        // Creates the target, recurses into subfolders and copies files through
        // Util.copyFilesToPath; the first failed file throws and stops the rest of the copy.
        target.mkdirs();
        File[] files = source.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    _copyFolder(file, new File(target, file.getName()));
                } else if (!Util.copyFilesToPath(this, file.getPath(), new File(target, file.getName()).getPath())) {
                    throw new IOException("Cannot copy " + file.getName());
                }
            }
        }
    }

    private static void _zipFolder(File folder, String prefix, ZipOutputStream out) throws IOException {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Each subfolder adds its name and "/" to the prefix, so a file b.jpg in
                    // subfolder a becomes entry "a/b.jpg".
                    _zipFolder(file, prefix + file.getName() + "/", out);
                } else {
                    out.putNextEntry(new ZipEntry(prefix + file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        _copy(in, out);
                    }
                    out.closeEntry();
                }
            }
        }
    }

    private static void _copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at end of stream; both streams stay open for the caller to
        // close.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
