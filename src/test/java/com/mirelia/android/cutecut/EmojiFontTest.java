/*
 * Checks two parts of the text tools. One is the round trip that stores emoji text as decimal HTML
 * entities and turns it back into Unicode. The other is the font lookup by name, where the device
 * fonts set up by prepareDevice are searched and the user's own fonts are enumerated from the
 * app's product folder. A last check makes the popup font list open on the list that matches the
 * text's current font.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.emoji.EmojiManager;
import com.mirelia.android.cutecut.emoji.EmojiParser;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EmojiFontTest {
    @Test
    public void emojiTextComesBackFromItsStoredForm() {
        EmojiManager.loadEmojis(app());
        String text = "Hi \uD83D\uDE00 \u2764\uFE0F &#65; \u00e9";
        // A surrogate pair becomes one entity of its code point, and a heart with its variation
        // selector becomes two entities. The entity already in the text and the é stay as they
        // are.
        String stored = EmojiParser.parseToHtmlDecimal(text);
        assertEquals("Hi &#128512; &#10084;&#65039; &#65; \u00e9", stored);
        assertEquals(text, EmojiParser.parseToUnicode(stored));
    }

    @Test
    public void fontsAreFoundByNameAndTheUsersOwnComeFirst() throws Exception {
        prepareDevice();
        File fonts = new File(Environment.getRootDirectory(), "fonts");
        // findFont matches the lower-case, space-separated name to the Roboto-Bold.ttf copied by
        // prepareDevice, but findAccurateFont finds nothing for the same name.
        assertEquals(new File(fonts, "Roboto-Bold.ttf").getAbsolutePath(), FontManager.findFont("roboto bold"));
        assertNull(FontManager.findAccurateFont("roboto bold"));
        assertNull(FontManager.findFont("Comic Sans"));

        File mine = new File(ProjectManager.productDirectory(app()), "Roboto_Bold.otf");
        copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif-Bold.ttf"), mine);
        // User fonts are found only after this enumeration, which matches "Roboto Bold" to the
        // file Roboto_Bold.otf.
        FontManager.enumerateUserFonts(ProjectManager.productDirectory(app()));
        assertEquals(mine.getAbsolutePath(), FontManager.findUserFont("Roboto Bold"));
        assertNull(FontManager.findUserFont("Roboto Regular"));

        // the font list opens on the user's fonts when the text's font is one of them
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        assertEquals(View.VISIBLE, PopupFontListView.popupFontListViewInLayout(activity, root, new Util.Point(),
                "Roboto Bold", false, null).findViewById(R.id.myfonts_listview_id).getVisibility());
        // With "Roboto Regular", not a user font, and true as the fourth argument, the general
        // font list is the one shown.
        assertEquals(View.VISIBLE, PopupFontListView.popupFontListViewInLayout(activity, root, new Util.Point(),
                "Roboto Regular", true, null).findViewById(R.id.listview_id).getVisibility());
    }
}
