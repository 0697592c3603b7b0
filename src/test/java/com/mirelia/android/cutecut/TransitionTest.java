/*
 * Robolectric tests of how a segment's transitions are added, duplicated, removed, undone and
 * edited. setUp opens the project "Timeline", double-taps the view of its MOVIE segment and
 * presses the transition command, so every test starts inside that segment's transition editor.
 * add() picks a transition type from the add button's popup. Each test then checks three things:
 * the segment's model values, the calls engineGot reports for the segment's engine ids, and the
 * dictionaries read back by savedSegments.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mirelia.android.cutecut.aveditor.Segment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Issue 13: transitions of a segment: presets, custom ones, their begin and end states and easing. */
@RunWith(RobolectricTestRunner.class)
public class TransitionTest {
    /**
     * The project list and editor activities opened in setUp, and the MOVIE segment whose
     * transitions every test edits.
     */
    private ProjectActivity list;
    private MainActivity main;
    private Segment movie;

    @Before
    public void setUp() throws Exception {
        prepareDevice();
        timelineProject("Timeline");
        tipsSeen();
        list = startProjectList();
        main = openProject(list, "Timeline");
        movie = segment(main, "MOVIE");
        // The double-tap opens editing of the segment's view and the command below switches that
        // editing to transitions; the tests rely on both having happened.
        doubleTap(main, main.segmentGetManager(null).segmentViewBySegment(movie));
        press(main, R.integer.commandid_editsegment_edit_transition);
    }

