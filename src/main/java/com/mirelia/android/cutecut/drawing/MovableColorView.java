/*
 * A movable swatch that shows and edits the current fill: hollow, a solid color, a texture image
 * from assets, or a linear or radial gradient. Tapping it opens the popup for the active mode: a
 * color matrix that can open a full color picker dialog, a texture grid, or a gradient editor. The
 * popup callbacks store the choice, rebuild contentPaint through _updateContent and notify the
 * MovableColorViewListener. Settings are read from shared preferences during construction and
 * written back when the view is detached from its window.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ViewGroup;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.mirelia.android.cutecut.PopupColorMatrixView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MovableColorView
        extends MovableView
        implements PopupColorMatrixView.PopupColorMatrixViewListener,
        ColorPickerDialogFragment.ColorPickerDialogListener,
        PopupGridView.PopupGridViewListener,
        PopupGradientView.PopupGradientViewListener {

    /**
     * Texture cell command ids are this base plus the 1-based texture number, so texture 3 gets id
     * 10003.
     */
    private static final int TEXTURE_GRID_COMMAND_BASE_ID = 10000;

    /**
     * Keys under which _saveProperties writes and _loadProperties reads the settings; gradient
     * locations are stored as the toString form of Util.Point.
     */
    private static final String colorViewModeKey = "ColorViewMode";
    private static final String colorViewColorKey = "ColorViewColor";
    private static final String colorViewPatternKey = "ColorViewPattern";

    private static final String colorViewLinearStartColorKey = "ColorViewLinearStartColor";
    private static final String colorViewLinearEndColorKey = "ColorViewLinearEndColor";
    private static final String colorViewRadialStartColorKey = "ColorViewRadialStartColor";
    private static final String colorViewRadialEndColorKey = "ColorViewRadialEndColor";

    private static final String colorViewLinearStartLocationKey = "ColorViewLinearStartLocation";
    private static final String colorViewLinearEndLocationKey = "ColorViewLinearEndLocation";
    private static final String colorViewRadialStartLocationKey = "ColorViewRadialStartLocation";
    private static final String colorViewRadialEndLocationKey = "ColorViewRadialEndLocation";

    /**
     * The owner gets the new solid color, the new pattern bitmap (texture or rendered gradient),
     * and supplies the FragmentManager for the picker dialog and the gradient popup.
     */
    public static interface MovableColorViewListener {
        public void movableColorViewColorChanged(MovableColorView view, int color);
        public void movableColorViewPatternChanged(MovableColorView view, Bitmap pattern);
        public FragmentManager movableColorViewGetFragmentManager(MovableColorView view);
    }

    /**
     * Fill mode: 0 hollow (set by setHolldowMode), 1 solid color, 2 texture, 3 linear gradient, 4
     * radial gradient; onClicked, _updateContent and the gradient code all branch on it.
     */
    private int mode = 0;
    /**
     * Multiplied by 255 for the content paint's alpha, so 1 is opaque and 0.5 gives alpha 127.
     */
    private float hardness;

    private int color;

    private int linearGradientStartColor;
    private int linearGradientEndColor;
    private int radialGradientStartColor;
    private int radialGradientEndColor;
    /**
     * Gradient end points as fractions of the canvas size; e.g. (0.15, 0.5) on a 1000x800 canvas
     * becomes (150, 400) in _getGradientImageOfSize.
     */
    private Util.Point linearGradientStartLocation;
    private Util.Point linearGradientEndLocation;
    private Util.Point radialGradientStartLocation;
    private Util.Point radialGradientEndLocation;

    /**
     * Source image for modes 2 to 4, either a decoded texture or a canvas-sized gradient;
     * _updateContent crops it to the view size before using it.
     */
    private Bitmap pattern;
    /**
     * File name under textures/ in the assets, such as "01.jpg"; persisted so the texture can be
     * reloaded.
     */
    private String patternFile;
    /**
     * Needed to render gradients; while it is null the gradient setters produce a null pattern.
     */
    private Util.Size canvasSize;

    private Paint backPaint;
    private Paint roundCornerBorderPaint;
    private float roundCornerRadius;
    private Paint hollowPaint;
    private int hollowInset;

    /**
     * Fill for the swatch interior, switched by _updateContent between a bitmap shader, a solid
     * color and transparent.
     */
    private Paint contentPaint;
    private RectF drawRect;

    public int color() { return color; }
    public Bitmap pattern() { return pattern; }

    /**
     * Open popups, kept so they can be repositioned on rotation and dismissed on detach; each is
     * set to null when its popup reports a selection or dismissal.
     */
    private PopupColorMatrixView colorMatrixView;
    private PopupGradientView popupGradientView;
    private PopupGridView popupGridView;

    private MovableColorViewListener colorViewListener;

    public MovableColorView(Context context, Util.Rect portraitFrame, Util.Rect landscapeFrame, boolean landscape) {
        super(context, portraitFrame, landscapeFrame, landscape);

        setWillNotDraw(false);

        // Solid color is the default; _loadProperties at the end may replace the mode and all
        // colors and locations.
        mode = 1;

        hardness = 1;

        color = Color.argb(255, 0, 255, 0);
        linearGradientStartColor = Color.argb(255, 0, 255, 0);
        linearGradientEndColor = Color.argb(255, 255, 255, 0);
        radialGradientStartColor = Color.argb(255, 0, 255, 0);
        radialGradientEndColor = Color.argb(255, 255, 255, 0);

        linearGradientStartLocation = new Util.Point(0.15f, 0.5f);
        linearGradientEndLocation = new Util.Point(0.85f, 0.5f);
        radialGradientStartLocation = new Util.Point(0.5f, 0.5f);
        radialGradientEndLocation = new Util.Point(0.85f, 0.85f);

        setBackgroundColor(0);
        setPadding(0, 0, 0, 0);

        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(Color.WHITE);
        backPaint.setStyle(Paint.Style.FILL);

        roundCornerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        roundCornerBorderPaint.setStyle(Paint.Style.STROKE);
        roundCornerBorderPaint.setColor(Color.argb(255, 128, 128, 128));
        roundCornerBorderPaint.setStrokeWidth(Util.dip2px(context, 2.0f));
        roundCornerRadius = Util.dip2px(context, 3.0f);

        hollowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap hollowBmp = BitmapFactory.decodeResource(getResources(), R.drawable.hollow_back);
        hollowPaint.setStyle(Paint.Style.FILL);
        // The hollow image is tiled across whatever rectangle is filled with this paint.
        hollowPaint.setShader(new BitmapShader(hollowBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        hollowInset = Util.dip2px(context, 2.0f);

        contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        contentPaint.setStyle(Paint.Style.FILL);
        contentPaint.setColor(this.color);

        drawRect = new RectF();

        // Called last because the mode setters and _updateContent it triggers use the paints built
        // above.
        _loadProperties();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Two insets: half the corner radius for the border, then hollowInset for the fill; e.g.
        // width 100, radius 6, inset 4 gives 3..97 and then 7..93.
        drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        drawRect.inset(roundCornerRadius / 2, roundCornerRadius / 2);
        canvas.drawRoundRect(drawRect, roundCornerRadius, roundCornerRadius, backPaint);
        canvas.drawRoundRect(drawRect, roundCornerRadius, roundCornerRadius, roundCornerBorderPaint);
        drawRect.inset(hollowInset, hollowInset);
        canvas.drawRoundRect(drawRect, roundCornerRadius / 2, roundCornerRadius / 2, hollowPaint);
        // In hollow mode nothing is drawn over the hollow background.
        if (mode != 0) {
            canvas.drawRoundRect(drawRect, roundCornerRadius / 2, roundCornerRadius / 2, contentPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Settings are saved first, then any popup still open is dismissed before the view leaves
        // its window.
        _saveProperties();

        if (colorMatrixView != null) colorMatrixView.dismiss();
        if (popupGridView != null) popupGridView.dismiss();
        if (popupGradientView != null) popupGradientView.dismiss();

        super.onDetachedFromWindow();
    }

    public void setColorMode() {
        mode = 1;
        _updateContent();
    }
    public void setPatternMode() {
        mode = 2;
        // With no stored name the first texture is used.
        if (patternFile == null || patternFile.length() <= 0) {
            patternFile = "01.jpg";
        }
        pattern = _loadBitmapFromAsset(getContext(), patternFile);
        _updateContent();
    }
    public void setHolldowMode() {
        mode = 0;
        _updateContent();
    }
    public void setLinearGradientMode() {
        mode = 3;
        // mode is assigned first because _getGradientImageOfSize picks the linear or radial branch
        // from it.
        pattern = _getGradientImageOfSize(canvasSize);

        _updateContent();
    }
    public void setRadialGradientMode() {
        mode = 4;
        pattern = _getGradientImageOfSize(canvasSize);

        _updateContent();
    }
    int mode() {
        return mode;
    }
    public void setHardness(float hardness) {
        this.hardness = hardness;
        _updateContent();
    }
    public void setCanvasSize(Util.Size canvasSize) {
        this.canvasSize = canvasSize;
    }

    @Override
    void onClicked() {
        super.onClicked();
        // Each popup is anchored at the view's top edge, horizontally centered; the color matrix
        // anchor is offset down by half the measured width, and hollow mode opens nothing.
        if (mode == 3 || mode == 4) {
            Util.Point pos = new Util.Point(getX() + getMeasuredWidth() / 2, getY());
            if (mode == 4) {
                popupGradientView = PopupGradientView.popupGradientViewInLayout(getContext(),
                        (ViewGroup)getParent(),
                        getResources().getString(R.string.main_popup_gradient_view_radial_gradient_title_text),
                        pos, true,
                        radialGradientStartColor, radialGradientEndColor,
                        radialGradientStartLocation, radialGradientEndLocation, this);
            } else {
                popupGradientView = PopupGradientView.popupGradientViewInLayout(getContext(),
                        (ViewGroup)getParent(),
                        getResources().getString(R.string.main_popup_gradient_view_linear_gradient_title_text),
                        pos, false,
                        linearGradientStartColor, linearGradientEndColor,
                        linearGradientStartLocation, linearGradientEndLocation, this);
            }
        } else if (mode == 2) {
            Util.Point pos = new Util.Point(getX() + getMeasuredWidth() / 2, getY());
            // Offers textures 1 to 16 as grid cells; the chosen cell comes back through
            // popupGridViewCommandIdDidSelect.
            List<int[]> textureList = _buildTexturesGridSelectionList();
            PopupGridView gridView = PopupGridView.popupGridViewInLayout(getContext(), (ViewGroup)getParent(),
                    pos, textureList,
                    getResources().getDimensionPixelSize(R.dimen.main_grid_view_texture_button_bounds_width),
                    this, 1);
            popupGridView = gridView;
        } else if (mode == 1){
            // mode == colorMode
            colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(getContext(), (ViewGroup)getParent(),
                    new Util.Point(getX() + getMeasuredWidth() / 2, getY() + getMeasuredWidth() / 2),
                    isLandscape(), this);
        }
    }

    @Override
    public void changeOrientation(boolean landscape) {
        // Open popups are moved to anchors computed with the same formulas as in onClicked.
        super.changeOrientation(landscape);
        if (colorMatrixView != null) {
            Util.Point pos = new Util.Point(getX() + getMeasuredWidth() / 2, getY() + getMeasuredWidth() / 2);
            colorMatrixView.reposition(getContext(), (ViewGroup) getParent(), pos, landscape);
        }
        if (popupGridView != null) {
            Util.Point pos = new Util.Point(getX() + getMeasuredWidth() / 2, getY());
            popupGridView.reposition(getContext(), (ViewGroup) getParent(), pos);
        }
        if (popupGradientView != null) {
            Util.Point pos = new Util.Point(getX() + getMeasuredWidth() / 2, getY());
            popupGradientView.reposition(getContext(), (ViewGroup) getParent(), pos);
        }
    }

    public void setColorViewListener(MovableColorViewListener colorViewListener) {
        this.colorViewListener = colorViewListener;
    }

    @Override
    public void colorMatrixViewDidColorSelected(PopupColorMatrixView colorMatrixView, int color) {
        // A matrix pick applies the color, closes the popup and clears the reference before
        // notifying the owner.
        this.color = color;
        _updateContent();

        colorMatrixView.dismiss();
        this.colorMatrixView = null;

        if (colorViewListener != null) colorViewListener.movableColorViewColorChanged(this, color);
    }

    @Override
    public void colorMatrixViewDidDismissed(PopupColorMatrixView colorMatrixView) {
        this.colorMatrixView = null;
    }

    @Override
    public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView colorMatrixView) {
        // Opens the full picker seeded with the current color; the result arrives in
        // onColorSelected, and the FragmentManager comes from colorViewListener.
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(0, null,
                getContext().getString(R.string.ok_text),
                color, false);
        f.setListener(this);
        f.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        f.show(colorViewListener.movableColorViewGetFragmentManager(this), "d");
    }

    //////////////////////////////////////////////////////////////////
    // ColorPickerDialogListener protocol
    //////////////////////////////////////////////////////////////////
    @Override
    public void onColorSelected(int dialogId, int color) {
        // The picker result is added to the recent colors of the matrix popup that asked for it;
        // then that popup is closed.
        this.color = color;
        _updateContent();

        colorMatrixView.addRecentColor(color);

        colorMatrixView.dismiss();
        colorMatrixView = null;

        if (colorViewListener != null) colorViewListener.movableColorViewColorChanged(this, color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    //////////////////////////////////////////////////////////////////
    // PopupGridViewListener protocol
    //////////////////////////////////////////////////////////////////
    @Override
    public void popupGridViewCommandIdDidSelect(PopupGridView gridView, int cmdId) {
        // The grid's image index becomes a two-digit file name, e.g. index 7 gives "07.jpg", which
        // is then loaded from textures/ in the assets.
        int img_idx = gridView.imageIndexByCommandId(cmdId);
        gridView.dismiss();
        popupGridView = null;

        patternFile = String.format("%02d.jpg", img_idx);
        pattern = _loadBitmapFromAsset(getContext(), patternFile);
        _updateContent();

        if (colorViewListener != null) colorViewListener.movableColorViewPatternChanged(this, pattern);
    }

    @Override
    public void popupGridViewDidDismissed(PopupGridView gridView) {
        popupGridView = null;
    }

    //////////////////////////////////////////////////////////////////
    // local methods
    //////////////////////////////////////////////////////////////////

    void _updateContent() {
        // In image modes the pattern is cropped to the layout size and used as a clamped shader,
        // so the swatch shows one copy of the image; with no pattern it returns without
        // invalidating.
        if (mode == 2 || mode == 3 || mode == 4) {
            if (pattern == null) return;

            ViewGroup.LayoutParams lp = getLayoutParams();
            RectF rect = new RectF(0, 0, lp.width, lp.height);
            Bitmap smallPattern = _cropBitmap(pattern, (int)rect.width(), (int)(rect.height()));
            contentPaint.setShader(new BitmapShader(smallPattern,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Alpha applies to the whole shader fill, so hardness fades textures and gradients as
            // well.
            contentPaint.setAlpha((int)(hardness * 255));
        } else if (mode == 1) {
            contentPaint.setShader(null);
            contentPaint.setColor(color);
            // setColor replaces the alpha with the color's own, so alpha must be applied after it;
            // hardness 0.5 on an opaque color gives 127.
            contentPaint.setAlpha((int)(hardness * 255));
        } else {
            contentPaint.setShader(null);
            // Mode 0 and any unknown mode leave the interior transparent.
            contentPaint.setColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    void _loadProperties() {
        SharedPreferences pref = getContext().getSharedPreferences(
                "com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
        // Each value is read only when stored, so a first launch keeps the constructor defaults.
        if (pref.contains(colorViewModeKey)) mode = pref.getInt(colorViewModeKey, mode);
        if (pref.contains(colorViewColorKey)) color = pref.getInt(colorViewColorKey, color);
        if (pref.contains(colorViewPatternKey)) patternFile = pref.getString(colorViewPatternKey, "");

        if (pref.contains(colorViewLinearStartColorKey)) linearGradientStartColor = pref.getInt(colorViewLinearStartColorKey, linearGradientStartColor);
        if (pref.contains(colorViewLinearEndColorKey)) linearGradientEndColor = pref.getInt(colorViewLinearEndColorKey, linearGradientEndColor);
        if (pref.contains(colorViewRadialStartColorKey)) radialGradientStartColor = pref.getInt(colorViewRadialStartColorKey, radialGradientStartColor);
        if (pref.contains(colorViewRadialEndColorKey)) radialGradientEndColor = pref.getInt(colorViewRadialEndColorKey, radialGradientEndColor);

        if (pref.contains(colorViewLinearStartLocationKey)) linearGradientStartLocation =
                new Util.Point(pref.getString(colorViewLinearStartLocationKey, linearGradientStartLocation.toString()));
        if (pref.contains(colorViewLinearEndLocationKey)) linearGradientEndLocation =
                new Util.Point(pref.getString(colorViewLinearEndLocationKey, linearGradientEndLocation.toString()));
        if (pref.contains(colorViewRadialStartLocationKey)) radialGradientStartLocation =
                new Util.Point(pref.getString(colorViewRadialStartLocationKey, radialGradientStartLocation.toString()));
        if (pref.contains(colorViewRadialEndLocationKey)) radialGradientEndLocation =
                new Util.Point(pref.getString(colorViewRadialEndLocationKey, radialGradientEndLocation.toString()));

        // Image modes rebuild their bitmap through the setters; gradient setters give a null
        // pattern while canvasSize is unset.
        if (mode == 2) {
            setPatternMode();
        } else if (mode == 3) {
            setLinearGradientMode();
        } else if (mode == 4) {
            setRadialGradientMode();
        }
        // Also covers modes 0 and 1, which the branches above skip.
        _updateContent();
    }

    void _saveProperties() {
        SharedPreferences pref = getContext().getSharedPreferences(
                "com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(colorViewModeKey, mode);
        editor.putInt(colorViewColorKey, color);
        // An empty or missing name is not written, so any name stored earlier stays.
        if (patternFile != null && patternFile.length() > 0) {
            editor.putString(colorViewPatternKey, patternFile);
        }

        editor.putInt(colorViewLinearStartColorKey, linearGradientStartColor);
        editor.putInt(colorViewLinearEndColorKey, linearGradientEndColor);
        editor.putInt(colorViewRadialStartColorKey, radialGradientStartColor);
        editor.putInt(colorViewRadialEndColorKey, radialGradientEndColor);

        editor.putString(colorViewLinearStartLocationKey, linearGradientStartLocation.toString());
        editor.putString(colorViewLinearEndLocationKey, linearGradientEndLocation.toString());
        editor.putString(colorViewRadialStartLocationKey, radialGradientStartLocation.toString());
        editor.putString(colorViewRadialEndLocationKey, radialGradientEndLocation.toString());

        // apply commits to memory at once and writes to disk in the background.
        editor.apply();
    }

    Bitmap _loadBitmapFromAsset(Context context, String name) {
        Bitmap bitmap = null;
        try {
            // The whole asset is read into a buffer sized by available() and decoded; an asset
            // that is empty, fails to open or fails to decode gives null.
            InputStream ims = context.getAssets().open("textures/" + name);
            int len = ims.available();
            if (len > 0) {
                byte[] fbuffer = new byte[len];
                if (fbuffer != null) {
                    ims.read(fbuffer);
                    bitmap = BitmapFactory.decodeByteArray(fbuffer, 0, fbuffer.length);
                }
            }
        } catch (IOException e) {
        }
        return bitmap;
    }

    List<int[]> _buildTexturesGridSelectionList() {
        // 16 items
        ArrayList<int[]> gridList = new ArrayList<int[]>();
        for (int i = 1; i <= 16; i++) {
            // Each entry is {command id, 0, texture number 1 to 16, 0}.
            gridList.add(new int[] { TEXTURE_GRID_COMMAND_BASE_ID + i,
                    0, i, 0 });
        }
        return gridList;
    }

    /**
     * Scales both axes by ratio, so 0.5 turns 200x100 into 100x50; a ratio of zero returns the
     * original.
     */
    Bitmap _scaleBitmap(Bitmap origin, float ratio) {
        if (origin == null) return null;
        if (ratio == 0) return origin;
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(ratio, ratio);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
    }

    Bitmap _cropBitmap(Bitmap origin, int destWidth, int destHeight) {
        if (origin == null) return null;
        // Draws the region returned by Util.fitSizeInRect from the source, scaled to exactly
        // destWidth by destHeight, into a new ARGB bitmap.
        Util.Rect fitRect = Util.fitSizeInRect(destWidth, destHeight,
                new Util.Rect(0, 0, origin.getWidth(), origin.getHeight()));
        Bitmap output = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        canvas.drawBitmap(origin, new Rect((int) fitRect.left, (int) fitRect.top,
                (int) (fitRect.left + fitRect.width), (int) (fitRect.top + fitRect.height)),
                new Rect(0, 0, destWidth, destHeight), p);
        return output;
    }

    Bitmap _getGradientImageOfSize(Util.Size size) {
        // Without a canvas size there is nothing to render, and callers then get a null pattern.
        if (size == null) return null;

        Bitmap bitmap = Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        Util.Point startPoint, endPoint;

        // Stored fractions are scaled by the canvas size; default radial points on 1000x800 become
        // (500, 400) and (850, 680).
        if (mode == 4) {
            startPoint = new Util.Point(size.width * radialGradientStartLocation.x,
                    size.height * radialGradientStartLocation.y);
            endPoint = new Util.Point(size.width * radialGradientEndLocation.x,
                    size.height * radialGradientEndLocation.y);
        } else  {
            startPoint = new Util.Point(size.width * linearGradientStartLocation.x,
                    size.height * linearGradientStartLocation.y);
            endPoint = new Util.Point(size.width * linearGradientEndLocation.x,
                    size.height * linearGradientEndLocation.y);
        }

        if (mode == 4) {
            // Radius is the distance between the two points, e.g. sqrt(350² + 280²) ≈ 448 for the
            // defaults above; the points must differ, since RadialGradient rejects a zero radius.
            float l = (float)Math.sqrt((startPoint.x - endPoint.x) * (startPoint.x - endPoint.x) +
                    (startPoint.y - endPoint.y) * (startPoint.y - endPoint.y));
            RadialGradient radialGradient = new RadialGradient(startPoint.x, startPoint.y, l,
                    radialGradientStartColor, radialGradientEndColor, Shader.TileMode.CLAMP);
            p.setShader(radialGradient);
        } else {
            LinearGradient linearGradient = new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y,
                    linearGradientStartColor, linearGradientEndColor, Shader.TileMode.CLAMP);
            p.setShader(linearGradient);
        }

        // The gradient fills the whole bitmap, and CLAMP repeats the end colors beyond the end
        // points.
        canvas.drawRect(0, 0, size.width, size.height, p);

        return bitmap;
    }

    ////////////////////////////////////////////////////////////////////////////
    // PopupGradientViewListener protocol
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void popupGradientViewColorDidChange(PopupGradientView gradientView, int startColor, int endColor,
                                                Util.Point startLocation, Util.Point endLocation) {
        // save for later use...
        if (mode == 4) {
            // Edits are only stored in the active mode's fields here; the bitmap is rebuilt when
            // the popup is dismissed.
            radialGradientStartColor = startColor;
            radialGradientEndColor = endColor;
            radialGradientStartLocation = new Util.Point(startLocation);
            radialGradientEndLocation = new Util.Point(endLocation);
        } else if (mode == 3) {
            linearGradientStartColor = startColor;
            linearGradientEndColor = endColor;
            linearGradientStartLocation = new Util.Point(startLocation);
            linearGradientEndLocation = new Util.Point(endLocation);
        }
    }

    @Override
    public void popupGradientViewDidDismissed(PopupGradientView gradientView) {
        // Dismissal is where gradient edits take effect: the bitmap is re-rendered, the swatch
        // updated and the owner notified.
        pattern = _getGradientImageOfSize(canvasSize);
        _updateContent();

        if (colorViewListener != null) colorViewListener.movableColorViewPatternChanged(this, pattern);
        popupGradientView = null;
    }

    @Override
    public FragmentManager popupGradientViewGetFragmentManager(PopupGradientView gradientView) {
        // Returns null when no listener is set.
        return (colorViewListener != null)? colorViewListener.movableColorViewGetFragmentManager(this) : null;
    }
}
