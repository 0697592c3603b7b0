/*
 * A draggable label that shows the chosen font's name drawn in that font, and opens a font picker
 * popup when tapped. Taps arrive from the base class through onClicked, which anchors the popup at
 * the view's top centre. The popup answers through the listener methods, which update fontName,
 * resize the view and pass the change on to fontViewListener. The name is read from shared
 * preferences in the constructor and written back on detach, while the base class restores and
 * saves the view's position.
 */
package com.mirelia.android.cutecut.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirelia.android.cutecut.PopupFontListView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.fontmanager.FontManager;

public class MovableFontView extends MovableView implements PopupFontListView.PopupFontListViewListener {
    /**
     * Callbacks to the owner: a font was picked in the popup, or the popup asked how to install
     * user fonts. Each is relayed only when a listener has been set.
     */
    public interface MovableFontViewListener {
        void movableFontViewFontNameChanged(MovableFontView fontView, String fontName);
        void movableFontViewHowToInstallUserFont(MovableFontView fontView);
    }

    private TextView textView;
    /**
     * Shown until a saved name is loaded; also the fallback passed to getString.
     */
    private String fontName = "Roboto Regular";
    private MovableFontViewListener fontViewListener;
    /**
     * The open popup, or null; it is cleared when a font is picked or the popup reports that it
     * was dismissed.
     */
    private PopupFontListView popupFontListView;

    public MovableFontView(Context context, Util.Rect portraitFrame, Util.Rect landscapeFrame, boolean landscape) {
        super(context, portraitFrame, landscapeFrame, landscape);

        setBackgroundResource(R.drawable.toolarea_back);
        setPadding(0, 0, 0, 0);

        textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        // Uses the same dimension that _updateSize measures with, so the measured bounds match the
        // drawn text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_text_size));
        addView(textView);

        // Must run after textView exists, because _updateSize sets its typeface and text. The
        // super constructor has already set layout params, so getLayoutParams is non-null here.
        _loadProperties();
    }
    @Override
    protected void onDetachedFromWindow() {
        // Persists the font name so the next instance's constructor restores it.
        _saveProperties();

        // An open popup is dismissed together with the view.
        if (popupFontListView != null) popupFontListView.dismiss();

        super.onDetachedFromWindow();
    }

    @Override
    public void changeOrientation(boolean landscape) {
        super.changeOrientation(landscape);

        // An open popup is moved to the new anchor point, the view's top centre.
        if (popupFontListView != null) {
            Util.Point pos = new Util.Point(getX() + getMeasuredWidth() / 2, getY());
            popupFontListView.reposition(getContext(), (ViewGroup)getParent(), pos);
        }

        // Width and height are recomputed from the font name because the frame just loaded carries
        // the size saved for the new orientation.
        _updateSize();
    }

    public void setFontViewListener(MovableFontViewListener fontViewListener) {
        this.fontViewListener = fontViewListener;
    }

    public String fontName() {
        return fontName;
    }

// -------------------------------------------------------------------------------------------------
// override methods from base class
// -------------------------------------------------------------------------------------------------

    void onClicked() {
        // Anchor point: the horizontal centre of the view at its top edge, in parent coordinates.
        Util.Point pos = new Util.Point(getX() + getMeasuredWidth() / 2, getY());
        // The returned popup is kept so that later callbacks, orientation changes and detach can
        // reach it.
        popupFontListView = PopupFontListView.popupFontListViewInLayout(getContext(), (ViewGroup)getParent(), pos, fontName, false, this);
    }

// -------------------------------------------------------------------------------------------------
// PopupFontListViewListener methods
// -------------------------------------------------------------------------------------------------

    @Override
    public void popupFontListViewFontDidSelected(PopupFontListView fontListView, String fontName) {
        this.fontName = fontName;
        // The view is resized to fit the new name before the owner is told about it.
        _updateSize();

        // Dismiss through the stored reference, then clear it so onDetachedFromWindow and
        // changeOrientation see no popup.
        popupFontListView.dismiss();
        popupFontListView = null;

        if (fontViewListener != null) {
            fontViewListener.movableFontViewFontNameChanged(this, this.fontName);
        }
    }

    @Override
    public void popupFontListViewDidDismissed(PopupFontListView fontListView) {
        // The popup closed by itself; clearing the reference keeps detach and orientation changes
        // from touching it again.
        popupFontListView = null;
    }

    @Override
    public void popupFontListViewHowToInstallUserFonts(PopupFontListView fontListView) {
        if (fontViewListener != null) {
            fontViewListener.movableFontViewHowToInstallUserFont(this);
        }
    }

// -------------------------------------------------------------------------------------------------
// private properties
// -------------------------------------------------------------------------------------------------
    private static final String fontViewFontNameKey = "FontViewFontName";

    /**
     * Reads from the same preference file that MovableView uses for frames; when the key is absent
     * the default name stays. It always ends with _updateSize so the text and size match the name.
     */
    void _loadProperties() {
        SharedPreferences pref = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        if (pref.contains(fontViewFontNameKey)) {
            fontName = pref.getString(fontViewFontNameKey, fontName);
        }

        _updateSize();
    }

    /**
     * The key is static, so every instance of this class shares one saved name; apply() writes
     * asynchronously.
     */
    void _saveProperties() {
        SharedPreferences pref = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(fontViewFontNameKey, fontName);
        editor.apply();
    }

// -------------------------------------------------------------------------------------------------
// private methods
// -------------------------------------------------------------------------------------------------

    void _updateSize() {
        // Measures with a separate Paint that is given the same text size and typeface as
        // textView.
        Paint tempPaint = new Paint();
        tempPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_text_size));
        // Lookup order: a user-installed font first, then FontManager.findFont, then sans-serif
        // normal when both return null.
        String fontPath = FontManager.findUserFont(fontName);
        if (fontPath == null) {
            fontPath = FontManager.findFont(fontName);
        }
        Typeface typeface;
        if (fontPath != null) {
            typeface = Typeface.createFromFile(fontPath);
        } else {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }

        tempPaint.setTypeface(typeface);

        textView.setTypeface(typeface);
        textView.setText(fontName);

        android.graphics.Rect stringBounds = new android.graphics.Rect();
        tempPaint.getTextBounds(fontName, 0, fontName.length(), stringBounds);

        // Only width and height change; the margins that hold the position are kept.
        ViewGroup.LayoutParams params = getLayoutParams();
        // Example: text bounds of 120 by 30 px, with dip2px giving 40 for 20 and 20 for 10, make
        // the view 160 by 50 px.
        params.width = stringBounds.width() + Util.dip2px(getContext(), 20);
        params.height = stringBounds.height() + Util.dip2px(getContext(), 10);
        setLayoutParams(params);
    }
}
