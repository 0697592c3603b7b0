package com.mirelia.android.cutecut;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the host and the user do around the app in the tests: permissions and the device's fonts,
 * running the main looper while the app's threads work in real time, the project list and the editor.
 */
public final class EditorTestSupport {
    private EditorTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions the user would, and gives the device its fonts (copies of the machine's). */
    public static void prepareDevice() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        File fonts = new File(Environment.getRootDirectory(), "fonts");
        fonts.mkdirs();
        copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(fonts, "Roboto-Regular.ttf"));
        copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"), new File(fonts, "Roboto-Bold.ttf"));
        // the export's notification sound and the previews play through MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper for ms of its clock, letting the app's own threads run meanwhile. */
    public static void loop(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the looper until the condition holds (true) or about timeoutMs of real time passed (false). */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            loop(100);
        }
        return condition.call();
    }

    /** Copies a test media file (src/test/resources/media) into dir, under name. */
    public static File media(String resource, File dir, String name) throws Exception {
        dir.mkdirs();
        File out = new File(dir, name);
        try (InputStream in = EditorTestSupport.class.getResourceAsStream("/media/" + resource);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                os.write(buffer, 0, n);
            }
        }
        return out;
    }

    public static void copy(File from, File to) throws Exception {
        try (InputStream in = new java.io.FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                os.write(buffer, 0, n);
            }
        }
    }

    public static File projectDir(String name) {
        return new File(ProjectManager.projectDirectoryFromName(app(), name));
    }

    /** Starts the program as the launcher does and follows it to the project list. */
    public static ProjectActivity startProjectList() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null, 10000));
        ProjectActivity list = Robolectric.buildActivity(ProjectActivity.class, next[0]).setup().get();
        loop(100);
        return list;
    }

    /** The first view under root whose text is text. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The project tile's view with the given id (image, delete, duplicate, send) of the tile named name. */
    public static View tileView(ProjectActivity list, String name, int id) {
        View title = findText(list.getWindow().getDecorView(), name);
        assertNotNull("no tile " + name, title);
        return ((View) title.getParent().getParent()).findViewById(id);
    }

    /** Taps a project's tile and opens the editor it starts; waits until the project has opened. */
    public static MainActivity openProject(ProjectActivity list, String name) throws Exception {
        tileView(list, name, R.id.body_imageview_1_id).performClick();
        return followToEditor(list);
    }

    /** Builds the editor the list started and waits until its project is open. */
    public static MainActivity followToEditor(ProjectActivity list) throws Exception {
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertNotNull(intent);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        assertTrue("project did not open", waitFor(() -> !(Boolean) field(main, "opening"), 20000));
        loop(500);
        return main;
    }

    /** Presses Back in the editor and hands its result to the project list, as the system does. */
    public static void returnToList(ProjectActivity list, MainActivity main) throws Exception {
        main.onBackPressed();
        assertTrue("editor did not close", waitFor(main::isFinishing, 20000));
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(started, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        loop(200);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
