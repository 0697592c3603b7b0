/*
 * Static helpers used across the app, in sections: geometry and coordinate conversion, text sizing
 * and formatting, messages, and bitmap loading into raw RGBA bytes. Further sections cover file
 * and asset copying, and counters and flags kept in one private preferences file. Point, Size and
 * Rect carry float fields and round-trip through their brace strings via _format and _parseFloats.
 * _prefs records the application context the first time any preference helper runs, and
 * getGooglePlayPayload relies on that to store its value. Apart from the preferences, the payload
 * and the animation flag, the helpers keep no state between calls.
 */
package com.mirelia.android.cutecut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers, and the CGPoint/CGRect/CGSize-like value types whose string forms ("{x, y}",
 * "{{x, y}, {w, h}}", "{w, h}") are stored in project files and preferences.
 */
public class Util {
    private static final String PREFS_NAME = "com.mirelia.android.cutecut.DEFAULT";
    private static final String PRO_PURCHASED_KEY = "ProPurchased";
    private static final String PAYLOAD_KEY = "GooglePlayPayload";
    private static final String LAUNCH_COUNT_KEY = "AppLaunchTime";
    private static final String EXPORT_COUNT_KEY = "ExportCount";

    /**
     * Process-wide flag reached only through isAnimationEnabled and setAnimationEnabled; it starts
     * as true in each new process.
     */
    private static boolean animationEnabled = true;
    /**
     * Set by the first _prefs call and not replaced afterwards; null until a preference helper has
     * run.
     */
    private static Context appContext;
    /**
     * Cached value, filled lazily by getGooglePlayPayload.
     */
    private static String payload;

    public static class Point {
        public float x;
        public float y;

        public Point() {
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(Point p) {
            this(p.x, p.y);
        }

        /**
         * Missing or unreadable parts become 0, so null gives (0, 0) and "{3}" gives (3, 0).
         */
        public Point(String s) {
            float[] v = _parseFloats(s, 2);
            x = v[0];
            y = v[1];
        }

        /**
         * Exact float comparison with no tolerance, as in equalsToSize and equalsToRect.
         */
        public boolean equalsToPoint(Point p) {
            return x == p.x && y == p.y;
        }

        @Override
        public String toString() {
            return "{" + _format(x) + ", " + _format(y) + "}";
        }
    }

    public static class Size {
        public float width;
        public float height;

        public Size() {
        }

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public Size(Size s) {
            this(s.width, s.height);
        }

        public Size(String s) {
            float[] v = _parseFloats(s, 2);
            width = v[0];
            height = v[1];
        }

        public boolean equalsToSize(Size s) {
            return width == s.width && height == s.height;
        }

        @Override
        public String toString() {
            return "{" + _format(width) + ", " + _format(height) + "}";
        }
    }

    // origin and size, not right/bottom
    public static class Rect {
        public float left;
        public float top;
        public float width;
        public float height;

        public Rect() {
        }

        public Rect(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public Rect(Rect r) {
            this(r.left, r.top, r.width, r.height);
        }

        public Rect(String s) {
            float[] v = _parseFloats(s, 4);
            left = v[0];
            top = v[1];
            width = v[2];
            height = v[3];
        }

        /**
         * Half-open test: the left and top edges are inside, the right and bottom edges are not;
         * with left 0 and width 10, x = 10 is outside.
         */
        public boolean containsPoint(Point p) {
            return p.x >= left && p.x < left + width && p.y >= top && p.y < top + height;
        }

        public boolean equalsToRect(Rect r) {
            return left == r.left && top == r.top && width == r.width && height == r.height;
        }

        public boolean equalsToIntRect(Rect r) {
            // Each field is truncated toward zero before comparing, so 10.9 and 10.2 count as
            // equal, while 10.9 and 11.0 do not.
            return (int) left == (int) r.left && (int) top == (int) r.top
                    && (int) width == (int) r.width && (int) height == (int) r.height;
        }

        @Override
        public String toString() {
            // Rect(0, 0, 320.5f, 240) gives "{{0, 0}, {320.5, 240}}".
            return "{{" + _format(left) + ", " + _format(top) + "}, {" + _format(width) + ", " + _format(height) + "}}";
        }
    }

