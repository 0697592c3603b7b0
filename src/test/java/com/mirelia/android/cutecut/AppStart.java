package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start, played as host and user: grants storage, starts LaunchActivity, follows the
 * screens it leads to (project list and its edit mode, the example in the editor, a segment's tool bar,
 * crop, the drawing tools, back to the list, info) and writes a picture of each to target/screens.
 * Run alone: mvn -B -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Numbers each picture in the order taken, so the two "projects" shots get distinct names and
     * the files sort as the run went; %02d keeps them in order up to 99.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        prepareDevice();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shoot(launch, "launch");
        final Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so the one-element array carries the started intent out
        // of the condition.
        assertTrue(waitFor(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null, 10000));
        ProjectActivity list = Robolectric.buildActivity(ProjectActivity.class, next[0]).setup().get();
        loop(100);
        shoot(list, "projects");
        list.findViewById(R.id.edit_button_id).performClick();
        shoot(list, "projects-edit");
        // The second tap leaves edit mode again before a project is opened.
        list.findViewById(R.id.edit_button_id).performClick();
        // Marked before the editor opens, since a tip would cover the screen and take the taps
        // below.
        tipsSeen();
        MainActivity main = openProject(list, "Welcome");
        shoot(main, "editor");
        doubleTap(main, main.segmentGetManager(null).segmentViewBySegment(segment(main, "IMAGE")));
        shoot(main, "segment-toolbar");
        press(main, R.integer.commandid_editsegment_crop);
        shoot(main, "crop");
        // The first Done closes crop; the command below then closes the segment's tool bar.
        main.findViewById(R.id.done_button_id).performClick();
        press(main, R.integer.commandid_editsegment_done);
        // Item 3 of the gutter menu is drawing.
        addFromGutter(main, 3);
        loop(500);
        shoot(main, "drawing-tools");
        main.findViewById(R.id.done_button_id).performClick();
        returnToList(list, main);
        shoot(list, "projects");
        list.findViewById(R.id.info_button_id).performClick();
        shoot(Robolectric.buildActivity(InfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get(), "info");
    }

    private void shoot(Activity activity, String screen) throws Exception {
        loop(100);
        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap throws on a zero width or height, so the window must have been laid out by
        // the loop above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(String.format("target/screens/%02d-%s.png", ++shots, screen));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
