/*
 * Lists saved project archives found in the products directory, newest first. The chosen archive's
 * path goes back to the caller in EXTRA_ARCHIVE_FILE with RESULT_OK. Names are shown without the
 * extension, so selecting and deleting both depend on the ".cutecutproject" suffix matching the
 * file on disk. A long press offers deletion, and the list and the empty message change only when
 * the file is actually deleted. Cancel, back and selection all play the same slide-out animation.
 */
package com.mirelia.android.cutecut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import java.io.File;
import java.util.ArrayList;

public class ImportActivity extends CommonActicity {

    static public final String EXTRA_ARCHIVE_FILE = "EXTRA_ARCHIVE_FILE";

    private Button cancelButton;
    private TextView noProjectsTextView;
    private ArrayList<ProjectItem> projects;
    private ListView listView;
    private ImportListAdapter listAdapter;
    /**
     * Adds a single delete item with id 0, which is the id onContextItemSelected checks for.
     */
    private View.OnCreateContextMenuListener longClickContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.add(Menu.NONE, 0, 0, getString(R.string.archive_delete_item_text));
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            Intent i = new Intent();
            // Rebuilds the path from the display name plus the ".cutecutproject" suffix.
            String archiveFile  = ProjectManager.productDirectory(ImportActivity.this) + "/" + projects.get(pos).getName() + ".cutecutproject";
            // The result intent carries only the path. overridePendingTransition after finish
            // replaces the default exit animation.
            i.putExtra(EXTRA_ARCHIVE_FILE, archiveFile);
            setResult(RESULT_OK, i);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        }
    };
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int pos, long l) {
            // The popup is anchored to the pressed row. pos is captured when the menu opens and
            // used as an index when the item is clicked. Returning true stops the press from also
            // counting as a click.
            PopupMenu popupMenu = new PopupMenu(ImportActivity.this, view);
            popupMenu.getMenu().add(Menu.NONE, 0, 0, getString(R.string.archive_delete_item_text));
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    File file = new File(ProjectManager.productDirectory(ImportActivity.this), projects.get(pos).getName() + ".cutecutproject");
                    if (file.delete()) {
                        // remove(int) removes by index, so this must be the same position used to
                        // build the file name.
                        projects.remove(pos);
                        listAdapter.refresh(projects);
                        if (projects.size() <= 0)
                            noProjectsTextView.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
            popupMenu.show();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        cancelButton = (Button)findViewById(R.id.cancel_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.cancel_text), cancelButton);

        _loadArchiveProjectFiles();
        noProjectsTextView = (TextView)findViewById(R.id.no_projects_textview_id);
        // INVISIBLE hides the message but keeps its space; it becomes visible again once the last
        // project is deleted.
        if (projects.size() > 0)
            noProjectsTextView.setVisibility(View.INVISIBLE);

        listView = (ListView)findViewById(R.id.listview_id);
        listAdapter = new ImportListAdapter(this, projects);
        listView.setAdapter(listAdapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    public void onCancelClicked(@SuppressWarnings("unused") View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast assumes the menu was created for an AdapterView row, which is what supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (item.getItemId() == 0) {
            final int pos = menuInfo.position;
            File file = new File(ProjectManager.productDirectory(this), projects.get(pos).getName() + ".cutecutproject");
            if (file.delete()) {
                projects.remove(pos);
                listAdapter.refresh(projects);
                if (projects.size() <= 0) {
                    noProjectsTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        // The superclass result is returned even when the delete was handled here.
        return super.onContextItemSelected(item);
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, which leaves the list
     * empty. Only regular files whose names end in the suffix are kept, and their lastModified
     * time in milliseconds sets the order.
     */
    private void _loadArchiveProjectFiles() {
        projects = new ArrayList<ProjectItem>();
        String projectsDirectory = ProjectManager.productDirectory(this);
        File[] files = (new File(projectsDirectory)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    if (name.endsWith("cutecutproject")) {
                        long time = file.lastModified();
                        // The name is cut at the last dot, so "a.b.cutecutproject" lists as "a.b".
                        name = name.substring(0, name.lastIndexOf('.'));
                        ProjectItem item = new ProjectItem(name, time, "");

                        // keep the list sorted, newest first
                        int pos = 0;
                        // The new item goes in front of the first entry that is strictly older.
                        // For times [30, 10], a new 20 is inserted at index 1, giving [30, 20,
                        // 10], and equal times go after the existing ones. After an insert, pos is
                        // below the grown size, so the append below is skipped; when nothing is
                        // older, pos equals the size and the item is appended.
                        for (ProjectItem pitem : projects) {
                            if (time > pitem.getTime()) {
                                projects.add(pos, item);
                                break;
                            }
                            pos++;
                        }

                        if (pos >= projects.size())
                            projects.add(item);
                    }
                }
            }
        }
    }
}