    // whole numbers without ".0", like the iOS strings
    static String _format(float v) {
        // 3.0f gives "3" and 2.5f gives "2.5".
        return v == (long) v ? Long.toString((long) v) : Float.toString(v);
    }

    // Reads the first n numbers of a brace form; missing or unreadable numbers stay 0.
    static float[] _parseFloats(String s, int n) {
        float[] result = new float[n];
        if (s == null) return result;
        // Removing every brace and splitting on commas turns "{{1, 2}, {3, 4}}" into four parts in
        // order, which is how Rect reads left, top, width and height.
        String[] parts = s.replace("{", "").replace("}", "").split(",");
        for (int i = 0; i < n && i < parts.length; i++) {
            try {
                result[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                result[i] = 0;
            }
        }
        return result;
    }

    // geometry

    public static int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5, which becomes 6.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static FrameLayout.LayoutParams layoutParamsByFrame(Rect frame) {
        // Negative sizes clamp to 0, and all casts drop fractions. With gravity pinned to the
        // top-left, the frame's origin works as margins from that corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(0, (int) frame.width), Math.max(0, (int) frame.height));
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.leftMargin = (int) frame.left;
        lp.topMargin = (int) frame.top;
        return lp;
    }

    public static Point convertPoint(Point p, View fromView, View toView) {
        int[] from = new int[2];
        int[] to = new int[2];
        fromView.getLocationInWindow(from);
        // no toView: window coordinates (ResizableView asks so before it has a parent)
        if (toView != null) toView.getLocationInWindow(to);
        // Adds the offset between the two views' window positions: (5, 5) in a view at window
        // (100, 200), converted for a view at (100, 50), becomes (5, 155).
        return new Point(p.x + from[0] - to[0], p.y + from[1] - to[1]);
    }

    public static Rect convertRect(Rect r, View fromView, ViewGroup toView) {
        Point origin = convertPoint(new Point(r.left, r.top), fromView, toView);
        // Only the origin is converted; width and height are copied unchanged.
        return new Rect(origin.x, origin.y, r.width, r.height);
    }

    /**
     * Screen coordinates; the insets shrink the view's area on each side (negative values grow it).
     */
    public static boolean isTouchPointInView(View view, float rawX, float rawY, int left, int top, int right, int bottom) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // For a view at screen x 100 that is 50 wide, with left and right insets of 10, x counts
        // from 110 up to but not including 140.
        return rawX >= loc[0] + left && rawX < loc[0] + view.getWidth() - right
                && rawY >= loc[1] + top && rawY < loc[1] + view.getHeight() - bottom;
    }

    // aspect fit, centred
    public static Rect fitSizeInRect(float width, float height, Rect rect) {
        // A non-positive content size returns a copy of the rect, which avoids dividing by zero
        // below.
        if (width <= 0 || height <= 0) return new Rect(rect);
        // For 1920 x 1080 in a 400 x 400 rect, the scale is min(0.208, 0.370), giving 400 x 225
        // placed 87.5 down from the top.
        float scale = Math.min(rect.width / width, rect.height / height);
        float w = width * scale;
        float h = height * scale;
        return new Rect(rect.left + (rect.width - w) / 2, rect.top + (rect.height - h) / 2, w, h);
    }

    public static Rect rectInset(Rect rect, int left, int top, int right, int bottom) {
        // Positive insets shrink the rect; if they exceed its size, the width or height becomes
        // negative.
        return new Rect(rect.left + left, rect.top + top, rect.width - left - right, rect.height - top - bottom);
    }

