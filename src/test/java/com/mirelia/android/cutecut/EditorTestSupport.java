package com.mirelia.android.cutecut;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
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
        // Granted before any activity starts, so the app's checks find them already given.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The host's DejaVu files must exist, or copy throws FileNotFoundException in every test's
        // setup. They are copied under the Roboto names in the device's fonts folder.
        File fonts = new File(Environment.getRootDirectory(), "fonts");
        fonts.mkdirs();
        copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(fonts, "Roboto-Regular.ttf"));
        copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"), new File(fonts, "Roboto-Bold.ttf"));
        // the export's notification sound and the previews play through MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper for ms of its clock, letting the app's own threads run meanwhile. */
    public static void loop(long ms) throws InterruptedException {
        // Each step moves the looper clock 50 ms and sleeps 5 ms of real time; ms rounds up to
        // whole steps, e.g. loop(120) runs 3 steps, 150 ms of looper time and about 15 ms of
        // sleep; ms of 0 or less runs nothing.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the looper until the condition holds (true) or about timeoutMs of real time passed (false). */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The timeout is in real time, not looper time; each round also moves the looper clock by
        // 100 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            loop(100);
        }
        // One last check after the deadline, so a condition met during the final loop still
        // counts; an exception from the condition ends the wait.
        return condition.call();
    }

    /** Copies a test media file (src/test/resources/media) into dir, under name. */
    public static File media(String resource, File dir, String name) throws Exception {
        dir.mkdirs();
        File out = new File(dir, name);
        // A missing resource gives a null stream, which fails at the first read.
        try (InputStream in = EditorTestSupport.class.getResourceAsStream("/media/" + resource);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end and never 0 with a non-empty buffer, so n > 0 stops only
            // at the end.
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
        // The tile is the title's grandparent; the lookup depends on that nesting in the tile
        // layout.
        return ((View) title.getParent().getParent()).findViewById(id);
    }

    /** Taps a project's tile and opens the editor it starts; waits until the project has opened. */
    public static MainActivity openProject(ProjectActivity list, String name) throws Exception {
        tileView(list, name, R.id.body_imageview_1_id).performClick();
        return followToEditor(list);
    }

    /** Builds the editor the list started and waits until its project is open. */
    public static MainActivity followToEditor(ProjectActivity list) throws Exception {
        // Peek, not take: the request stays queued, so returnToList can fetch the same one and
        // hand the editor's result to it.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertNotNull(intent);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        // The editor's opening field is read by reflection; the wait ends once it is false.
        assertTrue("project did not open", waitFor(() -> !(Boolean) field(main, "opening"), 20000));
        loop(500);
        return main;
    }

    /** Presses Back in the editor and hands its result to the project list, as the system does. */
    public static void returnToList(ProjectActivity list, MainActivity main) throws Exception {
        // Back saves and sets the editor's result; the result is handed to the list only after the
        // editor is finishing.
        main.onBackPressed();
        assertTrue("editor did not close", waitFor(main::isFinishing, 20000));
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(started, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        loop(200);
    }

    /**
     * Writes the project name: a 4 s video (track 1), a 2 s photo at 1 s (track 2), a 2 s text at
     * 0.5 s (track 3) and the 12.5 s song (track 4).
     */
    public static void timelineProject(String name) throws Exception {
        File dir = projectDir(name);
        media("clip.mp4", dir, "clip.mp4");
        media("photo.png", dir, "photo.png");
        media("song.m4a", dir, "song.m4a");
        try (FileWriter w = new FileWriter(new File(dir, "properties.xml"))) {
            w.write("<Properties version=\"3.0\" direction=\"1\" resolution=\"1\" frameRate=\"30.0\" hw=\"1\" />");
        }
        try (FileWriter w = new FileWriter(new File(dir, "project.xml"))) {
            w.write("<Project>"
                    + "<Segment Type=\"MOVIE\" UId=\"m\" TrackId=\"1\" RangeStart=\"0.0\" RangeDuration=\"4.0\""
                    + " File=\"clip.mp4\" TrimStart=\"0.0\" TrimDuration=\"4.0\" />"
                    + "<Segment Type=\"IMAGE\" UId=\"i\" TrackId=\"2\" RangeStart=\"1.0\" RangeDuration=\"2.0\" File=\"photo.png\" />"
                    + "<Segment Type=\"TEXT\" UId=\"t\" TrackId=\"3\" RangeStart=\"0.5\" RangeDuration=\"2.0\" Text=\"Hello\""
                    + " FontSize=\"80.0\" Color=\"#ffffffff\" />"
                    + "<Segment Type=\"MUSIC\" UId=\"s\" TrackId=\"4\" RangeStart=\"0.0\" RangeDuration=\"12.5\""
                    + " File=\"song.m4a\" Title=\"Song\" TrimStart=\"0.0\" TrimDuration=\"12.5\" />"
                    + "</Project>");
        }
    }

    /** The user has seen the editor's tips (each one covers the screen until touched). */
    public static void tipsSeen() {
        // Preference file and keys must be the ones the app reads; commit writes synchronously, so
        // the values are in place when the editor opens.
        android.content.SharedPreferences.Editor tips = app().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", 0).edit();
        for (String tip : new String[] {TipManager.ADD_NEW_MOVIE_TIP, TipManager.ADD_NEW_MEDIA_TIP, TipManager.SEGMENT_OPERATION_TIP,
                TipManager.TOOL_BUTTON_HELP_TIP, TipManager.ADD_TRANSITION_BUTTON_TIP, TipManager.HELP_DOC_TIP,
                TipManager.CUSTOM_TRANSITION_TIP, TipManager.FULLSCREEN_TIP}) {
            tips.putBoolean(tip, true);
        }
        tips.commit();
    }

    /** The editor's first segment of the type. */
    public static Segment segment(MainActivity main, String type) {
        for (Segment s : main.segmentGetManager(null).getSegments()) {
            if (s.type().equals(type)) {
                return s;
            }
        }
        // Throws rather than returning null, so a missing segment fails at its lookup.
        throw new AssertionError("no " + type);
    }

    /** A finger's action at (x, y) of the screen, through the activity's window. */
    public static void touch(Activity activity, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The centre of the part of v the screen shows. */
    public static float[] centre(View v) {
        android.graphics.Rect r = new android.graphics.Rect();
        // False when no part of v is on screen, so the test fails here rather than tapping
        // elsewhere.
        assertTrue("not on screen: " + v, v.getGlobalVisibleRect(r));
        return new float[] {r.exactCenterX(), r.exactCenterY()};
    }

    public static void tap(Activity activity, View v) throws Exception {
        float[] c = centre(v);
        touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(activity, MotionEvent.ACTION_UP, c[0], c[1]);
        loop(500);
    }

    public static void doubleTap(Activity activity, View v) throws Exception {
        float[] c = centre(v);
        for (int i = 0; i < 2; i++) {
            // Each touch is 50 ms of looper time apart, keeping both taps within one double-tap
            // gesture.
            touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1]);
            loop(50);
            touch(activity, MotionEvent.ACTION_UP, c[0], c[1]);
            loop(50);
        }
        loop(500);
    }

    /** Taps the gutter's add button and the item of the menu it opens (0 video, 1 photo, 2 text, 3 drawing, 4 music, 5 voice). */
    public static void addFromGutter(MainActivity main, int item) throws Exception {
        ((GutterAreaScrollView) main.findViewById(R.id.gutterarea_scrollview_id)).emptyButton().performClick();
        loop(100);
        // The latest dialog is the menu the gutter button just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        loop(100);
    }

    /** Presses the enabled button of the editing toolbar on screen whose command is cmd (R.integer.commandid_*). */
    public static void press(Activity activity, int cmd) throws Exception {
        View button = findTag(activity.getWindow().getDecorView(), cmd);
        assertNotNull("no button " + activity.getResources().getResourceEntryName(cmd), button);
        assertTrue(activity.getResources().getResourceEntryName(cmd) + " disabled", button.isEnabled());
        button.performClick();
        loop(500);
    }

    private static View findTag(View root, int cmd) {
        // A covered toolbar is skipped whole, so its button with the same command is never
        // pressed.
        if (root instanceof ScrollableToolBar && ((ScrollableToolBar) root).isObscured()) {
            return null;
        }
        // The tag must be an Integer equal to cmd; a null tag never matches.
        if (root instanceof TooltipButton && Integer.valueOf(cmd).equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findTag(((ViewGroup) root).getChildAt(i), cmd);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the slider popup of the toolbar command, taps its value button once and closes the popup. */
    public static void sliderStep(MainActivity main, int cmd, int valueButton) throws Exception {
        press(main, cmd);
        View popup = field(main, "popupSliderView");
        float[] c = centre(popup.findViewById(valueButton));
        touch(main, MotionEvent.ACTION_DOWN, c[0], c[1]);
        loop(100);
        touch(main, MotionEvent.ACTION_UP, c[0], c[1]);
        loop(500);
        // A touch at (2, 2), away from the popup, closes it; the assertion checks it was detached.
        touch(main, MotionEvent.ACTION_DOWN, 2, 2);
        touch(main, MotionEvent.ACTION_UP, 2, 2);
        loop(300);
        assertNull(popup.getParent());
    }

    /** Whether the engine reported (through the app's log) the call with arguments starting with values (±0.01). */
    public static boolean engineGot(String call, float... values) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CC-Main")) {
            String[] words = item.msg.split(" ");
            // words.length > values.length ensures a word for each value; a non-numeric word among
            // them throws NumberFormatException. E.g. "call 0.504 1" matches ("call", 0.5f), as
            // 0.004 < 0.01.
            boolean same = words[0].equals(call) && words.length > values.length;
            for (int i = 0; same && i < values.length; i++) {
                same = Math.abs(Float.parseFloat(words[i + 1]) - values[i]) < 0.01f;
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /** Leaves the editor by Back (which saves) and reads the project file's segments. */
    public static List<ArrayMap<String, Object>> savedSegments(ProjectActivity list, MainActivity main) throws Exception {
        String name = field(main, "projectName");
        returnToList(list, main);
        // The project file is read only after Back has saved it.
        return new ProjectManager().loadSegments(app(), name);
    }

    /** The saved segment whose UId is uid, or null. */
    public static ArrayMap<String, Object> saved(List<ArrayMap<String, Object>> segments, String uid) {
        for (ArrayMap<String, Object> segment : segments) {
            if (uid.equals(segment.get("UId"))) {
                return segment;
            }
        }
        return null;
    }

    public static float number(ArrayMap<String, Object> segment, String key) {
        // Saved values are strings; a missing key gives null and parseFloat throws.
        return Float.parseFloat((String) segment.get(key));
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        // Walks up from the runtime class; the first class declaring name wins, so a subclass
        // field hides a superclass field of the same name. A wrong T shows up as a
        // ClassCastException at the caller.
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
