/*
 * Exercises the per-segment editing commands on the project prepared by timelineProject. Each test
 * double-taps a segment view to open its editing toolbar, then drives sliders, buttons, crop
 * handles or the colour popup. It checks the result three ways: the segment's getters, the engine
 * calls found by engineGot, and the attributes that savedSegments reads from the saved project.
 * The fields list, main and pm are set afresh before every test. pm is the manager through which
 * segments are mapped to the views the tests tap.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Issue 13: segment properties from the editing toolbar, colours, crop, capture and undo. */
@RunWith(RobolectricTestRunner.class)
public class SegmentPropertiesTest {
    /**
     * Project list activity the editor was opened from; passed with main to savedSegments.
     */
    private ProjectActivity list;
    private MainActivity main;
    /**
     * Its segmentViewBySegment turns a Segment into the view the gestures are aimed at.
     */
    private ProjectManager pm;

    @Before
    public void setUp() throws Exception {
        prepareDevice();
        timelineProject("Timeline");
        tipsSeen();
        list = startProjectList();
        main = openProject(list, "Timeline");
        pm = main.segmentGetManager(null);
    }

    @Test
    public void slidersSetVolumeTransparencySpeedBorderCornerAndShadow() throws Exception {
        Segment movie = segment(main, "MOVIE");
        doubleTap(main, pm.segmentViewBySegment(movie));
        // One step per slider: volume goes down and the others up. From a volume of 1 this gives
        // 0.95, and transparency and shadow reach 0.05, one 0.05 step each.
        sliderStep(main, R.integer.commandid_editsegment_volume, R.id.value_down_button_id);
        sliderStep(main, R.integer.commandid_editsegment_transparency, R.id.value_up_button_id);
        sliderStep(main, R.integer.commandid_editsegment_border, R.id.value_up_button_id);
        sliderStep(main, R.integer.commandid_editsegment_corner, R.id.value_up_button_id);
        sliderStep(main, R.integer.commandid_editsegment_shadow, R.id.value_up_button_id);
        // Speed is stepped up to 2, which halves the 4 s movie to the 2 s range duration asserted
        // below.
        sliderStep(main, R.integer.commandid_editsegment_change_speed, R.id.value_up_button_id);
        assertEquals(0.95f, movie.userMixVolume(), 0.001f);
        assertEquals(0.05f, movie.userTransparency(), 0.001f);
        assertEquals(2f, movie.speed(), 0.001f);
        assertEquals(2f, movie.rangeDuration(), 0.01f);
        // Border and corner are stored as fractions whose step size is not fixed here. Only their
        // order is checked, and the values read are reused in the engine and saved checks.
        float border = movie.borderWidthFraction();
        float corner = movie.cornerRadiusFraction();
        assertTrue(border > 0 && corner > border);
        assertEquals(0.05f, movie.shadowOpacity(), 0.001f);
        // The volume reaches the engine under the movie's second id, getAvId2, while the visual
        // properties go under getAvId; each call carries a property id and the new value.
        assertTrue(engineGot("jniSetSegmentProperty", movie.getAvId2(), 15, 0.95f));
        assertTrue(engineGot("jniSetSegmentProperty", movie.getAvId(), 1, 0.05f));
        assertTrue(engineGot("jniSetSegmentProperty", movie.getAvId(), 10, border));
        assertTrue(engineGot("jniSetSegmentProperty", movie.getAvId(), 12, corner));
        assertTrue(engineGot("jniSetSegmentProperty", movie.getAvId(), 13, 0.05f));
        assertTrue(engineGot("jniSetSegmentRangeDuration", movie.getAvId(), 2f));

        // The same values must appear as attributes of the segment with UId m in the saved
        // project.
        ArrayMap<String, Object> saved = saved(savedSegments(list, main), "m");
        assertEquals(0.95f, number(saved, "UserVolume"), 0.001f);
        assertEquals(0.05f, number(saved, "UserTransparency"), 0.001f);
        assertEquals(2f, number(saved, "Speed"), 0.001f);
        assertEquals(border, number(saved, "BorderWidthFraction"), 0.0001f);
        assertEquals(corner, number(saved, "CornerRadiusFraction"), 0.0001f);
        assertEquals(0.05f, number(saved, "ShadowOpacity"), 0.001f);
    }