    /**
     * 0 when a and b are within tolerance of each other, otherwise 1 if a is later, -1 if earlier.
     */
    public static int compareTime(float a, float b, float tolerance) {
        // With tolerance 0.05, compareTime(1.03, 1.0, 0.05) is 0 and compareTime(1.1, 1.0, 0.05)
        // is 1.
        if (a - b > tolerance) return 1;
        if (b - a > tolerance) return -1;
        return 0;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPad(Context context) {
        // Treats any configuration whose smallest width is at least 600 dp as a pad.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // width is the shorter side
    public static Size getScreenSizeInPixelsRegardlessDeviceOrientation(Activity activity) {
        android.graphics.Point size = new android.graphics.Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // getRealSize exists from API 17 and includes the system bar areas; older versions fall
        // back to getSize.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        // A 1920 x 1080 landscape display gives Size(1080, 1920).
        return new Size(Math.min(size.x, size.y), Math.max(size.x, size.y));
    }

    public static void keepBacklightOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public static void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    // text

    public static CharSequence addTextStyle(String text, int color, boolean bold) {
        SpannableString s = new SpannableString(text);
        // The spans cover the whole string, and EXCLUSIVE_EXCLUSIVE leaves text added later at
        // either end unstyled.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * Sets the text at maxTextSize px, made smaller until one line fits maxWidth (the view's
     * width, padding included). A maxWidth of 0 or less keeps maxTextSize.
     */
    public static void autoSizeTextInTextView(String text, TextView textView, int maxWidth, int maxTextSize) {
        textView.setText(text);
        float size = maxTextSize;
        if (maxWidth > 0) {
            int available = maxWidth - textView.getPaddingLeft() - textView.getPaddingRight();
            TextPaint paint = new TextPaint(textView.getPaint());
            paint.setTextSize(size);
            // Steps down 1 px at a time and stops at 1 px even if the text still does not fit.
            while (size > 1 && paint.measureText(text) > available) {
                size -= 1;
                paint.setTextSize(size);
            }
        }
        // The pixel unit is needed because size is in pixels; plain setTextSize would read it as
        // sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public static void autoSizeTextInButton(String text, Button button, int maxWidth, int maxTextSize) {
        autoSizeTextInTextView(text, button, maxWidth, maxTextSize);
    }

    // Sets the text and, once the button has its width, shrinks the text to fit it.
    public static void setAutoSizeTextInButton(final String text, final Button button) {
        button.setText(text);
        button.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout passes with no width are ignored, so the listener stays attached until a
                // real width arrives.
                if (right - left <= 0) return;
                // Removed before resizing, so the size change cannot trigger it again and later
                // layouts keep the chosen size.
                button.removeOnLayoutChangeListener(this);
                // The button's current text size in pixels is the upper bound, so the text can
                // only shrink.
                autoSizeTextInTextView(text, button, right - left, (int) button.getTextSize());
            }
        });
    }

    // Shrinks the text size until the wrapped text fits the view's laid-out height.
    public static void adjustTextSizeToFitMultilinesTextViewSize(TextView textView) {
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        int height = textView.getHeight() - textView.getPaddingTop() - textView.getPaddingBottom();
        // Before layout the view has no size, and nothing is changed.
        if (width <= 0 || height <= 0) return;

        TextPaint paint = new TextPaint(textView.getPaint());
        float size = textView.getTextSize();
        float original = size;
        while (size > 1) {
            paint.setTextSize(size);
            // Each candidate size builds a StaticLayout with the view's inner width and its own
            // line spacing and font padding settings, and compares its height with the inner
            // height.
            StaticLayout layout = new StaticLayout(textView.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
            if (layout.getHeight() <= height) break;
            size -= 1;
        }
        // The size is set only when it changed, so a text that already fits causes no extra
        // relayout.
        if (size != original) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public static String stringOfTime(int seconds) {
        // Negative input shows as "0:00".
        if (seconds < 0) seconds = 0;
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        // Hours appear only when non-zero: 75 gives "1:15" and 3725 gives "1:02:05".
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String toUpperCaseFirstOne(String s) {
        // null and "" are returned as they are.
        if (s == null || s.length() == 0) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String stringToMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so each byte prints as
                // exactly two lowercase hex digits, 32 characters in all.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // On any failure the result falls back to the string's hashCode in hex, which is
            // shorter than a digest.
            return Integer.toHexString(s.hashCode());
        }
    }

    // messages

    public static void showTextMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showTextMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showAlertMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_text, null)
                .show();
    }

    public static void showAlertMessage(Activity activity, int titleId, int messageId) {
        showAlertMessage(activity, activity.getString(titleId), activity.getString(messageId));
    }

    // bitmaps

