/*
 * Tests that a project's model survives saving and loading. The first test builds one segment of
 * each kind directly, with a proxy standing in for the editor, adds them to a ProjectManager and
 * sets the project properties. It saves both under a project name, loads them into a fresh manager
 * and rebuilds each segment from its dictionary, then compares every value set. Other tests cover
 * nearly transparent colours and an empty meter list, a video's duration taken from the hardware
 * decoder stream, and an undo made through the editor that restores the snapshot taken before a
 * change.
 */
package com.mirelia.android.cutecut.aveditor;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;

import com.mirelia.android.cutecut.MainActivity;
import com.mirelia.android.cutecut.ProjectActivity;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectModelTest {
    @Before
    public void setUp() throws Exception {
        prepareDevice();
    }

    /** Answers what the segments ask of the editor: the project folder and its manager; nothing else matters here. */
    private static Segment.SegmentListener editor(final File dir, final ProjectManager manager) {
        // A dynamic proxy answers segmentGetProjectDirectory with the folder's path and
        // segmentGetManager with the manager. Methods returning float or int get zero, because a
        // proxy returning null for a primitive return type throws; every other method gets null.
        return (Segment.SegmentListener) Proxy.newProxyInstance(ProjectModelTest.class.getClassLoader(),
                new Class<?>[]{Segment.SegmentListener.class}, (proxy, method, args) ->
                        method.getName().equals("segmentGetProjectDirectory") ? dir.getPath()
                        : method.getName().equals("segmentGetManager") ? manager
                        : method.getReturnType() == float.class ? (Object) 0f : method.getReturnType() == int.class ? (Object) 0 : null);
    }

    @Test
    public void propertiesAndEverySegmentTypeAreSavedAndLoadedBack() throws Exception {
        File dir = projectDir("Model");
        ProjectManager manager = new ProjectManager();
        Segment.SegmentListener editor = editor(dir, manager);
        UserHabits habits = UserHabits.getInstance(app());
        Util.Size videoSize = new Util.Size(1280, 720);
        // built as the editor builds them when media are added
        MovieSegment movie = new MovieSegment(media("clip.mp4", dir, "clip.mp4").getPath(), 0, editor, habits);
        movie.setSpeed(2);
        movie.setRangeDuration(1.5f);
        movie.setTrimStart(0.25f);
        movie.setTrimDuration(1.5f);
        movie.setUserTransformTranslation(new Util.Point(0.25f, -0.5f));
        // The returned id t addresses this transition in the setters below; after loading, the
        // test finds the transition again by index 0 rather than by t.
        int t = movie.addTransitionAfterTime(0.5f, 0);
        movie.setTransitionTransparency(t, true, 1);
        movie.setTransitionScale(t, false, new Util.Point(2, 0.5f));
        movie.setTransitionEasingFunction(t, Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_BACK);
        ImageSegment image = new ImageSegment(media("photo.png", dir, "photo.png").getPath(), 1, 2, editor, habits);
        image.setCropBottomRight(new Util.Point(0.75f, 0.5f));
        MusicSegment music = new MusicSegment(media("song.m4a", dir, "song.m4a").getPath(), 0.5f, "Song", "Band", editor);
        music.setRangeDuration(10);
        music.setTrimStart(2);
        music.setTrimDuration(10);
        VoiceSegment voice = new VoiceSegment(media("voice.wav", dir, "voice.wav").getPath(), 3, Arrays.asList(0.25f, 0.5f, 1f), editor);
        voice.setRangeDuration(1.5f);
        voice.setTrimDuration(1.5f);
        TextSegment text = new TextSegment("", 0, 2, editor, habits, videoSize);
        // A character outside the Basic Multilingual Plane, written as a surrogate pair, checks
        // that the text survives saving intact.
        text.setText("Hello \uD83D\uDE00");
        text.setFontName("Roboto Bold");
        text.setColor(0x80ff0000);
        text.setAlignment(TextSegment.TEXT_SEGMENT_ALIGNMENT_RIGHT);
        // The font size is given relative to a 640x360 size; it is read back later against
        // 1280x720.
        text.setFontSize(60, new Util.Size(640, 360));
        text.setShadowOffset(new Util.Size(3, -4));
        DrawingSegment drawing = new DrawingSegment(new Util.Size(320, 180), 2, 2, editor, habits);
        Segment[] segments = {movie, image, music, voice, text, drawing};
        for (int i = 0; i < segments.length; i++) {
            // Track ids 1 to 6 follow the array order, and segments are added in that order, so
            // the loaded dictionaries are expected in the same order.
            segments[i].setTrackId(i + 1);
            manager.addSegment(segments[i], null);
        }
        manager.setLandscape(false);
        manager.setResolution(2);
        manager.setFrameRate(25);
        manager.setFixCoverImage(true);
        manager.setImageScale(0.5f);
        manager.setBackgroundColor(0xff336699);
        manager.setHardwareAcceleration(false);
        manager.setEdit(true);
        // The duration must be computed before saving, because the saved properties are expected
        // to carry it.
        manager.updateDuration();
        manager.saveSegments(app(), "Model");
        manager.saveProperties(app(), "Model");

        ProjectManager loaded = new ProjectManager();
        // A fresh manager reads the saved files, so every value checked comes from disk and not
        // from the first manager's memory.
        assertTrue(loaded.loadProperties(app(), "Model"));
        assertFalse(loaded.isLandscape());
        assertEquals(2, loaded.getResolution());
        assertEquals(25f, loaded.getFrameRate(), 0);
        assertTrue(loaded.isFixCoverImage());
        assertEquals(0.5f, loaded.getImageScale(), 0);
        assertEquals(0xff336699, loaded.getBackgroundColor());
        assertFalse(loaded.isHardwareAcceleration());
        assertTrue(loaded.isEdit());
        // 10.5 is the music segment's end: its start 0.5 plus its range of 10, later than any
        // other segment's end.
        assertEquals(10.5f, loaded.getDuration(), 0);

        // read back as the editor reads a project it opens
        List<ArrayMap<String, Object>> dicts = loaded.loadSegments(app(), "Model");
        assertEquals(6, dicts.size());
        for (int i = 0; i < segments.length; i++) {
            assertEquals(segments[i].uid(), dicts.get(i).get("UId"));
            assertEquals(segments[i].type(), dicts.get(i).get("Type"));
            // TrackId is stored as a string, so it is parsed before comparing it with the expected
            // number.
            assertEquals(i + 1, Integer.parseInt((String) dicts.get(i).get("TrackId")));
        }
        MovieSegment movie2 = new MovieSegment(dicts.get(0), editor, false);
        assertEquals(movie.file(), movie2.file());
        assertEquals(2f, movie2.speed(), 0);
        assertEquals(1.5f, movie2.rangeDuration(), 0);
        assertEquals(0.25f, movie2.trimStart(), 0);
        assertEquals(1.5f, movie2.trimDuration(), 0);
        assertTrue(movie2.userTransformTranslation().equalsToPoint(new Util.Point(0.25f, -0.5f)));
        assertEquals(1, movie2.transitionCount());
        int t2 = movie2.transitionIdAtIndex(0);
        assertEquals(0.5f, movie2.transitionDuration(t2), 1e-6);
        assertEquals(Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_BACK, movie2.transitionEasingFunction(t2));
        assertEquals(1f, movie2.transitionTransparency(t2, true), 0);
        assertEquals(0f, movie2.transitionTransparency(t2, false), 0);
        assertTrue(movie2.transitionScale(t2, false).equalsToPoint(new Util.Point(2, 0.5f)));

        ImageSegment image2 = new ImageSegment(dicts.get(1), editor, false);
        assertEquals(image.file(), image2.file());
        assertEquals(1f, image2.rangeStart(), 0);
        assertTrue(image2.cropBottomRight().equalsToPoint(new Util.Point(0.75f, 0.5f)));

        MusicSegment music2 = new MusicSegment(dicts.get(2), editor, false);
        assertEquals(music.file(), music2.file());
        assertEquals("Song", music2.title());
        assertEquals("Band", music2.artist());
        assertEquals(0.5f, music2.rangeStart(), 0);
        assertEquals(2f, music2.trimStart(), 0);
        assertEquals(10f, music2.trimDuration(), 0);

        VoiceSegment voice2 = new VoiceSegment(dicts.get(3), editor, false);
        assertEquals(voice.file(), voice2.file());
        assertEquals(Arrays.asList(0.25f, 0.5f, 1f), voice2.meterValues());
        assertEquals(3f, voice2.rangeStart(), 0);
        assertEquals(1.5f, voice2.trimDuration(), 0);

        TextSegment text2 = new TextSegment(dicts.get(4), editor, false);
        assertEquals("Hello \uD83D\uDE00", text2.text());
        assertEquals("Roboto Bold", text2.fontName());
        assertEquals(0x80ff0000, text2.color());
        assertEquals(TextSegment.TEXT_SEGMENT_ALIGNMENT_RIGHT, text2.alignment());
        // A size of 60 set against 640x360 doubles to 120 at a video size of 1280x720.
        assertEquals(120f, text2.fontSizeInVideoSize(videoSize), 0);
        assertTrue(text2.shadowOffset().equalsToSize(new Util.Size(3, -4)));

        DrawingSegment drawing2 = new DrawingSegment(dicts.get(5), editor, false);
        assertEquals(drawing.file(), drawing2.file());
        // The drawing's image file is expected to exist on disk, not just to be named in the
        // dictionary.
        assertTrue(new File(drawing2.file()).exists());
        assertTrue(drawing2.imageSize().equalsToSize(new Util.Size(320, 180)));
        assertEquals(2f, drawing2.rangeStart(), 0);
    }

    @Test
    public void transparentColoursAndAVoiceWithNoMeterValuesAreLoadedBack() throws Exception {
        File dir = projectDir("Clear");
        ProjectManager manager = new ProjectManager();
        Segment.SegmentListener editor = editor(dir, manager);
        TextSegment text = new TextSegment("", 0, 2, editor, UserHabits.getInstance(app()), new Util.Size(1280, 720));
        // Color.TRANSPARENT is 0 and the border has an alpha of only 0x0a; these check that
        // colours with zero or low alpha are not lost or replaced.
        text.setColor(Color.TRANSPARENT);
        text.setBorderColor(0x0affffff);
        VoiceSegment voice = new VoiceSegment(media("voice.wav", dir, "voice.wav").getPath(), 0, new ArrayList<Float>(), editor);
        manager.addSegment(text, null);
        manager.addSegment(voice, null);
        manager.setBackgroundColor(Color.TRANSPARENT);
        manager.saveSegments(app(), "Clear");
        manager.saveProperties(app(), "Clear");

        ProjectManager loaded = new ProjectManager();
        assertTrue(loaded.loadProperties(app(), "Clear"));
        assertEquals(Color.TRANSPARENT, loaded.getBackgroundColor());
        List<ArrayMap<String, Object>> dicts = loaded.loadSegments(app(), "Clear");
        TextSegment text2 = new TextSegment(dicts.get(0), editor, false);
        assertEquals(Color.TRANSPARENT, text2.color());
        assertEquals(0x0affffff, text2.borderColor());
        // A voice with an empty meter list is expected to load back with an empty list.
        assertTrue(new VoiceSegment(dicts.get(1), editor, false).meterValues().isEmpty());
    }

    @Test
    public void newVideoTakesTheHardwareStreamsDurationWithItsFraction() throws Exception {
        File dir = projectDir("Stream");
        MovieSegment movie = new MovieSegment(media("clip.mp4", dir, "clip.mp4").getPath(), 0, editor(dir, new ProjectManager()), null);
        // what the hardware decoder stream reports (in ms) when it starts on the file's thumbnails
        movie.mediaCodecVideoStreamLoadingThumbnail(3500);
        // The reported 3500 ms becomes 3.5 s in both the range and the trim, with the fraction
        // kept.
        assertEquals(3.5f, movie.rangeDuration(), 0);
        assertEquals(3.5f, movie.trimDuration(), 0);
    }

    @Test
    public void undoPutsTheSnapshotTakenBeforeAChangeBack() throws Exception {
        ProjectActivity list = startProjectList();
        MainActivity main = openProject(list, "Welcome");
        ProjectManager manager = main.segmentGetManager(null);
        // The Welcome project is expected to hold an image segment at index 0 or 1; the other
        // index is chosen when index 0 is not IMAGE.
        int index = manager.segmentAtIndex(0).type().equals("IMAGE") ? 0 : 1;
        Segment image = manager.segmentAtIndex(index);
        SegmentView view = manager.segmentViewAtIndex(index);
        doubleTap(view);
        // The view is polled for up to 5 s, because editing mode begins after the touch events
        // have been handled.
        assertTrue("not editing", waitFor(view::isEditing, 5000));
        // The command buttons carry their command id as a view tag, so the rotate button is found
        // through the decor view.
        main.getWindow().getDecorView().findViewWithTag(R.integer.commandid_editsegment_rotate_clockwise).performClick();
        loop(300);
        assertNotEquals(0f, image.userTransformRotation(), 0);
        // The change is expected to have written history snapshot 0 for the project before the
        // undo.
        File snapshot = new File(ProjectManager.projectHistoryFileFromName(app(), "Welcome", 0));
        assertTrue(snapshot.exists());

        main.findViewById(R.id.undo_button_id).performClick();
        assertTrue("not undone", waitFor(() -> image.userTransformRotation() == 0, 5000));
        // The undo is expected to consume the snapshot, deleting its file, and to leave both
        // segments in place.
        assertFalse(snapshot.exists());
        assertEquals(2, manager.count());

        returnToList(list, main);
        // After returning to the list, the saved segments must show the undo as well: each
        // rotation entry is absent or 0.
        for (ArrayMap<String, Object> dict : new ProjectManager().loadSegments(app(), "Welcome")) {
            String rotation = (String) dict.get("UserRotation");
            assertTrue(rotation, rotation == null || Float.parseFloat(rotation) == 0);
        }
    }

    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The four events form a double tap at the view's centre. With integer division, down
            // times are t, t, t+100, t+100 and event times are t, t+50, t+100, t+150.
            view.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 50, actions[i], x, y, 0));
        }
    }
}