    @Test
    public void rotatesFlipsKeepsTheRatioAndRestoresTheDefault() throws Exception {
        Segment image = segment(main, "IMAGE");
        doubleTap(main, pm.segmentViewBySegment(image));
        // Only the magnitude of the clockwise quarter turn is checked, π/2, since its sign is not
        // pinned down.
        press(main, R.integer.commandid_editsegment_rotate_clockwise);
        press(main, R.integer.commandid_editsegment_flip_horizontally);
        float rotation = image.userTransformRotation();
        assertEquals(Math.PI / 2, Math.abs(rotation), 0.01);
        assertTrue(image.userTransformHorizontalFlip());
        assertTrue(engineGot("jniSetSegmentProperty", image.getAvId(), 4, rotation));
        // The horizontal flip reaches the engine as a value of π under its own property id, and is
        // saved below as UserRotationY of π.
        assertTrue(engineGot("jniSetSegmentProperty", image.getAvId(), 6, (float) Math.PI));

        // the frame stretched by its right handle, then given back the photo's ratio
        float[] c = centre(field(field(main, "resizableView"), "dotRight"));
        // The drag starts at the centre of resizableView's right-handle dot.
        touch(main, MotionEvent.ACTION_DOWN, c[0], c[1]);
        for (int i = 1; i <= 5; i++) {
            loop(20);
            // Moving 6 px down per step, 30 px in all with 20 ms between moves, stretches the
            // frame unevenly, so the x and y scales differ.
            touch(main, MotionEvent.ACTION_MOVE, c[0], c[1] + 6 * i);
        }
        touch(main, MotionEvent.ACTION_UP, c[0], c[1] + 30);
        loop(500);
        assertNotEquals(image.userTransformScale().x, image.userTransformScale().y, 0.05f);
        // Maintain ratio makes the two scales equal again, and the engine receives that common
        // scale for both axes.
        press(main, R.integer.commandid_editsegment_maintain_ratio);
        assertEquals(image.userTransformScale().x, image.userTransformScale().y, 0.01f);
        float scale = image.userTransformScale().x;
        assertTrue(engineGot("jniSetSegmentProperty", image.getAvId(), 3, scale, scale));

        // Done closes the image's toolbar before the movie is opened. A counter-clockwise turn
        // followed by restore default brings the movie's rotation back to 0.
        press(main, R.integer.commandid_editsegment_done);
        Segment movie = segment(main, "MOVIE");
        doubleTap(main, pm.segmentViewBySegment(movie));
        press(main, R.integer.commandid_editsegment_rotate_counterclockwise);
        press(main, R.integer.commandid_editsegment_restore_default);
        assertEquals(0, movie.userTransformRotation(), 0.001f);

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        assertEquals(rotation, number(saved(saved, "i"), "UserRotation"), 0.001f);
        assertEquals(Math.PI, number(saved(saved, "i"), "UserRotationY"), 0.001f);
        assertEquals(0, number(saved(saved, "m"), "UserRotation"), 0.001f);
    }

