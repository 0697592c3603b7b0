/*
 * A floating panel that lets the user adjust nine integer image settings (saturation through blue)
 * and save, load and delete named presets of them. popupColorsViewInLayout inflates it, seeds the
 * nine fields, adds it to a parent and places it near a point. PopupColorsListAdapter reports
 * slider edits, which are stored in the fields and forwarded to the PopupColorsViewListener. Load
 * slides a second list of built-in and saved schemes into view; picking one slides back and then
 * applies it after a short delay. Saved schemes are small XML files in a Colors folder, and a
 * touch outside the panel dismisses it.
 */
package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PopupColorsView
        extends FrameLayout
        implements PopupColorsListAdapter.PopupColorsListAdapterListerner, PopupColorsSchemeListAdapter.PopupColorsSchemeListAdapterListener {

    // base class constructors

    public PopupColorsView(@NonNull Context context) {
        // Each constructor runs init, so the scheme labels and the empty load index exist
        // whichever inflation path creates the view.
        super(context);
        init(context);
    }

    public PopupColorsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupColorsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // general

    void init(Context context) {
        // Labels for the built-in schemes. Index 0 leaves every value at zero and indexes 1 to 4
        // match the cases in _loadDefaultSchemeByIndex, so their order matters.
        defaultSchemes = new String[]{"[None]", "[Mono]", "[Cold]", "[Warm]", "[Yellow]"};
        // -1 marks that no scheme row has been chosen; the back-slide callback loads something
        // only for a mapped index that is not negative.
        loadSchemeIndex = -1;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // cache
        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);
        listView = (ListView) findViewById(R.id.listview_id);
        schemeListView = (ListView) findViewById(R.id.scheme_listview_id);
        backLayout = (FrameLayout) findViewById(R.id.backview_id);
    }

    void showInLayout(ViewGroup parentLayout) {
        // layout
        parentLayout.addView(this);
        // list

        listAdapter = new PopupColorsListAdapter(getContext(), listView, saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue);
        listAdapter.setListener(this);
        listView.setAdapter(listAdapter);

        // scheme list
        String languageCode = Util.getLanguageCode();
        // Right-to-left is used only for a language code starting with ar on API 17 or later.
        // schemes is whatever was last listed and stays null until Load first refreshes it.
        if (languageCode.length() >= 2 && languageCode.indexOf("ar") == 0 && Build.VERSION.SDK_INT >= 17) {
            schemeListAdapter = new PopupColorsSchemeListAdapter(getContext(), defaultSchemes, schemes, ListView.LAYOUT_DIRECTION_RTL);
        } else {
            schemeListAdapter = new PopupColorsSchemeListAdapter(getContext(), defaultSchemes, schemes, ListView.LAYOUT_DIRECTION_LTR);
        }

        schemeListAdapter.setListener(this);
        schemeListView.setAdapter(schemeListAdapter);
        schemeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position minus one gives the pending index: position 1 becomes 0 ([None]),
                // position 6 becomes 5, the first saved scheme, and position 0 gives -1, which
                // loads nothing. The actual load waits for the back slide to finish.
                loadSchemeIndex = position - 1;
                popupColorsSchemeListAdapterBackPressed(schemeListAdapter);
            }
        });

        schemeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // Only rows past the built-in ones offer delete; with five defaults that is
                // position 6 and up.
                if (pos > defaultSchemes.length) {

                    final int position = pos;
                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    popupMenu.getMenu().add(0, 0, 0, getContext().getString(R.string.main_popup_colors_view_delete_text));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Maps the row back into the saved-scheme list: position 6 minus 1
                            // minus 5 gives index 0. This relies on schemes still matching what
                            // the adapter shows.
                            int index = position - 1 - defaultSchemes.length;
                            String name = schemes.get(index);
                            File schemeFile = new File(PopupColorsView.colorSchemeDirectory(getContext()), name + ".xml");
                            // The list is re-read from disk and the adapter refreshed only when
                            // the file was actually removed; if the delete fails, the row stays.
                            if (schemeFile.delete()) {
                                _updateColorSchemesArray();
                                schemeListAdapter.refresh(schemes);
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                    // Returning true consumes the long press, so the row's normal click does not
                    // also fire and start a load.
                    return true;
                }
                return false;
            }
        });

        // animate
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    void dismiss() {
        // The view is hidden first, then the listener is told while the view is still attached,
        // and then it is detached. This expects the view to still have a parent.
        setVisibility(INVISIBLE);
        if (listener != null) {
            listener.popupColorsViewDidDismissed(this);
        }
        ((ViewGroup) getParent()).removeView(this);
    }

    public void reposition(Context context, ViewGroup parentLayout, Util.Point position) {
        // Centres the panel horizontally on position and places it above the point by its own
        // height plus 10 dp, then keeps it 2 dp inside the parent. Example: position (300, 500),
        // panel 200 by 150, 10 dp = 30 px: x = 300 - 100 = 200 and y = 500 - 150 - 30 = 320. The
        // layout params must hold fixed pixel sizes, and the parent must already be measured.
        FrameLayout.LayoutParams lp = (LayoutParams) mainLayout.getLayoutParams();
        float x = position.x - lp.width / 2;
        float y = position.y - lp.height - Util.dip2px(context, 10.0f);
        // On a non-pad device in landscape, x starts at the parent's width, so the right-edge
        // clamp below pins the panel to the right side.
        if (Util.isLandscape(context) && !Util.isPad(context)) {
            x = parentLayout.getMeasuredWidth();
        }

        // The right and bottom clamps run before the left and top ones, so a panel wider than the
        // parent ends up at the 2 dp left inset.
        if (x + lp.width > parentLayout.getMeasuredWidth()) {
            x = parentLayout.getMeasuredWidth() - lp.width - Util.dip2px(context, 2.0f);
        }

        if (x < 0.0f) {
            x = Util.dip2px(context, 2.0f);
        }

        if (y + lp.height > parentLayout.getMeasuredHeight()) {
            y = parentLayout.getMeasuredHeight() - lp.height - Util.dip2px(context, 2.0f);
        }

        if (y < 0.0f) {
            y = Util.dip2px(context, 2.0f);
        }
        // Margins are truncated to whole pixels.
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        // From API 17 the start margin is also set, mirrored for right-to-left parents so the
        // panel keeps the same spot on screen: parent 1000, x 200 and width 200 give a start
        // margin of 600.
        if (Build.VERSION.SDK_INT >= 17) {
            if (parentLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                x = parentLayout.getMeasuredWidth() - (x + lp.width);
            }
            lp.setMarginStart((int) x);
        }
        mainLayout.setLayoutParams(lp);
    }

    // event handler

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch reaching this view is consumed by returning true, so views underneath never
        // get it. A down press outside mainLayout, in screen coordinates, closes the popup.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = ev.getRawX();
                float y = ev.getRawY();

                if (!Util.isTouchPointInView(mainLayout, x, y, 0, 0, 0, 0)) {
                    dismiss();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return true;
    }

    // public

    public static PopupColorsView popupColorsViewInLayout(Context context, ViewGroup parentLayout, Util.Point position,
                                                          int saturation, int brightness, int contrast, int whiteBalance, int exposure, int hue, int red, int green, int blue,
                                                          PopupColorsViewListener listener) {
        // Inflating with a null root returns the layout's top view, which must be a
        // PopupColorsView. The fields are set before showInLayout because the list adapter is
        // built from them there, and reposition runs after it so the panel is attached to the
        // parent first.
        PopupColorsView popupView = (PopupColorsView) LayoutInflater.from(context).inflate(R.layout.popup_colors_layout, null);
        popupView.listener = listener;
        popupView.saturation = saturation;
        popupView.brightness = brightness;
        popupView.contrast = contrast;
        popupView.whiteBalance = whiteBalance;
        popupView.exposure = exposure;
        popupView.hue = hue;
        popupView.red = red;
        popupView.green = green;
        popupView.blue = blue;
        popupView.showInLayout(parentLayout);
        popupView.reposition(context, parentLayout, position);
        return popupView;
    }

    public void setListener(PopupColorsViewListener listener) {
        this.listener = listener;
    }

    // delegate->PopupColorsListAdapterListerner
    @Override
    public void popupColorsListAdapterSaturationDidChange(PopupColorsListAdapter colorsView, int saturation) {
        // Each DidChange callback stores the new value so a later save writes it, then forwards it
        // to the listener if one is set. The nine methods differ only in the field they set.
        this.saturation = saturation;
        if (listener != null) {
            listener.popupColorsViewSaturationDidChange(this, saturation);
        }
    }


    @Override
    public void popupColorsListAdapterBrightnessDidChange(PopupColorsListAdapter colorsView, int brightness) {
        this.brightness = brightness;
        if (listener != null) {
            listener.popupColorsViewBrightnessDidChange(this, brightness);
        }
    }

    @Override
    public void popupColorsListAdapterContrastDidChange(PopupColorsListAdapter colorsView, int contrast) {
        this.contrast = contrast;
        if (listener != null) {
            listener.popupColorsViewContrastDidChange(this, contrast);
        }
    }

    @Override
    public void popupColorsListAdapterWhiteBalanceDidChange(PopupColorsListAdapter colorsView, int whiteBalance) {
        this.whiteBalance = whiteBalance;
        if (listener != null) {
            listener.popupColorsViewWhiteBalanceDidChange(this, whiteBalance);
        }
    }

    @Override
    public void popupColorsListAdapterExposureDidChange(PopupColorsListAdapter colorsView, int exposure) {
        this.exposure = exposure;
        if (listener != null) {
            listener.popupColorsViewExposureDidChange(this, exposure);
        }
    }

    @Override
    public void popupColorsListAdapterHueDidChange(PopupColorsListAdapter colorsView, int hue) {
        this.hue = hue;
        if (listener != null) {
            listener.popupColorsViewHueDidChange(this, hue);
        }
    }

    @Override
    public void popupColorsListAdapterRedDidChange(PopupColorsListAdapter colorsView, int red) {
        this.red = red;
        if (listener != null) {
            listener.popupColorsViewRedDidChange(this, red);
        }
    }

    @Override
    public void popupColorsListAdapterGreenDidChange(PopupColorsListAdapter colorsView, int green) {
        this.green = green;
        if (listener != null) {
            listener.popupColorsViewGreenDidChange(this, green);
        }
    }

    @Override
    public void popupColorsListAdapterBlueDidChange(PopupColorsListAdapter colorsView, int blue) {
        this.blue = blue;
        if (listener != null) {
            listener.popupColorsViewBlueDidChange(this, blue);
        }
    }


    @Override
    public void popupColorsListAdapterSaturationChanging(PopupColorsListAdapter colorsView, int saturation) {
        // The Changing callbacks also store the value and forward it, but they call the listener's
        // Changing methods instead.
        this.saturation = saturation;
        if (listener != null) {
            listener.popupColorsViewSaturationChanging(this, saturation);
        }
    }

    @Override
    public void popupColorsListAdapterBrightnessChanging(PopupColorsListAdapter colorsView, int brightness) {
        this.brightness = brightness;
        if (listener != null) {
            listener.popupColorsViewBrightnessChanging(this, brightness);
        }
    }

    @Override
    public void popupColorsListAdapterContrastChanging(PopupColorsListAdapter colorsView, int contrast) {
        this.contrast = contrast;
        if (listener != null) {
            listener.popupColorsViewContrastChanging(this, contrast);
        }
    }

    @Override
    public void popupColorsListAdapterWhiteBalanceChanging(PopupColorsListAdapter colorsView, int whiteBalance) {
        this.whiteBalance = whiteBalance;
        if (listener != null) {
            listener.popupColorsViewWhiteBalanceChanging(this, whiteBalance);
        }
    }

    @Override
    public void popupColorsListAdapterExposureChanging(PopupColorsListAdapter colorsView, int exposure) {
        this.exposure = exposure;
        if (listener != null) {
            listener.popupColorsViewExposureChanging(this, exposure);
        }
    }

    @Override
    public void popupColorsListAdapterHueChanging(PopupColorsListAdapter colorsView, int hue) {
        this.hue = hue;
        if (listener != null) {
            listener.popupColorsViewHueChanging(this, hue);
        }
    }

    @Override
    public void popupColorsListAdapterRedChanging(PopupColorsListAdapter colorsView, int red) {
        this.red = red;
        if (listener != null) {
            listener.popupColorsViewRedChanging(this, red);
        }
    }

    @Override
    public void popupColorsListAdapterGreenChanging(PopupColorsListAdapter colorsView, int green) {
        this.green = green;
        if (listener != null) {
            listener.popupColorsViewGreenChanging(this, green);
        }
    }

    @Override
    public void popupColorsListAdapterBlueChanging(PopupColorsListAdapter colorsView, int blue) {
        this.blue = blue;
        if (listener != null) {
            listener.popupColorsViewBlueChanging(this, blue);
        }
    }

    @Override
    public void popupColorsListAdapterSavePressed(PopupColorsListAdapter colorsView) {
        // Asks for a scheme name in a dialog. The save happens only on the positive button and
        // uses the field values at that moment.
        final EditText editText = new EditText(getContext());
        editText.setText("");
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(getContext());
        inputDialog.setTitle(R.string.main_popup_colors_view_color_scheme_text);
        inputDialog.setView(editText);
        inputDialog.setPositiveButton(R.string.main_popup_colors_view_save_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                StringBuffer nameBuffer = new StringBuffer(name);

                int index;
                // Slashes and spaces are removed so the name is a single file name without blanks:
                // "my / warm" becomes "mywarm". A name left empty skips saving and reports
                // failure.
                while ((index = nameBuffer.indexOf("/")) != -1) {
                    nameBuffer.deleteCharAt(index);
                }

                while ((index = nameBuffer.indexOf(" ")) != -1) {
                    nameBuffer.deleteCharAt(index);
                }

                name = nameBuffer.toString();

                // _saveColorSchemeAsName returns 0 on failure, so any nonzero result counts as
                // saved.
                if (name.length() > 0 && _saveColorSchemeAsName(name) != 0) {
                    if (listener != null) {
                        listener.popupColorsViewNeedToDisplayMessage(PopupColorsView.this, getContext().getString(R.string.main_popup_colors_view_color_scheme_saved_text));
                    }
                } else {
                    if (listener != null) {
                        listener.popupColorsViewNeedToDisplayMessage(PopupColorsView.this, getContext().getString(R.string.main_popup_colors_view_color_scheme_cannot_saved_text));
                    }
                }
            }
        });
        inputDialog.setNegativeButton(R.string.cancel_text, null);
        inputDialog.show();
        // The listener receives the text field right after the dialog is shown, so it can bring up
        // the keyboard for it.
        if (listener != null) {
            listener.popupColorsViewNeedSoftKeyboard(PopupColorsView.this, editText);
        }
    }

    @Override
    public void popupColorsListAdapterLoadPressed(PopupColorsListAdapter colorsView) {
        // Re-reads saved scheme names from disk so the list reflects any saves and deletes made
        // since the last look.
        _updateColorSchemesArray();
        schemeListAdapter.refresh(schemes);
        // The scheme list starts one back-layout width to the right and slides to 0 while the main
        // list slides left by the same width, both over 250 ms.
        schemeListView.setX((float) backLayout.getMeasuredWidth());
        schemeListView.setVisibility(VISIBLE);
        // The empty listener replaces the one the back handler leaves on this animator. That end
        // callback would otherwise snap the list back to 0 and schedule a load after this slide.
        listView.animate().x((float) -(backLayout.getMeasuredWidth())).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        schemeListView.animate().x(0.0f).setDuration(250);
    }

    // delegate->PopupColorsSchemeListAdapterListener
    @Override
    public void popupColorsSchemeListAdapterBackPressed(PopupColorsSchemeListAdapter schemeListAdapter) {
        // Reverses the Load slide: the main list is placed off the left edge and both lists move
        // back over 250 ms. Row clicks also come here after setting loadSchemeIndex.
        listView.setX((float) -(backLayout.getMeasuredWidth()));
        listView.setVisibility(VISIBLE);
        schemeListView.animate().x((float) (backLayout.getMeasuredWidth())).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });

        listView.animate().x(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the main list is back, the chosen scheme is applied 100 ms later on this
                // thread's looper. The index is then reset to -1, so a plain back press loads
                // nothing.
                listView.setX(0.0f);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Indexes below the default count pick a built-in scheme. Others are
                        // shifted down by that count into the saved list, so 7 - 5 = 2 is the
                        // third saved name. Out-of-range values are ignored.
                        if (loadSchemeIndex >= 0 && loadSchemeIndex < defaultSchemes.length) {
                            _loadDefaultSchemeByIndex(loadSchemeIndex);
                        } else {
                            loadSchemeIndex = loadSchemeIndex - defaultSchemes.length;
                            if (loadSchemeIndex >= 0 && loadSchemeIndex < schemes.size()) {
                                String name = schemes.get(loadSchemeIndex);
                                _loadColorSchemeByName(name);
                            }
                        }
                        loadSchemeIndex = -1;
                    }
                }, 100);
            }
        });
    }


    // private

    static String colorSchemeDirectory(Context context) {
        // Listing, saving, loading and deleting all build paths from this, so they share one
        // folder.
        String productDirectory = ProjectManager.productDirectory(context);
        return productDirectory + "/Colors";
    }

    void _updateColorSchemesArray() {
        // A missing folder makes listFiles return null, which leaves an empty list. Names
        // containing .xml anywhere are kept. listFiles gives no defined order, so the list takes
        // whatever order the file system returns, and scheme indexes are valid only against this
        // same list.
        File schemesDirFile = new File(PopupColorsView.colorSchemeDirectory(getContext()));
        ArrayList<String> schemes = new ArrayList<>();
        File[] files = schemesDirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains(".xml")) {
                    String name = Util.getNameFromFile(file.getName());
                    schemes.add(name);
                }
            }
        }
        // The field is replaced rather than edited, so callers must hand the new list to the
        // adapter again.
        this.schemes = schemes;
    }

    /**
     * Returns 0 when the Colors directory cannot be created or when writing the scheme throws, so
     * the caller reports that the scheme could not be saved.
     */
    int _saveColorSchemeAsName(String name) {
        boolean created;
        // mkdir creates only the last folder, so this fails when the product directory itself is
        // missing.
        File schemesDirFile = new File(PopupColorsView.colorSchemeDirectory(getContext()));
        if (!schemesDirFile.exists()) {
            created = schemesDirFile.mkdir();
        } else {
            created = true;
        }

        if (!created) {
            return 0;
        }

        // An existing scheme with the same name is overwritten.
        File schemeFile = new File(schemesDirFile, name + ".xml");
        XmlSerializer serialzer = Xml.newSerializer();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(schemeFile);
            serialzer.setOutput(fos, "utf-8");
            // Writes a Colors root with version 1 and one Color element per setting, holding its
            // name attribute and its integer as text. _loadColorSchemeByName reads exactly this
            // shape and rejects versions above 1.
            serialzer.startDocument("utf-8", true);
            serialzer.startTag(null, "Colors");
            serialzer.attribute(null, "version", "1");

            // color - saturation
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "saturation");
            serialzer.text(Integer.toString(saturation));
            serialzer.endTag(null, "Color");

            // color - brightness
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "brightness");
            serialzer.text(Integer.toString(brightness));
            serialzer.endTag(null, "Color");

            // color - contrast
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "contrast");
            serialzer.text(Integer.toString(contrast));
            serialzer.endTag(null, "Color");

            // color - whiteBalance
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "whiteBalance");
            serialzer.text(Integer.toString(whiteBalance));
            serialzer.endTag(null, "Color");

            // color - exposure
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "exposure");
            serialzer.text(Integer.toString(exposure));
            serialzer.endTag(null, "Color");

            // color - hue
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "hue");
            serialzer.text(Integer.toString(hue));
            serialzer.endTag(null, "Color");

            // color - red
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "red");
            serialzer.text(Integer.toString(red));
            serialzer.endTag(null, "Color");

            // color - green
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "green");
            serialzer.text(Integer.toString(green));
            serialzer.endTag(null, "Color");

            // color - blue
            serialzer.startTag(null, "Color");
            serialzer.attribute(null, "name", "blue");
            serialzer.text(Integer.toString(blue));
            serialzer.endTag(null, "Color");
            serialzer.endTag(null, "Colors");
            serialzer.endDocument();

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return 1;
    }


    void _loadDefaultSchemeByIndex(int index) {
        // All nine settings are reset first, so a preset sets only the values it names, and index
        // 0 ([None]) or an unknown index yields all zeros.
        saturation = 0;
        brightness = 0;
        contrast = 0;
        whiteBalance = 0;
        exposure = 0;
        hue = 0;
        red = 0;
        green = 0;
        blue = 0;
        switch (index) {
            case 1: //Mono
                saturation = -100;
                break;
            case 2: //Cold
                whiteBalance = -100;
                break;
            case 3: //Warm
                whiteBalance = 100;
                break;
            case 4: //Yellow
                red = 50;
                green = 50;
                blue = -100;
                break;
            default:
                break;
        }
        // The sliders are refreshed before the listener receives the whole set in one call.
        listAdapter.refresh(saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue);
        if (listener != null) {
            listener.popupColorsViewSchemeDidChange(PopupColorsView.this, saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue);
        }
    }

    void _loadColorSchemeByName(String name) {
        // A missing file is ignored silently, and no values change.
        File schemesDirFile = new File(PopupColorsView.colorSchemeDirectory(getContext()));
        File scheme = new File(schemesDirFile, name + ".xml");
        if (!scheme.exists()) {
            return;
        }

        // Set when the root has no version or one above 1. Then no value is assigned and nothing
        // is refreshed. The root is read before any Color, so this is known in time.
        boolean invalidVersion = false;
        try {
            FileInputStream fis = new FileInputStream(scheme);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(fis, "utf-8");
            // Name of the Color element being read. It is cleared at that element's end tag, so
            // text between elements is not taken as a value.
            String currentColorName = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("Colors")) {
                            // a missing or newer version is not supported
                            String version = xpp.getAttributeValue(null, "version");
                            if (version == null || Integer.parseInt(version) > 1) {
                                invalidVersion = true;
                            }

                        } else if (xpp.getName().equals("Color")) {
                            currentColorName = xpp.getAttributeValue(null, "name");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("Color")) {
                            currentColorName = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (currentColorName != null && !invalidVersion) {
                            String text = xpp.getText();
                            if (text != null) {
                                // A setting absent from the file keeps its current value instead
                                // of going to zero, and unknown names are skipped. Text that is
                                // not an integer throws and ends the parse.
                                int value = Integer.parseInt(text);
                                if (currentColorName.equals("saturation")) {
                                    saturation = value;
                                } else if (currentColorName.equals("brightness")) {
                                    brightness = value;
                                } else if (currentColorName.equals("contrast")) {
                                    contrast = value;
                                } else if (currentColorName.equals("whiteBalance")) {
                                    whiteBalance = value;
                                } else if (currentColorName.equals("exposure")) {
                                    exposure = value;
                                } else if (currentColorName.equals("hue")) {
                                    hue = value;
                                } else if (currentColorName.equals("red")) {
                                    red = value;
                                } else if (currentColorName.equals("green")) {
                                    green = value;
                                } else if (currentColorName.equals("blue")) {
                                    blue = value;
                                }
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!invalidVersion) {
            listAdapter.refresh(saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue);
            if (listener != null) {
                listener.popupColorsViewSchemeDidChange(PopupColorsView.this, saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue);
            }
        }
    }


    // variable

    private FrameLayout mainLayout;
    /**
     * Receives every value change, the dismiss notice and message requests. It may be null, and
     * every call site checks for that.
     */
    private PopupColorsViewListener listener;
    private ListView listView;
    private PopupColorsListAdapter listAdapter;
    /**
     * The nine current settings. popupColorsViewInLayout seeds them, each adapter callback updates
     * them, save writes them, and scheme loads replace them.
     */
    private int saturation;
    private int brightness;
    private int contrast;
    private int whiteBalance;
    private int exposure;
    private int hue;
    private int red;
    private int green;
    private int blue;

    private ListView schemeListView;
    private FrameLayout backLayout;
    private PopupColorsSchemeListAdapter schemeListAdapter;
    private String[] defaultSchemes;
    /**
     * Saved scheme names in the order last read from disk; null until _updateColorSchemesArray
     * first runs.
     */
    private ArrayList<String> schemes;
    /**
     * The pending scheme choice as list position minus one, or -1 when there is none.
     */
    private int loadSchemeIndex;


    // delegate
    interface PopupColorsViewListener {
        /**
         * Implemented by the owner of the popup; every call comes from this view's UI callbacks.
         */
        void popupColorsViewDidDismissed(PopupColorsView colorsView);
        void popupColorsViewSaturationChanging(PopupColorsView colorsView, int saturation);
        void popupColorsViewSaturationDidChange(PopupColorsView colorsView, int saturation);
        void popupColorsViewBrightnessChanging(PopupColorsView colorsView, int brightness);
        void popupColorsViewBrightnessDidChange(PopupColorsView colorsView, int brightness);
        void popupColorsViewContrastChanging(PopupColorsView colorsView, int contrast);
        void popupColorsViewContrastDidChange(PopupColorsView colorsView, int contrast);
        void popupColorsViewWhiteBalanceChanging(PopupColorsView colorsView, int whiteBalance);
        void popupColorsViewWhiteBalanceDidChange(PopupColorsView colorsView, int whiteBalance);
        void popupColorsViewExposureChanging(PopupColorsView colorsView, int exposure);
        void popupColorsViewExposureDidChange(PopupColorsView colorsView, int exposure);
        void popupColorsViewHueChanging(PopupColorsView colorsView, int hue);
        void popupColorsViewHueDidChange(PopupColorsView colorsView, int hue);
        void popupColorsViewRedChanging(PopupColorsView colorsView, int red);
        void popupColorsViewRedDidChange(PopupColorsView colorsView, int red);
        void popupColorsViewGreenChanging(PopupColorsView colorsView, int green);
        void popupColorsViewGreenDidChange(PopupColorsView colorsView, int green);
        void popupColorsViewBlueChanging(PopupColorsView colorsView, int blue);
        void popupColorsViewBlueDidChange(PopupColorsView colorsView, int blue);
        /**
         * Asks the owner to show the save success or failure text.
         */
        void popupColorsViewNeedToDisplayMessage(PopupColorsView colorsView, String message);
        void popupColorsViewNeedSoftKeyboard(PopupColorsView colorsView, EditText editText);
        /**
         * Sent after a built-in or saved scheme is applied, carrying all nine values.
         */
        void popupColorsViewSchemeDidChange(PopupColorsView colorsView, int saturation, int brightness, int contrast, int whiteBalance, int exposure, int hue, int red, int green, int blue);
    }

}