    /** Adds the transition of the type (R.integer.commandid_transitiontype_*) from the add button's list. */
    private void add(int type) throws Exception {
        press(main, R.integer.commandid_movietransition_add);
        // The popup and its row data are read from private fields; each row is an int array whose
        // second entry is the transition type's command id, matched against the argument.
        View popup = field(main, "popupTransitionListView");
        List<int[]> items = field(popup, "listData");
        ListView rows = popup.findViewById(R.id.listview_id);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i)[1] == type) {
                // setSelection first scrolls row i on screen, because a ListView keeps child views
                // only for visible rows.
                rows.setSelection(i);
                loop(300);
                // getChildAt counts from the first visible row, so the adapter position is shifted
                // by getFirstVisiblePosition to find the row's view.
                rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
                loop(500);
                return;
            }
        }
        // Reached only when no row carried the type; the message names the type by its resource
        // entry.
        fail("not offered: " + main.getResources().getResourceEntryName(type));
    }

    /**
     * Returns the id of the transition the edit area's segment view is editing; the tests expect
     * ids to count from 1 within a segment.
     */
    private int selected() {
        return ((EditAreaScrollView) main.findViewById(R.id.editarea_scrollview_id)).getEditingSegmentView().getTransitionId();
    }

    @Test
    public void addsAPresetAndACustomTransitionDuplicatesAndRemoves() throws Exception {
        add(R.integer.commandid_transitiontype_fadein);
        assertEquals(1, movie.transitionCount());
        assertEquals(0, movie.transitionStart(1), 0.001f);
        assertEquals(1, movie.transitionDuration(1), 0.001f);
        assertEquals(1, movie.transitionTransparency(1, true), 0.001f);
        // The model and the engine use different scales here: the fade-in has duration 1 in the
        // model but is expected to reach the engine as 0.25, a quarter.
        assertTrue(engineGot("jniAddSegmentTransition", movie.getAvId(), 1, 0, 0.25f));

        add(R.integer.commandid_transitiontype_custom);
        assertEquals(2, movie.transitionCount());
        // The custom transition gets id 2 and becomes the selected one, so the duplicate and
        // remove commands below act on the selected transition.
        assertEquals(2, selected());
        float start = movie.transitionStart(2);
        assertTrue(start > 1);
        press(main, R.integer.commandid_movietransition_duplicate);
        assertEquals(3, movie.transitionCount());
        // The copy, with id 3, is expected to start about 1.04 after the original.
        assertEquals(start + 1.04f, movie.transitionStart(3), 0.01f);
        assertTrue(engineGot("jniAddSegmentTransition", movie.getAvId(), 3));

        // Removal takes the selected transition, which after duplicating is the copy, so id 3 goes
        // and ids 1 and 2 stay.
        press(main, R.integer.commandid_movietransition_remove);
        assertEquals(2, movie.transitionCount());
        assertTrue(engineGot("jniRemoveSegmentTransition", movie.getAvId(), 3));

        List<ArrayMap<String, Object>> transitions = transitions(savedSegments(list, main));
        assertEquals(2, transitions.size());
        // The saved values use the same quarter scale as the engine: the fade-in's duration 1 is
        // stored as 0.25 and the custom start as start / 4.
        assertEquals(0.25f, number(transitions.get(0), "TDuration"), 0.001f);
        assertEquals(start / 4, number(transitions.get(1), "TStart"), 0.001f);
    }

    @Test
    public void undoOfAnAddedTransitionTakesItOffThePictureAndTheSound() throws Exception {
        add(R.integer.commandid_transitiontype_fadein);
        // The fade-in is also sent for the segment's second engine id, so the undo is expected to
        // clear both ids.
        assertTrue(engineGot("jniAddSegmentTransition", movie.getAvId2(), 1));
        // Empties Robolectric's captured log, so that whatever is logged next comes only from the
        // undo.
        ShadowLog.clear();
        main.findViewById(R.id.undo_button_id).performClick();
        loop(500);
        assertEquals(0, movie.transitionCount());
        assertTrue(engineGot("jniRemoveAllSegmentTransitions", movie.getAvId()));
        assertTrue(engineGot("jniRemoveAllSegmentTransitions", movie.getAvId2()));
    }

    @SuppressWarnings("unchecked")
    private static List<ArrayMap<String, Object>> transitions(List<ArrayMap<String, Object>> saved) {
        // Reads the Transition entry of the saved segment that saved(...) picks with "m"; the cast
        // is unchecked and assumes that entry holds a list of dictionaries.
        return (List<ArrayMap<String, Object>>) saved(saved, "m").get("Transition");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editsTheBeginAndEndStatesAndTheEasing() throws Exception {
        add(R.integer.commandid_transitiontype_custom);
        assertEquals(1, selected());
        EditAreaScrollView area = main.findViewById(R.id.editarea_scrollview_id);
        // The left bar selects the begin state and the right bar the end state; each change below
        // applies only to the state that is selected when it is made.
        tap(main, area.leftTransitionBarView());
        sliderStep(main, R.integer.commandid_movietransition_transparency, R.id.value_up_button_id);
        tap(main, area.rightTransitionBarView());
        press(main, R.integer.commandid_movietransition_rotate_clockwise);
        assertEquals(0.05f, movie.transitionTransparency(1, true), 0.001f);
        assertEquals(0, movie.transitionTransparency(1, false), 0.001f);
        float rotation = movie.transitionRotation(1, false);
        // Only the size of the turn is checked (a quarter turn, π/2). The signed value is then
        // expected unchanged in the engine call and in the saved TEnd.
        assertEquals(Math.PI / 2, Math.abs(rotation), 0.001f);
        assertEquals(0, movie.transitionRotation(1, true), 0.001f);
        assertTrue(engineGot("jniSetSegmentTransitionProperty", movie.getAvId(), 1, 1, 1, 0.05f));
        assertTrue(engineGot("jniSetSegmentTransitionProperty", movie.getAvId(), 1, 0, 4, rotation));

        press(main, R.integer.commandid_movietransition_easingfunction);
        View easing = field(main, "popupEasingFunctionsView");
        // Easing options are found by their tag, which is the easing number as a string; the
        // project saves it in the same string form.
        easing.findViewWithTag("7").performClick();
        loop(500);
        assertEquals(7, movie.transitionEasingFunction(1));
        assertTrue(engineGot("jniSetSegmentTransitionEasingType", movie.getAvId(), 1, 7));

        ArrayMap<String, Object> transition = transitions(savedSegments(list, main)).get(0);
        assertEquals("7", transition.get("TEasingFunction"));
        assertEquals(0.05f, number((ArrayMap<String, Object>) transition.get("TBegin"), "UserTransparency"), 0.001f);
        assertEquals(rotation, number((ArrayMap<String, Object>) transition.get("TEnd"), "UserRotation"), 0.001f);
    }
}
