/*
 * Robolectric tests that drive the editor of a fresh, empty project through each way of adding a
 * segment: picking a video, sound or photo, recording voice, typing text and drawing. Each test
 * opens an entry of the gutter's add dialog, answers the picker or input it brings up, waits with
 * waitForSegment until a segment of the expected type reaches state 4, then checks that segment
 * and, through saved(), what the project file holds once the editor returns to the list. The
 * drawing tests probe pixels with drag, tap and pixel, which all take positions as fractions of
 * the view or image size.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import vn.tungdx.mediapicker.activities.MediaPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class AddMediaTest {
    /**
     * The project list started in setUp; saved() returns to it, so it has to stay alive for the
     * whole test.
     */
    private ProjectActivity list;
    /**
     * The editor opened on the new project; tests add their segments here and read its private
     * fields through field(...).
     */
    private MainActivity main;

    /**
     * Runs before each test, so every test begins in the editor of a newly created project with no
     * segments, and saved().get(0) is the first segment the test added.
     */
    @Before
    public void setUp() throws Exception {
        prepareDevice();
        list = startProjectList();
        // Pressing new creates the project first; followToEditor then yields the editor activity
        // it leads to.
        list.findViewById(R.id.new_button_id).performClick();
        main = followToEditor(list);
    }

    @Test
    public void pickedVideoBecomesAMovieOfItsLengthAndSoundOnlyBecomesMusic() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        media("clip.mp4", movies, "clip.mp4");
        // The sound file gets an .mp4 name, so its extension alone cannot mark it as sound; the
        // HAS_AUDIO metadata registered next is what the editor sees for it.
        String sound = media("song.m4a", movies, "song.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        // Item 0 of the gutter's add dialog opens the media picker that pick() answers; the same
        // item is used for both the video and the sound.
        addFromGutter(main, 0);
        pick("clip.mp4");
        // The expected length is 4.0 s, with 0.05 s of tolerance.
        assertEquals(4.0f, waitForSegment("MOVIE").rangeDuration(), 0.05f);
        addFromGutter(main, 0);
        pick("song.mp4");
        Segment music = waitForSegment("MUSIC");
        assertEquals(12.5f, music.rangeDuration(), 0.05f);
        // The music title is built from the picked file's name.
        assertEquals("Audio from song.mp4", ((MusicSegment) music).title());
        // saved() leaves the editor, so everything after it reads the project file; segments come
        // back in the order they were added, MOVIE before MUSIC, and numbers come back as strings
        // that have to be parsed.
        List<? extends Map<String, Object>> saved = saved();
        assertEquals("MOVIE", saved.get(0).get("Type"));
        assertEquals(4.0f, Float.parseFloat((String) saved.get(0).get("RangeDuration")), 0.05f);
        assertEquals("MUSIC", saved.get(1).get("Type"));
    }

    @Test
    public void pickedPhotoBecomesAnImageOfTheDefaultLength() throws Exception {
        media("photo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png");
        addFromGutter(main, 1);
        pick("photo.png");
        // 2.0 s is the default length a still image gets, checked to within 0.001 s.
        assertEquals(2.0f, waitForSegment("IMAGE").rangeDuration(), 0.001f);
        Map<String, Object> saved = saved().get(0);
        assertEquals("IMAGE", saved.get("Type"));
        // RangeDuration is compared as the exact string "2.0", so the saved text form of the float
        // matters, not only its value.
        assertEquals("2.0", saved.get("RangeDuration"));
    }

    @Test
    public void unreadableVideoIsMarkedAsALoadError() throws Exception {
        media("broken.mp4", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "broken.mp4");
        addFromGutter(main, 0);
        pick("broken.mp4");
        // A video the editor cannot read still becomes a MOVIE segment, and getFail() reports 1
        // for it.
        assertEquals(1, waitForSegment("MOVIE").getFail());
    }

    @Test
    public void recordedVoiceIsSavedAsAWavAndAVoiceSegmentOfItsLength() throws Exception {
        // Counts the samples handed to the recorder; each sample's value is its own index, so the
        // WAV body can be checked sample by sample.
        AtomicInteger samples = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The sleep lasts size / 44100 s, e.g. 4410 samples wait 100 ms, so the number of
                // samples delivered follows the real time the test waits.
                try {
                    Thread.sleep(size * 1000L / 44100); // a microphone delivers in real time
                } catch (InterruptedException e) {
                    // An interrupted read returns zero samples, so nothing is counted that was not
                    // handed over.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // The (short) cast wraps after 32767, matching the (short) i cast in the check
                    // below.
                    data[offset + i] = (short) samples.getAndIncrement();
                }
                return size;
            }
        });
        // Item 5 of the add dialog starts a voice recording.
        addFromGutter(main, 5);
        loop(300);
        // Samples arrive in real time, so this real sleep, not loop, decides how much gets
        // recorded before stop is pressed.
        Thread.sleep(1000);
        main.findViewById(R.id.stop_button_id).performClick();
        Segment voice = waitForSegment("VOICE");
        // The duration is samples / 44100, e.g. 44100 samples give 1.0 s.
        assertEquals(samples.get() / 44100f, voice.rangeDuration(), 0.001f);
        File wav = new File(projectDir(field(main, "projectName")), "sound-1.wav");
        // WAV header fields are little-endian, hence the byte order.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 0, 8 and 36 hold "RIFF", "WAVEfmt " and "data"; joined they read "RIFFWAVEfmt
        // data".
        assertEquals("RIFFWAVEfmt data", new String(bytes.array(), 0, 4) + new String(bytes.array(), 8, 8)
                + new String(bytes.array(), 36, 4));
        // The RIFF size at offset 4 counts every byte after the first 8, which are "RIFF" and this
        // size field.
        assertEquals(wav.length() - 8, bytes.getInt(4));
        // 1 channel at 22, 44100 Hz at 24, a byte rate of 44100 × 2 = 88200 at 28, a block align
        // of 2 at 32 and 16 bits at 34: mono 16-bit PCM.
        assertEquals(1, bytes.getShort(22));
        assertEquals(44100, bytes.getInt(24));
        assertEquals(88200, bytes.getInt(28));
        assertEquals(2, bytes.getShort(32));
        assertEquals(16, bytes.getShort(34));
        // The data size at 40 is two bytes per sample, e.g. 44100 samples give 88200 bytes.
        assertEquals(samples.get() * 2, bytes.getInt(40));
        // Samples start at byte 44, right after the header, and have to come out in the order they
        // were read.
        for (int i = 0; i < samples.get(); i++) {
            assertEquals((short) i, bytes.getShort(44 + 2 * i));
        }
        // The voice file is stored by its name within the project folder.
        assertEquals("sound-1.wav", saved().get(0).get("File"));
    }

    @Test
    public void typedTextBecomesATextSegmentThatFontSizeColourAndAlignmentChange() throws Exception {
        // Item 2 of the add dialog opens text entry.
        addFromGutter(main, 2);
        loop(600);
        ((EditText) field(main, "textView")).setText("Hello");
        main.findViewById(R.id.done_button_id).performClick();
        loop(700);
        TextSegment text = (TextSegment) waitForSegment("TEXT");
        assertEquals("Hello", text.text());
        // videoSize is read once, so the font size before and after the size step is measured in
        // the same units.
        Util.Size videoSize = field(main, "videoSize");
        float size = text.fontSizeInVideoSize(videoSize);
        int alignment = text.alignment();

        command(R.integer.commandid_editsegment_font_name);
        ViewGroup fonts = field(main, "popupFontListView");
        ListView rows = fonts.findViewById(R.id.listview_id);
        List<String> names = field(fonts, "fontNames");
        // Uses index 1 when the current font is first in the list and 0 otherwise, so the chosen
        // font always differs from the current one.
        int other = names.get(0).equals(text.fontName()) ? 1 : 0;
        shadowOf(rows).performItemClick(other);
        touch(fonts, MotionEvent.ACTION_DOWN, 0, 0); // a touch outside closes a popup
        command(R.integer.commandid_editsegment_font_size);
        ViewGroup slider = field(main, "popupSliderView");
        View up = slider.findViewById(R.id.value_up_button_id);
        // One press of the up button, down then up, is expected to raise the font size by exactly
        // 1.
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        loop(400);
        slider.findViewById(R.id.color_button_id).performClick();
        // pickColour skips the text's current colour, so the later color() check can only pass if
        // the pick took effect.
        int colour = pickColour(field(slider, "colorMatrixView"), text.color());
        touch(slider, MotionEvent.ACTION_DOWN, 0, 0);
        // The alignment command is only expected to change the alignment, so it is checked as
        // differing from the value at the start.
        command(R.integer.commandid_editsegment_text_alignment);

        // All checks come after all edits, so each edit has to survive the ones made after it.
        String font = names.get(other);
        assertEquals(font, text.fontName());
        assertEquals(size + 1, text.fontSizeInVideoSize(videoSize), 0.01f);
        assertEquals(colour, text.color());
        assertNotEquals(alignment, text.alignment());
        Map<String, Object> saved = saved().get(0);
        assertEquals("Hello", saved.get("Text"));
        assertEquals(font, saved.get("FontName"));
        // The colour is saved as # plus Integer.toHexString, which gives eight digits for an
        // opaque colour, e.g. 0xffff0000 gives "#ffff0000".
        assertEquals("#" + Integer.toHexString(colour), saved.get("Color"));
        assertEquals(Integer.toString(text.alignment()), saved.get("Alignment"));
    }

    @Test
    public void drawingWithPencilAndShapeIsSavedAsTheSegmentsPng() throws Exception {
        // Item 3 of the add dialog opens the drawing canvas.
        addFromGutter(main, 3);
        loop(600);
        MovableDrawingToolsView tools = field(main, "movableDrawingToolsView");
        View canvas = field(main, "canvasView");
        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_pencil));
        // A pencil stroke along y = 0.2 from x = 0.1 to 0.4; its middle, 0.25, is probed below.
        drag(canvas, 0.1f, 0.2f, 0.4f, 0.2f);
        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_rect1));
        // A rect1 shape with corners (0.5, 0.5) and (0.9, 0.9): its top edge runs along y = 0.5,
        // and (0.7, 0.7) lies inside it.
        drag(canvas, 0.5f, 0.5f, 0.9f, 0.9f);
        main.findViewById(R.id.done_button_id).performClick();
        // The PNG is read only after savingDrawingImage turns false, within the 10000 limit given
        // to waitFor.
        assertTrue(waitFor(() -> !(Boolean) field(main, "savingDrawingImage"), 10000));
        waitForSegment("DRAWING");
        Bitmap image = BitmapFactory.decodeFile(new File(projectDir(field(main, "projectName")), "drawingImage-1.png").getPath());
        assertNotEquals(0, Color.alpha(pixel(image, 0.25f, 0.2f))); // the pencil's line
        assertNotEquals(0, Color.alpha(pixel(image, 0.7f, 0.5f))); // the rectangle's top edge
        assertEquals(0, Color.alpha(pixel(image, 0.7f, 0.7f))); // inside it
        // (0.25, 0.7) lies below the stroke and left of the rectangle, so canvas nobody drew on
        // stays transparent.
        assertEquals(0, Color.alpha(pixel(image, 0.25f, 0.7f)));
        assertEquals("drawingImage-1.png", saved().get(0).get("File"));
    }

    @Test
    public void lineChosenAfterTheRubberDrawsInsteadOfErasing() throws Exception {
        addFromGutter(main, 3);
        loop(600);
        MovableDrawingToolsView tools = field(main, "movableDrawingToolsView");
        CanvasView canvas = field(main, "canvasView");
        // The rubber is chosen first, then the line tool; the line must paint opaque pixels, so
        // picking line has to end the rubber mode.
        choosePencilVariant(tools, R.integer.commandid_drawingtool_rubber);
        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_line));
        drag(canvas, 0.1f, 0.5f, 0.9f, 0.5f);
        // Reads the live canvas bitmap, since nothing is saved in this test.
        assertNotEquals(0, Color.alpha(pixel(canvas.canvasImage(), 0.5f, 0.5f)));
    }

    @Test
    public void pictureFrameDraggedStraightDownGetsTheDefaultWidth() throws Exception {
        media("photo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png");
        addFromGutter(main, 3);
        loop(600);
        MovableDrawingToolsView tools = field(main, "movableDrawingToolsView");
        CanvasView canvas = field(main, "canvasView");
        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_picture));
        // The end x adds 1/width of the canvas, which drag turns back into a single pixel of
        // sideways travel.
        drag(canvas, 0.5f, 0.3f, 0.5f + 1f / canvas.getLayoutParams().width, 0.7f); // under 1 px wide
        pick("photo.png");
        // x = 0.6 lies right of the drag, so only a frame given its default width can show the
        // photo there.
        assertEquals(Color.rgb(200, 120, 40), pixel(canvas.canvasImage(), 0.6f, 0.5f)); // a fifth of the width
    }

    @Test
    public void canvasColourTextPictureGradientAndSaveToGallery() throws Exception {
        media("photo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png");
        addFromGutter(main, 3);
        loop(600);
        MovableDrawingToolsView tools = field(main, "movableDrawingToolsView");
        CanvasView canvas = field(main, "canvasView");
        View colours = field(main, "movableColorView");
        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_pencil));
        tap(colours);
        // pickColour avoids the canvas's current colour, so the stroke's colour shows whether the
        // pick worked.
        int colour = pickColour(field(colours, "colorMatrixView"), canvas.color());
        drag(canvas, 0.05f, 0.1f, 0.45f, 0.1f);

        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_text));
        // Dragging with the text tool marks a box and brings up a dialog that asks for the text.
        drag(canvas, 0.05f, 0.4f, 0.45f, 0.6f);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Hi");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loop(100);

        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_picture));
        // The picture frame takes the right-hand box, beside the text, and the picked photo fills
        // it.
        drag(canvas, 0.55f, 0.4f, 0.95f, 0.6f);
        pick("photo.png");

        // The linear gradient is one of the pencil's variants, reached by holding the pencil
        // button.
        choosePencilVariant(tools, R.integer.commandid_drawingtool_lineargradient);
        drag(canvas, 0.05f, 0.85f, 0.95f, 0.85f);

        tap(tools.buttonByCommandId(R.integer.commandid_drawingtool_savetoalbum));
        assertEquals(main.getString(R.string.main_drawingtool_save_image_ok_text), ShadowToast.getTextOfLatestToast());
        // Saved images go to the Pictures folder under "Movie Maker Pictures"; the test takes the
        // first file listed, expecting this image to be the only one there.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Movie Maker Pictures").listFiles();
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // Only RGB is compared; the 0xffffff mask drops alpha.
        assertEquals(colour & 0xffffff, pixel(image, 0.25f, 0.1f) & 0xffffff);
        int inked = 0;
        // Scans the text box in steps of 0.005, about 80 × 40 points, and counts each
        // non-transparent one, since thin glyphs could slip past a single probe.
        for (float x = 0.05f; x < 0.45f; x += 0.005f) {
            for (float y = 0.4f; y < 0.6f; y += 0.005f) {
                inked += Color.alpha(pixel(image, x, y)) > 0 ? 1 : 0;
            }
        }
        assertTrue("no text", inked > 0);
        assertEquals(Color.rgb(200, 120, 40), pixel(image, 0.75f, 0.5f)); // the photo's colour
        // Along the gradient, red rises from under 60 near the left end to over 200 near the
        // right.
        assertTrue(Color.red(pixel(image, 0.1f, 0.85f)) < 60); // green to yellow
        assertTrue(Color.red(pixel(image, 0.9f, 0.85f)) > 200);
    }

    /** Presses the gutter's add-new button and picks the media type at index item of its dialog. */
    /** Opens the media picker the editor started, taps the row of the file name and hands the result back. */
    private void pick(String name) throws Exception {
        // Takes the launch the editor made for a result and consumes it, so each pick() answers
        // one launch.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        // The picker's list is taken as the first child of its content view.
        ListView rows = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row whose item equals name is clicked; a name not in the list clicks nothing.
            if (name.equals(rows.getItemAtPosition(i))) {
                shadowOf(rows).performItemClick(i);
            }
        }
        // The picker's result code and data go to the editor as if the picker had finished.
        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        loop(500);
    }

    /** Presses the button of the segment toolbar with the command cmdId. */
    private void command(int cmdId) throws Exception {
        ((ScrollableToolBar) field(main, "scrollableToolBar")).buttonByCommandId(cmdId).performClick();
        loop(300);
    }

    /** Taps the first colour of the colour matrix popup that is neither white nor but; returns it. */
    private static int pickColour(ViewGroup matrix, int but) throws Exception {
        // Only the first row of the matrix is searched.
        ViewGroup row = matrix.findViewById(R.id.colors_row1_layout_id);
        for (int i = 0; i < row.getChildCount(); i++) {
            int colour = ((ColorDrawable) row.getChildAt(i).getBackground()).getColor();
            // Full opacity is required, so translucent swatches are skipped along with white and
            // but.
            if (Color.alpha(colour) == 255 && colour != Color.WHITE && colour != but) {
                row.getChildAt(i).performClick();
                loop(200);
                return colour;
            }
        }
        // Fails the test when the first row offers no such colour.
        throw new AssertionError("no colour");
    }

    /** Holds the pencil button till its variants pop up, and picks the one with the command id cmdId. */
    private static void choosePencilVariant(MovableDrawingToolsView tools, int cmdId) throws Exception {
        View pencil = tools.buttonByCommandId(R.integer.commandid_drawingtool_pencil);
        touch(pencil, MotionEvent.ACTION_DOWN, 1, 1);
        // Down, a wait of 1000, then up acts as a long press, which is what brings up the variants
        // popup.
        loop(1000);
        touch(pencil, MotionEvent.ACTION_UP, 1, 1);
        ((View) field(tools, "popupGridView")).findViewWithTag(cmdId).performClick();
        loop(300);
    }

    /** Sends one touch event to view at the screen point x, y. */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; one pointer and meta state 0.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    /** Taps view as a finger does: down and up on it. */
    private static void tap(View view) throws Exception {
        // Both events land at the point (1, 1).
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        loop(300);
    }

    /** Drags a finger over view from (x0, y0) to (x1, y1), given as fractions of its size. */
    private static void drag(View view, float x0, float y0, float x1, float y1) throws Exception {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Points come from the view's screen location plus its layout params size, so that size
        // has to be set in pixels; MATCH_PARENT and WRAP_CONTENT are negative and would misplace
        // every point.
        float w = view.getLayoutParams().width;
        float h = view.getLayoutParams().height;
        // Eleven events: DOWN at step 0, UP at step 10 and MOVE in between, each a tenth further
        // along, e.g. x0 = 0.1 and x1 = 0.4 put step 5 at 0.25 of the width.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(view, action, at[0] + w * (x0 + (x1 - x0) * i / 10), at[1] + h * (y0 + (y1 - y0) * i / 10));
            loop(50);
        }
        loop(200);
    }

    /** The colour of the image at (x, y), given as fractions of its size. */
    private static int pixel(Bitmap image, float x, float y) {
        // Fractions are multiplied by the size and truncated, so 0.25 of a 400-px image is x 100;
        // a fraction of 1.0 would land outside the bitmap.
        return image.getPixel((int) (x * image.getWidth()), (int) (y * image.getHeight()));
    }

    /**
     * Polls the editor's segments until one of the given type is in state 4 and returns it; when
     * several match, the last in the list wins, and the test fails with "no" plus the type if none
     * turns up within the 10000 limit.
     */
    private Segment waitForSegment(String type) throws Exception {
        // A one-element array lets the lambda store what it finds, since captured locals have to
        // be effectively final.
        final Segment[] found = new Segment[1];
        assertTrue("no " + type, waitFor(() -> {
            for (Segment s : main.segmentGetManager(null).getSegments()) {
                if (s.type().equals(type) && s.getState() == 4) {
                    found[0] = s;
                }
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /** Returns to the list (the editor saves) and reads the project file back. */
    private List<? extends Map<String, Object>> saved() throws Exception {
        // The name is read while the editor is still current, before returnToList leaves it.
        String name = field(main, "projectName");
        returnToList(list, main);
        // Parses the saved project file, not the editor's memory, so checks made after this
        // reflect only what was written.
        return new ProjectManager().loadSegments(app(), name);
    }
}
