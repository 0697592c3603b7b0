/*
 * Drives the timeline of the project made by timelineProject with synthetic touch events. The
 * helpers build drags, long-press drags and a two-finger pinch from MotionEvents dispatched to
 * MainActivity, pausing between moves with loop so the gesture handlers see time pass. Each test
 * then checks the segment model, the engine calls found by engineGot, and the attributes written
 * to the saved project. Pointer time comes from the private _currentPointerTime. The playing,
 * reachEnd, scale and fullscreenPreview state comes through field.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;

import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TrackView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

/** Issue 13: playback and editing on the timeline of a project holding a video, an image, a text and a song. */
@RunWith(RobolectricTestRunner.class)
public class TimelineEditTest {
    private ProjectActivity list;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        prepareDevice();
        timelineProject("Timeline");
        tipsSeen();
        list = startProjectList();
        main = openProject(list, "Timeline");
    }

    /**
     * Calls the private _currentPointerTime by reflection; the returned Float is unboxed, so a
     * null result would throw.
     */
    static float pointerTime(MainActivity main) throws Exception {
        Method m = MainActivity.class.getDeclaredMethod("_currentPointerTime");
        m.setAccessible(true);
        return (Float) m.invoke(main);
    }

    /** Drags the finger from (x, y) by (dx, dy) in steps. */
    static void drag(MainActivity main, float x, float y, float dx, float dy) throws Exception {
        touch(main, MotionEvent.ACTION_DOWN, x, y);
        slide(main, x, y, dx, dy);
    }

    /** Moves the finger that is down at (x, y) by (dx, dy) in steps and lifts it. */
    static void slide(MainActivity main, float x, float y, float dx, float dy) throws Exception {
        // Ten moves, each a tenth of the way with 20 ms between them, then an up at the end point.
        // The final 500 ms loop lets the effects of the gesture settle before the asserts.
        for (int i = 1; i <= 10; i++) {
            loop(20);
            touch(main, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(main, MotionEvent.ACTION_UP, x + dx, y + dy);
        loop(500);
    }

    /** Holds the finger on the middle of v until it lifts, then drags it to (x, y). */
    static void holdAndDrag(MainActivity main, View v, float x, float y) throws Exception {
        float[] c = centre(v);
        touch(main, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Holding still for 600 ms outlasts Android's default long-press timeout of 500 ms before
        // the finger starts moving.
        loop(600);
        slide(main, c[0], c[1], x - c[0], y - c[1]);
    }

    /** Two fingers at x0 ± d0 on line y, moving apart to x0 ± d1. */
    static void pinch(MainActivity main, float x0, float y, float d0, float d1) throws Exception {
        // Both pointers share the line y, and their ids 0 and 1 stay the same for the whole
        // gesture.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = y;
        }
        long t = SystemClock.uptimeMillis();
        coords[0].x = x0 - d0;
        coords[1].x = x0 + d0;
        // The first finger goes down alone, then ACTION_POINTER_DOWN with pointer index 1 in its
        // index bits adds the second. The arguments after the coordinates are meta state, button
        // state, x and y precision, device, edge flags, source and flags.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i <= 10; i++) {
            loop(20);
            // Each step moves both fingers apart by a tenth of d1 - d0; from 90 to 150 the gap
            // grows from 180 to 300 px.
            coords[0].x = x0 - d0 - (d1 - d0) * i / 10;
            coords[1].x = x0 + d0 + (d1 - d0) * i / 10;
            main.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        long u = SystemClock.uptimeMillis();
        // Lifting mirrors going down: the second pointer leaves with ACTION_POINTER_UP, then
        // ACTION_UP ends the gesture with one pointer.
        main.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        loop(500);
    }

    @Test
    public void playPausesScrubsAndStopsAtTheEnd() throws Exception {
        View play = main.findViewById(R.id.playpause_button_id);
        // Play starts and the pointer passes 1 s, then a second click pauses; the pointer must
        // then stay put over 500 ms.
        play.performClick();
        assertTrue(waitFor(() -> field(main, "playing"), 2000));
        assertTrue(waitFor(() -> pointerTime(main) > 1, 5000));
        play.performClick();
        assertTrue(waitFor(() -> !(Boolean) field(main, "playing"), 2000));
        float paused = pointerTime(main);
        loop(500);
        assertEquals(paused, pointerTime(main), 0.01f);

        // scrub: the timeline dragged to the left, near the end of the 12.5 s song
        View area = main.findViewById(R.id.editarea_scrollview_id);
        // The drag starts 5 px above the bottom of the scroll view and 140 px right of its centre,
        // and moves 620 px left. At the 60 px per second the other tests imply, that adds about
        // 10.3 s to a pointer just past 1 s, between 11 and 12.5.
        float[] c = centre(area);
        drag(main, c[0] + 140, c[1] + area.getHeight() / 2f - 5, -620, 0);
        float scrubbed = pointerTime(main);
        assertTrue("pointer at " + scrubbed, scrubbed > 11 && scrubbed < 12.5f);
        assertTrue(engineGot("jniSeekToTime", scrubbed));

        // Playing from there runs into the end: reachEnd turns true, playing false, and the
        // pointer rests at 12.5 s.
        play.performClick();
        assertTrue(waitFor(() -> (Boolean) field(main, "reachEnd"), 5000));
        assertFalse(field(main, "playing"));
        assertEquals(12.5f, pointerTime(main), 0.1f);
    }

    @Test
    public void zoomsTheTimelineResizesThePreviewAndGoesFullscreen() throws Exception {
        View movie = main.segmentGetManager(null).segmentViewBySegment(segment(main, "MOVIE"));
        int width = movie.getWidth();
        View area = main.findViewById(R.id.editarea_scrollview_id);
        float[] c = centre(area);
        // Spreading the fingers from 180 to 300 px apart, a ratio of about 1.67, must raise the
        // zoom scale above 1.2. The movie view's width becomes the scale times its old width,
        // within 2 px.
        pinch(main, c[0], c[1] + area.getHeight() / 2f - 5, 90, 150);
        float scale = field(main, "scale");
        assertTrue("scale " + scale, scale > 1.2f);
        assertEquals(scale * width, movie.getWidth(), 2);

        View preview = main.findViewById(R.id.playback_view_container_id);
        int height = preview.getHeight();
        float[] bar = centre(main.findViewById(R.id.stickbar_imageview_id));
        // Dragging the bar 40 px up shrinks the preview container by exactly 40 px.
        drag(main, bar[0], bar[1], 0, -40);
        assertEquals(height - 40, preview.getHeight());

        View texture = main.findViewById(R.id.playback_view_id);
        // A double tap on the playback view enters fullscreen and hides the app layout, and the
        // exit button must put the playback view back inside its container.
        doubleTap(main, texture);
        assertTrue(field(main, "fullscreenPreview"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.app_layout_id).getVisibility());
        main.findViewById(R.id.exit_fullscreen_button_id).performClick();
        loop(500);
        assertFalse(field(main, "fullscreenPreview"));
        assertSame(preview, texture.getParent());
    }

    @Test
    public void movesASegmentToAnotherTimeAndTrackButRefusesAThirdMovieTrack() throws Exception {
        ProjectManager pm = main.segmentGetManager(null);
        Segment image = segment(main, "IMAGE");
        int track = image.trackId();
        float[] c = centre(pm.segmentViewBySegment(image));
        // A hold and a 60 px drag to the right moves the image from 1 s to 2 s on the same track,
        // about 60 px per second.
        holdAndDrag(main, pm.segmentViewBySegment(image), c[0] + 60, c[1]);
        assertEquals(2f, image.rangeStart(), 0.02f);
        assertEquals(track, image.trackId());
        assertTrue(engineGot("jniSetSegmentRangeStart", image.getAvId(), 2f));

        // to the empty track (the drag's duplicate and remove buttons lie over its middle)
        TrackView empty = field(main, "newEmptyTrackView");
        // Dropping at x 260 on the new empty track row moves the image there; that track's tag
        // becomes the image's track id and its type becomes IMAGE.
        holdAndDrag(main, pm.segmentViewBySegment(image), 260, centre(empty)[1]);
        assertEquals(empty.getTag(), image.trackId());
        assertEquals("IMAGE", empty.getType());

        // two copies of the movie on its track, one of them moved to a second movie track
        Segment movie = segment(main, "MOVIE");
        // Two duplicates of the 4 s movie follow it at 4 s and 8 s, and the test takes segment
        // index 2 as the copy at 8 s.
        doubleTap(main, pm.segmentViewBySegment(movie));
        press(main, R.integer.commandid_editsegment_duplicate);
        press(main, R.integer.commandid_editsegment_duplicate);
        press(main, R.integer.commandid_editsegment_done);
        Segment last = pm.getSegments().get(2);
        assertEquals(8f, last.rangeStart(), 0.01f);
        // newEmptyTrackView is read afresh before each drop, so the drop aims at the row offered
        // at that moment.
        empty = field(main, "newEmptyTrackView");
        holdAndDrag(main, pm.segmentViewBySegment(last), 260, centre(empty)[1]);
        assertEquals(empty.getTag(), last.trackId());
        empty = field(main, "newEmptyTrackView");
        Segment second = pm.getSegments().get(1);
        // Moving the first copy to a further empty track would make a third movie track, so it
        // stays on the original movie track.
        holdAndDrag(main, pm.segmentViewBySegment(second), 260, centre(empty)[1]);
        assertEquals(movie.trackId(), second.trackId());

        assertTrue(engineGot("jniRearrangeVisualSegments"));

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        assertEquals(image.trackId() + "", saved(saved, "i").get("TrackId"));
        assertEquals(image.rangeStart() + "", saved(saved, "i").get("RangeStart"));
        assertEquals(last.trackId() + "", saved(saved, last.uid()).get("TrackId"));
        assertEquals(movie.trackId() + "", saved(saved, second.uid()).get("TrackId"));
    }

    @Test
    public void duplicatesAndRemovesASegment() throws Exception {
        ProjectManager pm = main.segmentGetManager(null);
        Segment image = segment(main, "IMAGE");
        doubleTap(main, pm.segmentViewBySegment(image));
        // The duplicate is inserted at index 2, right after the image at 3 s. Once the image is
        // removed, the copy moves back to 1 s, the image's old start.
        press(main, R.integer.commandid_editsegment_duplicate);
        Segment copy = pm.getSegments().get(2);
        assertNotSame(image, copy);
        assertEquals(3f, copy.rangeStart(), 0.01f);
        press(main, R.integer.commandid_editsegment_remove);
        loop(500);
        assertFalse(pm.getSegments().contains(image));
        assertEquals(1f, copy.rangeStart(), 0.01f);
        assertTrue(engineGot("jniRemoveSegment", image.getAvId()));

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        // The removed image has no saved element. The copy is saved with RangeStart 1.0 and the
        // same photo.png file.
        assertNull(saved(saved, "i"));
        assertEquals("1.0", saved(saved, copy.uid()).get("RangeStart"));
        assertEquals("photo.png", saved(saved, copy.uid()).get("File"));
    }

    @Test
    public void splitsAtThePointerButNotIntoTooShortPieces() throws Exception {
        ProjectManager pm = main.segmentGetManager(null);
        Segment movie = segment(main, "MOVIE");
        doubleTap(main, pm.segmentViewBySegment(movie));
        // With the pointer at the movie's start the split is refused with a toast, and the segment
        // count stays at 4.
        press(main, R.integer.commandid_editsegment_split);
        assertEquals(main.getString(R.string.main_cannot_split_segment_error_text), ShadowToast.getTextOfLatestToast());
        assertEquals(4, pm.getSegments().size());

        float[] c = centre(main.findViewById(R.id.pointer_stickbar_imageview_id));
        // Dragging the pointer bar 90 px right puts it at 1.5 s, so the 4 s movie splits into 1.5
        // s and 2.5 s. The right piece becomes segment index 1, starting at 1.5 s, with an engine
        // trim start of 1.5.
        drag(main, c[0], c[1], 90, 0);
        press(main, R.integer.commandid_editsegment_split);
        Segment right = pm.getSegments().get(1);
        assertEquals(1.5f, movie.rangeDuration(), 0.02f);
        assertEquals(1.5f, right.rangeStart(), 0.02f);
        assertEquals(2.5f, right.rangeDuration(), 0.02f);
        assertTrue(engineGot("jniSetSegmentTrimStart", right.getAvId(), 1.5f));
        assertTrue(engineGot("jniSetSegmentTrimDuration", movie.getAvId(), 1.5f));

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        assertEquals(1.5f, number(saved(saved, "m"), "TrimDuration"), 0.02f);
        assertEquals(1.5f, number(saved(saved, right.uid()), "TrimStart"), 0.02f);
    }

    @Test
    public void trimsEitherEnd() throws Exception {
        Segment movie = segment(main, "MOVIE");
        doubleTap(main, main.segmentGetManager(null).segmentViewBySegment(movie));
        // The trim bars belong to the edit area scroll view and are read from its private fields
        // after the double tap shows them.
        EditAreaScrollView area = field(main, "editAreaScrollView");
        float[] c = centre(field(area, "leftTrimBar"));
        // 30 px right on the left bar trims 0.5 s off the start, from 4 s to 3.5 s. Then 60 px
        // left on the right bar takes 1 s off the end, leaving 2.5 s.
        drag(main, c[0], c[1], 30, 0);
        assertEquals(0.5f, ((MovieSegment) movie).trimStart(), 0.02f);
        assertEquals(3.5f, movie.rangeDuration(), 0.02f);
        c = centre(field(area, "rightTrimBar"));
        drag(main, c[0], c[1], -60, 0);
        assertEquals(2.5f, movie.rangeDuration(), 0.02f);
        assertTrue(engineGot("jniSetSegmentTrimStart", movie.getAvId(), 0.5f));
        assertTrue(engineGot("jniSetSegmentTrimDuration", movie.getAvId(), 2.5f));

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        assertEquals(0.5f, number(saved(saved, "m"), "TrimStart"), 0.02f);
        assertEquals(2.5f, number(saved(saved, "m"), "TrimDuration"), 0.02f);
    }

    @Test
    public void reordersTracks() throws Exception {
        Segment movie = segment(main, "MOVIE");
        Segment image = segment(main, "IMAGE");
        View movieView = main.segmentGetManager(null).segmentViewBySegment(movie);
        float y = centre(main.segmentGetManager(null).segmentViewBySegment(image))[1];
        // Pressed at x 280 on the image's row, held 600 ms, then slid to the movie's row, the two
        // tracks swap ids: image to 1, movie to 2. The engine then gets the visual order image,
        // then movie.
        touch(main, MotionEvent.ACTION_DOWN, 280, y);
        loop(600);
        slide(main, 280, y, 0, centre(movieView)[1] - y);
        assertEquals(1, image.trackId());
        assertEquals(2, movie.trackId());
        assertTrue(engineGot("jniRearrangeVisualSegments", image.getAvId(), movie.getAvId()));

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        assertEquals("1", saved(saved, "i").get("TrackId"));
        assertEquals("2", saved(saved, "m").get("TrackId"));
    }
}
