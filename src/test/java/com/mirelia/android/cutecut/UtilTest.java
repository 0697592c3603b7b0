/*
 * Unit tests of Util's value helpers, run without Android. They cover the string forms of points,
 * rects and sizes and parsing them back, time comparison within a tolerance, fitting content into
 * a rect, insetting a rect, and formatting seconds as clock text.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {
    @Test
    public void pointRectAndSizeStringsReadBackTheirValues() {
        // Each value is written with toString and parsed back by the string constructor; the
        // toString in each message shows the parsed value when the comparison fails.
        Util.Point p = new Util.Point(new Util.Point(0.15f, -2).toString());
        assertTrue(p.toString(), p.equalsToPoint(new Util.Point(0.15f, -2)));
        Util.Rect r = new Util.Rect(new Util.Rect(1, 2.5f, 1280, -0.001f).toString());
        assertTrue(r.toString(), r.equalsToRect(new Util.Rect(1, 2.5f, 1280, -0.001f)));
        Util.Size s = new Util.Size(new Util.Size(1280, 720.5f).toString());
        assertTrue(s.toString(), s.equalsToSize(new Util.Size(1280, 720.5f)));
        // the forms the other platform writes and the defaults the preferences fall back on
        assertEquals("{0.5, 1}", new Util.Point(0.5f, 1).toString());
        assertEquals("{{0, 0}, {1, 1}}", new Util.Rect(0, 0, 1, 1).toString());
        // The parser accepts commas with no space after them; "{0,0}" is expected to equal the
        // no-argument Size.
        assertTrue(new Util.Size("{0,0}").equalsToSize(new Util.Size()));
        // Exponent notation, as toString may write for small floats, is expected to parse back as
        // 0.00001.
        assertTrue(new Util.Point("{1e-05, 3}").equalsToPoint(new Util.Point(0.00001f, 3)));
        assertTrue(new Util.Rect("{{1,2},{3,4}}").equalsToRect(new Util.Rect(1, 2, 3, 4)));
    }

    @Test
    public void compareTimeIsEqualWithinTheTolerance() {
        // With tolerance 0.01, |1.005 - 1| = 0.005 counts as equal (0). A gap of 0.02 gives 1 or
        // -1 according to which side is larger.
        assertEquals(0, Util.compareTime(1.005f, 1, 0.01f));
        assertEquals(0, Util.compareTime(0.995f, 1, 0.01f));
        assertEquals(1, Util.compareTime(1.02f, 1, 0.01f));
        assertEquals(-1, Util.compareTime(0.98f, 1, 0.01f));
    }

    @Test
    public void fitSizeInRectCentresTheContentAndRectInsetShrinksOrGrows() {
        Util.Rect wide = Util.fitSizeInRect(1280, 720, new Util.Rect(10, 20, 640, 640));
        // 1280x720 scaled to fit a width of 640 gives 640x360, and it is centred vertically: 20 +
        // (640 - 360) / 2 = 160.
        assertTrue(wide.toString(), wide.equalsToRect(new Util.Rect(10, 160, 640, 360)));
        Util.Rect tall = Util.fitSizeInRect(100, 200, new Util.Rect(0, 0, 400, 100));
        // 100x200 scaled to fit a height of 100 gives 50x100, and it is centred horizontally: (400
        // - 50) / 2 = 175.
        assertTrue(tall.toString(), tall.equalsToRect(new Util.Rect(175, 0, 50, 100)));

        Util.Rect inset = Util.rectInset(new Util.Rect(10, 10, 100, 50), 5, 10, 15, 20);
        // The insets are applied as left, top, right, bottom: x 10+5=15, y 10+10=20, width
        // 100-5-15=80, height 50-10-20=20.
        assertTrue(inset.toString(), inset.equalsToRect(new Util.Rect(15, 20, 80, 20)));
        Util.Rect grown = Util.rectInset(new Util.Rect(10, 10, 100, 50), -8, -8, -8, -8);
        // Negative insets grow the rect on every side: x 10-8=2, and width 100+16=116.
        assertTrue(grown.toString(), grown.equalsToRect(new Util.Rect(2, 2, 116, 66)));
    }

    @Test
    public void stringOfTimeShowsMinutesAndHoursWhenThereAreAny() {
        assertEquals("0:00", Util.stringOfTime(0));
        assertEquals("0:09", Util.stringOfTime(9));
        assertEquals("1:30", Util.stringOfTime(90));
        // 3665 s is 1 h 1 min 5 s, so an hour field appears only when there is one; the negative
        // input below is shown as zero.
        assertEquals("1:01:05", Util.stringOfTime(3665));
        assertEquals("0:00", Util.stringOfTime(-3));
    }
}
