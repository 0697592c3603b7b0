// Stand-in for the media picker library's screen: lists the videos or photos found in shared
// storage's DCIM, Movies, Pictures and Download folders and returns the one the user taps.
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

public class MediaPickerActivity extends Activity {
    private static final String EXTRA_VIDEO = "vn.tungdx.mediapicker.VIDEO";
    private static final String EXTRA_PATH = "vn.tungdx.mediapicker.PATH";
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "3gp", "mov", "webm", "mkv");
    private static final List<String> PHOTO_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("m4a", "mp3", "wav", "aac");

    private final List<File> files = new ArrayList<>();

    public static void open(Activity activity, int requestCode, MediaOptions options) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra(EXTRA_VIDEO, options.isVideo());
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picked item (one at most); empty if nothing was picked. */
    public static List<MediaItem> getMediaItemSelected(Intent data) {
        List<MediaItem> items = new ArrayList<>();
        String path = data == null ? null : data.getStringExtra(EXTRA_PATH);
        if (path != null) {
            items.add(new MediaItem(path));
        }
        return items;
    }

    /** True if the picked file holds sound only: by extension, else by its track metadata. */
    public static boolean isAudioOnly(Intent data) {
        String path = data == null ? null : data.getStringExtra(EXTRA_PATH);
        if (path == null) {
            return false;
        }
        if (AUDIO_EXTENSIONS.contains(extension(path))) {
            return true;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            return "yes".equals(hasAudio) && !"yes".equals(hasVideo);
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> extensions = getIntent().getBooleanExtra(EXTRA_VIDEO, false) ? VIDEO_EXTENSIONS : PHOTO_EXTENSIONS;
        String[] folders = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES,
                Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOWNLOADS};
        for (String folder : folders) {
            collect(Environment.getExternalStoragePublicDirectory(folder), extensions);
        }
        // Newest first.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(EXTRA_PATH, files.get(position).getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(listView);
    }

    private void collect(File dir, List<String> extensions) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, extensions);
            } else if (extensions.contains(extension(child.getName()))) {
                files.add(child);
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