    /**
     * Decodes a file sampled down towards maxWidth x maxHeight; dim, when given, receives the
     * original width and height.
     */
    public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight, int[] dim) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, without pixels, to choose the sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The dimensions stay non-positive when the file cannot be decoded, and null is returned.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        if (dim != null && dim.length >= 2) {
            dim[0] = options.outWidth;
            dim[1] = options.outHeight;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = _sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getOrientationAdjustedBitmap(String path, Bitmap bitmap) {
        int rotation = _exifRotation(path);
        // An image with no rotation comes back as the same object; otherwise a new rotated bitmap
        // is returned.
        if (rotation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * RGBA pixels (4 bytes each, rows top to bottom) of the image fitted into maxWidth x maxHeight;
     * widthAndHeightAndRotation receives the width, height and EXIF rotation in degrees (pixels
     * are not rotated). Null if the file cannot be decoded.
     */
    public static byte[] loadBitmapFromFile(String path, int maxWidth, int maxHeight, int[] widthAndHeightAndRotation) {
        Bitmap bitmap = loadBitmap(path, maxWidth, maxHeight, null);
        // Pixels are not rotated here; the EXIF rotation is only passed on to _pixels, which
        // reports it in the third slot.
        return _pixels(bitmap, maxWidth, maxHeight, widthAndHeightAndRotation, _exifRotation(path));
    }

    public static byte[] loadBitmapFromAsset(Context context, String name, int maxWidth, int maxHeight, int[] widthAndHeightAndRotation) {
        AssetManager assets = context.getAssets();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds-only decode consumes the first one.
            InputStream in = assets.open(name);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            options.inJustDecodeBounds = false;
            options.inSampleSize = _sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = assets.open(name);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Assets are not checked for EXIF data, so the rotation reported is 0.
            return _pixels(bitmap, maxWidth, maxHeight, widthAndHeightAndRotation, 0);
        } catch (IOException e) {
            return null;
        }
    }

    // largest power of two that keeps the image at least maxWidth x maxHeight
    static int _sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        // If either maximum is 0 or less, the sample stays 1 and the image is decoded at full
        // size.
        if (maxWidth > 0 && maxHeight > 0) {
            // For 4000 x 3000 with max 1000 x 1000, sample 2 leaves 2000 x 1500; sample 4 would
            // leave 1000 x 750, below the height, so 2 is kept.
            while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    static byte[] _pixels(Bitmap bitmap, int maxWidth, int maxHeight, int[] out, int rotation) {
        if (bitmap == null) return null;
        // Sampling can leave the image up to about twice the limit, so it is scaled here: 2000 x
        // 1500 into 1000 x 1000 uses scale 0.5 and gives 1000 x 750.
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            // Math.max(1, …) keeps at least one pixel per side after truncation.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        // Converting to ARGB_8888 makes copyPixelsToBuffer write 4 bytes per pixel, as the buffer
        // size below assumes.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        // A heap buffer, so array() returns its backing bytes directly.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(buffer);
        if (out != null) {
            if (out.length > 0) out[0] = bitmap.getWidth();
            if (out.length > 1) out[1] = bitmap.getHeight();
            if (out.length > 2) out[2] = rotation;
        }
        return buffer.array();
    }

    static int _exifRotation(String path) {
        try {
            // Only the three plain rotations map to degrees; other tags, a missing tag or an
            // unreadable file give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    // files and assets

    public static String loadTextFromAsset(Context context, String name) {
        try {
            return readStream(context.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }

    // whole stream as UTF-8 text, closed afterwards; null on error
    public static String readStream(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The caller's stream is closed here once everything is read.
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies an asset file to destPath, or an asset folder recursively into the folder destPath.
     */
    public static void copyAssetsToPath(Context context, String assetPath, String destPath) {
        AssetManager assets = context.getAssets();
        try {
            // A file has no children in the listing and is copied directly; otherwise the folder
            // is created and each child goes through this same method.
            String[] children = assets.list(assetPath);
            if (children == null || children.length == 0) {
                _copyStream(assets.open(assetPath), new File(destPath));
            } else {
                new File(destPath).mkdirs();
                for (String child : children) {
                    copyAssetsToPath(context, assetPath + "/" + child, destPath + "/" + child);
                }
            }
        } catch (IOException e) {
            // Errors are only printed, so the caller has no result to check.
            e.printStackTrace();
        }
    }

    public static boolean copyFilesToPath(Context context, String srcPath, String destPath) {
        try {
            // A source that cannot be opened ends up here as false; _copyStream handles its own
            // errors.
            return _copyStream(new FileInputStream(srcPath), new File(destPath));
        } catch (IOException e) {
            return false;
        }
    }

    static boolean _copyStream(InputStream in, File dest) {
        OutputStream out = null;
        try {
            File parent = dest.getParentFile();
            // Parent folders of the destination are created first, so a deep target path needs no
            // earlier mkdirs.
            if (parent != null) parent.mkdirs();
            // An existing file at dest is replaced.
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Both streams are closed in every case, including the input stream passed in by
                // the caller.
                in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // file or folder with everything inside
    public static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children are deleted
        // first so each folder is already empty when its own delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result of delete is ignored, so a file that could not be removed goes unreported.
        file.delete();
    }

    public static boolean isExternalStorageWritable() {
        // Only a read-write mount counts; a read-only mount reports a different state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ".ext" of the last path part, or ""
    public static String getExtFromFile(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // "a/clip.mp4" gives ".mp4", "notes" gives "", and ".hidden" gives ".hidden".
        return dot >= 0 ? name.substring(dot) : "";
    }

    // last path part without its extension
    public static String getNameFromFile(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole: ".hidden" stays ".hidden", while
        // "clip.mp4" gives "clip".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // counters and flags kept in the preferences

    static SharedPreferences _prefs(Context context) {
        // Remembers the application context on first use, which lets getGooglePlayPayload reach
        // the preferences without a context argument.
        if (appContext == null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
        // All preference helpers share this one private file named by PREFS_NAME.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 1 on the first launch; increase counts this launch
    public static int getAppLaunchCount(Context context, boolean increase) {
        SharedPreferences prefs = _prefs(context);
        // On the first launch with increase true, 0 is read and 1 is stored and returned; a later
        // call with false returns the stored count unchanged.
        int count = prefs.getInt(LAUNCH_COUNT_KEY, 0);
        if (increase) {
            count++;
            // apply writes in the background; the returned value is already the new count.
            prefs.edit().putInt(LAUNCH_COUNT_KEY, count).apply();
        }
        return count;
    }

    public static void increaseExportCount(Context context) {
        SharedPreferences prefs = _prefs(context);
        // A missing key counts from 0, so the first export stores 1.
        prefs.edit().putInt(EXPORT_COUNT_KEY, prefs.getInt(EXPORT_COUNT_KEY, 0) + 1).apply();
    }

    public static boolean isProPurchased(Context context) {
        // false until setProPurchased has stored a value.
        return _prefs(context).getBoolean(PRO_PURCHASED_KEY, false);
    }

    // only for the purchase/restore flow
    public static void setProPurchased(Context context, boolean purchased) {
        _prefs(context).edit().putBoolean(PRO_PURCHASED_KEY, purchased).apply();
    }

    /**
     * Developer payload sent with a purchase and compared when it comes back: made once per
     * install and kept in the preferences (in memory only until the preferences were reached).
     */
    public static synchronized String getGooglePlayPayload() {
        // The method is synchronized, so concurrent first calls create a single value.
        if (payload == null) {
            if (appContext != null) {
                SharedPreferences prefs = _prefs(appContext);
                payload = prefs.getString(PAYLOAD_KEY, null);
                if (payload == null) {
                    payload = UUID.randomUUID().toString();
                    prefs.edit().putString(PAYLOAD_KEY, payload).apply();
                }
            } else {
                // Once this field is set it is returned as is, so a value made here is never
                // stored, even after _prefs has run later.
                payload = UUID.randomUUID().toString();
            }
        }
        return payload;
    }

    // placeholder: the billing stand-in verifies no signature
    public static String getGooglePlayProductPublicKey() {
        return "BILLING_PUBLIC_KEY_PLACEHOLDER";
    }

    // no price known; callers then show the text without a price
    public static String getProUpgradePrice() {
        return "";
    }

    // device and version strings

    public static String getDeviceString() {
        // Capitalizes only the manufacturer's first letter: manufacturer "acme" and model "A1"
        // give "Acme A1".
        return toUpperCaseFirstOne(Build.MANUFACTURER) + " " + Build.MODEL;
    }

    public static String getOSString() {
        return Build.VERSION.RELEASE;
    }

    public static String getPackageVersionString(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null; both that and a failed lookup give "".
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getCountryCode() {
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