    /** The row of the list at the adapter position, scrolled into view as the user would. */
    private static View row(ListView list, int position) throws Exception {
        // setSelection scrolls the position into view and the loop lets the list lay it out. The
        // child index is the position minus the first visible one: row 6 with rows 3 onward
        // visible is child 3.
        list.setSelection(position);
        loop(300);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void colourSlidersChangeTheSegmentAndSchemesAreSavedLoadedAndDeleted() throws Exception {
        Segment image = segment(main, "IMAGE");
        doubleTap(main, pm.segmentViewBySegment(image));
        press(main, R.integer.commandid_editsegment_colors);
        View popup = field(main, "popupColorsView");
        ListView sliders = popup.findViewById(R.id.listview_id);
        // Rows 1 to 9 are the nine sliders, and row 0 carries the save and load buttons. Each
        // slider's title is clicked to select it, then stepped up once, after which every colour
        // value reads 1.
        for (int i = 1; i <= 9; i++) {
            row(sliders, i).findViewById(R.id.title_textview_id).performClick();
            tap(main, row(sliders, i).findViewById(R.id.value_up_button_id));
        }
        int[] colours = {image.colorSaturation(), image.colorBrightness(), image.colorContrast(), image.colorWhiteBalance(),
                image.colorExposure(), image.colorHue(), image.colorRed(), image.colorGreen(), image.colorBlue()};
        for (int i = 0; i < 9; i++) {
            assertEquals("slider " + (i + 1), 1, colours[i]);
            // Slider i + 1 reports to the engine under property id 20 + i, in the same order as
            // the getters gathered above.
            assertTrue(engineGot("jniSetSegmentProperty", image.getAvId(), 20 + i, 1));
        }

        row(sliders, 0).findViewById(R.id.save_button_id).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("My look");
        // The dialog's view is the name field. The name "My look" becomes the file Mylook.xml
        // under the Colors directory, with the space dropped.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loop(300);
        assertEquals(main.getString(R.string.main_popup_colors_view_color_scheme_saved_text), ShadowToast.getTextOfLatestToast());
        File scheme = new File(ProjectManager.productDirectory(main) + "/Colors/Mylook.xml");
        assertTrue(scheme.exists());

        ListView schemes = popup.findViewById(R.id.scheme_listview_id);
        row(sliders, 0).findViewById(R.id.load_button_id).performClick();
        loop(500);
        // Each load press opens the scheme list. Position 2 is the Mono entry, which sets
        // saturation to -100 and red to 0.
        schemes.performItemClick(row(schemes, 2), 2, 2); // [Mono]
        loop(800);
        assertEquals(-100, image.colorSaturation());
        assertEquals(0, image.colorRed());
        row(sliders, 0).findViewById(R.id.load_button_id).performClick();
        loop(500);
        // The saved scheme is listed as Mylook at position 6, and loading it puts back the values
        // of 1.
        assertEquals("Mylook", ((TextView) row(schemes, 6)).getText().toString());
        schemes.performItemClick(row(schemes, 6), 6, 6);
        loop(800);
        assertEquals(1, image.colorSaturation());
        assertEquals(1, image.colorBlue());

        row(sliders, 0).findViewById(R.id.load_button_id).performClick();
        loop(500);
        // A long press on the saved scheme opens a menu whose first item deletes it. This removes
        // the file and leaves six entries in the list.
        assertTrue(row(schemes, 6).performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertFalse(scheme.exists());
        assertEquals(6, schemes.getCount());

        // Mylook was the last scheme loaded, so every colour attribute of the image is saved as 1
        // even though the scheme file is gone.
        ArrayMap<String, Object> saved = saved(savedSegments(list, main), "i");
        for (String key : new String[] {"ClrSaturation", "ClrBrightness", "ClrContrast", "ClrWhiteBalance", "ClrExposure",
                "ClrHue", "ClrRed", "ClrGreen", "ClrBlue"}) {
            assertEquals(key, 1, number(saved, key), 0);
        }
    }

    /** Crops the segment by its crop view's handle dot by (d, d) and returns the image the view showed. */
    private Bitmap crop(Segment segment, String dot, float d) throws Exception {
        // Each of the five moves adds a fifth of d on both axes. Done on the crop view must detach
        // it from its parent before the editing toolbar is closed, and only then is the view's
        // image read.
        doubleTap(main, pm.segmentViewBySegment(segment));
        press(main, R.integer.commandid_editsegment_crop);
        View cropView = field(main, "cropView");
        float[] c = centre(field(cropView, dot));
        touch(main, MotionEvent.ACTION_DOWN, c[0], c[1]);
        for (int i = 1; i <= 5; i++) {
            touch(main, MotionEvent.ACTION_MOVE, c[0] + d * i / 5, c[1] + d * i / 5);
        }
        touch(main, MotionEvent.ACTION_UP, c[0] + d, c[1] + d);
        main.findViewById(R.id.done_button_id).performClick();
        loop(600);
        assertNull(cropView.getParent());
        press(main, R.integer.commandid_editsegment_done);
        return ((CropView) cropView).getImage();
    }

    @Test
    public void cropsAnImageAndAVideoFrame() throws Exception {
        Segment image = segment(main, "IMAGE");
        // Dragging the top-left handle 20 px inwards moves that crop corner past 0.05 on both
        // axes; the image the crop view shows is 400 px wide.
        Bitmap photo = crop(image, "dotTopLeft", 20);
        assertEquals(400, photo.getWidth());
        assertTrue(image.cropTopLeft().x > 0.05f && image.cropTopLeft().y > 0.05f);
        assertTrue(engineGot("jniSetSegmentProperty", image.getAvId(), 8, image.cropTopLeft().x, image.cropTopLeft().y));

        Segment movie = segment(main, "MOVIE");
        // A negative d pulls the bottom-right handle inwards, bringing that corner below 0.95; for
        // the movie the crop view shows a 640 by 360 frame.
        Bitmap frame = crop(movie, "dotBottomRight", -20);
        assertEquals(640, frame.getWidth());
        assertEquals(360, frame.getHeight());
        // The red channel of the frame's centre pixel must be within 4 of a fixed level.
        assertEquals(0x84, Color.red(frame.getPixel(320, 180)), 4);
        assertTrue(movie.cropBottomRight().x < 0.95f && movie.cropBottomRight().y < 0.95f);
        assertTrue(engineGot("jniSetSegmentProperty", movie.getAvId(), 9, movie.cropBottomRight().x, movie.cropBottomRight().y));

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        assertEquals(image.cropTopLeft().x, xy(saved(saved, "i"), "CropTopLeft")[0], 0.001f);
        assertEquals(movie.cropBottomRight().y, xy(saved(saved, "m"), "CropBottomRight")[1], 0.001f);
    }

    /**
     * Parses a saved point written as "{x, y}", so "{0.1, 0.2}" gives 0.1 and 0.2. A value without
     * ", " after the first number throws when index 1 is read.
     */
    private static float[] xy(ArrayMap<String, Object> segment, String key) {
        String[] xy = ((String) segment.get(key)).replaceAll("[{}]", "").split(", ");
        return new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
    }

    @Test
    public void capturesAStillFromTheVideoIntoThePictures() throws Exception {
        // Grabbing an image must leave exactly one 640 by 360 picture in a folder under the public
        // Pictures directory. The application's first broadcast must then be a media-scanner
        // request for that file's path.
        doubleTap(main, pm.segmentViewBySegment(segment(main, "MOVIE")));
        press(main, R.integer.commandid_editsegment_grab_image);
        assertEquals(main.getString(R.string.main_grab_video_image_ok_text), ShadowToast.getTextOfLatestToast());
        File[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Movie Maker Pictures").listFiles();
        assertEquals(1, pictures.length);
        Bitmap still = BitmapFactory.decodeFile(pictures[0].getPath());
        assertEquals(640, still.getWidth());
        assertEquals(360, still.getHeight());
        Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(pictures[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void undoRestoresTheStateBeforeTheLastChange() throws Exception {
        View undo = main.findViewById(R.id.undo_button_id);
        // With no change made yet, undo only shows the nothing-to-undo toast.
        undo.performClick();
        loop(300);
        assertEquals(main.getString(R.string.main_no_operation_to_undo_text), ShadowToast.getTextOfLatestToast());

        doubleTap(main, pm.segmentViewBySegment(segment(main, "IMAGE")));
        // Two changes are made in order: the image is removed, then the movie's volume is lowered,
        // leaving 3 of the 4 segments.
        press(main, R.integer.commandid_editsegment_remove);
        Segment movie = segment(main, "MOVIE");
        doubleTap(main, pm.segmentViewBySegment(movie));
        sliderStep(main, R.integer.commandid_editsegment_volume, R.id.value_down_button_id);
        assertEquals(3, pm.getSegments().size());

        // Clears the Robolectric log so the entries logged while opening and editing are gone
        // before the undo.
        ShadowLog.clear();
        undo.performClick();
        loop(500);
        // Undo takes the last change first. The first undo restores the volume to 1 and sends it
        // to the engine, and the second brings the image back at its start of 1 s. A third finds
        // nothing left and adds exactly one toast.
        assertEquals(1f, movie.userMixVolume(), 0.001f);
        assertEquals(3, pm.getSegments().size());
        assertTrue(engineGot("jniSetSegmentProperty", movie.getAvId2(), 15, 1));
        undo.performClick();
        loop(500);
        assertEquals(4, pm.getSegments().size());
        assertEquals(1f, segment(main, "IMAGE").rangeStart(), 0.001f);
        int toasts = ShadowToast.shownToastCount();
        undo.performClick();
        loop(300);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.main_no_operation_to_undo_text), ShadowToast.getTextOfLatestToast());

        List<ArrayMap<String, Object>> saved = savedSegments(list, main);
        assertNotNull(saved(saved, "i"));
        // After both undos the movie's saved attributes carry no UserVolume key at all.
        assertNull(saved(saved, "m").get("UserVolume"));
    }
}
