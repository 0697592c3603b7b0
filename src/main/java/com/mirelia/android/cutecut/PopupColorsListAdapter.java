/*
 * Backs a ten-row color adjustment list: row 0 is a command row with save and load buttons, and
 * rows 1 to 9 are sliders for saturation, brightness, contrast, temperature (stored as
 * whiteBalance), exposure, hue, red, green and blue. The adapter holds each value and whether its
 * row is expanded, and it builds every row view with itself as that row's listener. Slider events
 * come back tagged with their row position, which selects the field and listener method. Changes
 * are forwarded to the PopupColorsListAdapterListerner. A redraw is triggered when values are
 * refreshed, a row is toggled, or the save button's enabled state must change.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Implements both row listener interfaces, so the command row and every slider row report to this
 * single adapter, which maps positions to named adjustments.
 */
public class PopupColorsListAdapter extends BaseAdapter implements PopupColorsViewCommandsItemView.PopupColorsViewCommandsItemViewListener, PopupColorsViewOneSliderItemView.PopupColorsViewOneSliderItemViewListener {

    private ListView listView;
    private LayoutInflater layoutInflater;
    /**
     * Used to look up the slider title strings in getView.
     */
    private Context context;

    /**
     * Current adjustment values, one per slider row, each shown on a slider ranged -100 to 100;
     * zero counts as unset both for _canSave and for the initial expanded state.
     */
    private int saturation;
    private int brightness;
    private int contrast;
    // Temperature
    private int whiteBalance;
    private int exposure;
    private int hue;
    private int red;
    private int green;
    private int blue;

    /**
     * Per-row expanded flags, derived from the values on construction and refresh and then toggled
     * by onItemClicked; getView passes each one to setExpanded.
     */
    private boolean saturationExpanded;
    private boolean brightnessExpanded;
    private boolean contrastExpanded;
    private boolean whiteBalanceExpanded;
    private boolean exposureExpanded;
    private boolean hueExpanded;
    private boolean redExpanded;
    private boolean greenExpanded;
    private boolean blueExpanded;

    /**
     * May stay null; every callback checks it before forwarding.
     */
    private PopupColorsListAdapterListerner listener;

    /**
     * A row starts expanded only when its value is non-zero, e.g. saturation 0 and hue -15 leave
     * only the hue row expanded.
     */
    PopupColorsListAdapter(Context context, ListView listView, int saturation, int brightness, int contrast, int whiteBalance, int exposure, int hue, int red, int green, int blue) {
        this.context = context;
        this.listView = listView;
        this.saturation = saturation;
        this.brightness = brightness;
        this.contrast = contrast;
        this.whiteBalance = whiteBalance;
        this.exposure = exposure;
        this.hue = hue;
        this.red = red;
        this.green = green;
        this.blue = blue;
        layoutInflater = LayoutInflater.from(context);
        saturationExpanded = (saturation != 0);
        brightnessExpanded = (brightness != 0);
        contrastExpanded = (contrast != 0);
        whiteBalanceExpanded = (whiteBalance != 0);
        exposureExpanded = (exposure != 0);
        hueExpanded = (hue != 0);
        redExpanded = (red != 0);
        greenExpanded = (green != 0);
        blueExpanded = (blue != 0);
    }

    /**
     * Replaces all nine values and recomputes every expanded flag from them, so any rows the user
     * opened or closed are reset. The closing notifyDataSetChanged rebuilds the rows with the new
     * sliders and save state.
     */
    void refresh(int saturation, int brightness, int contrast, int whiteBalance, int exposure, int hue, int red, int green, int blue) {
        this.saturation = saturation;
        this.brightness = brightness;
        this.contrast = contrast;
        this.whiteBalance = whiteBalance;
        this.exposure = exposure;
        this.hue = hue;
        this.red = red;
        this.green = green;
        this.blue = blue;
        saturationExpanded = (saturation != 0);
        brightnessExpanded = (brightness != 0);
        contrastExpanded = (contrast != 0);
        whiteBalanceExpanded = (whiteBalance != 0);
        exposureExpanded = (exposure != 0);
        hueExpanded = (hue != 0);
        redExpanded = (red != 0);
        greenExpanded = (green != 0);
        blueExpanded = (blue != 0);
        notifyDataSetChanged();
    }

    /**
     * Passing null stops all forwarding; slider values are then no longer recorded either.
     */
    public void setListener(PopupColorsListAdapterListerner listener) {
        this.listener = listener;
    }

    /**
     * Toggles the expanded flag of slider rows 1 to 9, numbered as in getView. Position 0, the
     * command row, and any position above 9 change nothing but still cause a redraw. The redraw is
     * what applies the new flag, because getView calls setExpanded on every rebuild.
     */
    void onItemClicked(int pos) {
        boolean value = false;
        switch (pos) {
            case 0:
                break;
            case 1:
                saturationExpanded = !saturationExpanded;
                value = saturationExpanded;
                break;
            case 2:
                brightnessExpanded = !brightnessExpanded;
                value = brightnessExpanded;
                break;
            case 3:
                contrastExpanded = !contrastExpanded;
                value = contrastExpanded;
                break;
            case 4:
                whiteBalanceExpanded = !whiteBalanceExpanded;
                value = whiteBalanceExpanded;
                break;
            case 5:
                exposureExpanded = !exposureExpanded;
                value = exposureExpanded;
                break;
            case 6:
                hueExpanded = !hueExpanded;
                value = hueExpanded;
                break;
            case 7:
                redExpanded = !redExpanded;
                value = redExpanded;
                break;
            case 8:
                greenExpanded = !greenExpanded;
                value = greenExpanded;
                break;
            case 9:
                blueExpanded = !blueExpanded;
                value = blueExpanded;
                break;
        }

        notifyDataSetChanged();
    }

    /**
     * True when any adjustment is non-zero, e.g. all zero except blue = 1 gives true; all zero
     * gives false and the save button is disabled.
     */
    boolean _canSave() {
        return (saturation != 0) || (brightness != 0) || (contrast != 0) || (whiteBalance != 0) ||
                (exposure != 0) || (hue != 0) || (red != 0) || (green != 0) || (blue != 0);
    }

    @Override
    public int getCount() {
        // One command row plus nine slider rows; the switch cases in getView and the slider
        // callbacks rely on positions 1 to 9.
        return 10;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object; they are identified only by position, through getItemId and
        // the view tags.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the command row and type 1 a slider row; getViewTypeCount must stay at 2 to
        // match.
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Each call inflates a fresh row view of the position's type with no parent, wires this
     * adapter as its listener, and then fills it from the current fields.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = null;
        int type = getItemViewType(pos);
        if (type == 0) {
            PopupColorsViewCommandsItemView commandsItemView = (PopupColorsViewCommandsItemView)layoutInflater.inflate(R.layout.popup_colors_list_commands_item, null);
            commandsItemView.setListener(this);
            // False shows the save and load buttons and hides back.
            commandsItemView.showHideButtons(false);
            view = commandsItemView;
        } else {
            PopupColorsViewOneSliderItemView sliderItemView = (PopupColorsViewOneSliderItemView)layoutInflater.inflate(R.layout.popup_colors_list_one_slider_item, null);
            sliderItemView.setListener(this);
            view = sliderItemView;
        }
        if (type == 0) {
            PopupColorsViewCommandsItemView commandsView = (PopupColorsViewCommandsItemView)view;
            // Because getView recomputes this on each rebuild, a notifyDataSetChanged is how the
            // save button's enabled state is updated.
            commandsView.updateSaveButton(_canSave());
        } else {
            PopupColorsViewOneSliderItemView sliderView = (PopupColorsViewOneSliderItemView)view;
            switch (pos) {
                case 1:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_saturation_text));
                    sliderView.setExpanded(saturationExpanded);
                    // Every slider in this list shares the same -100 to 100 range.
                    sliderView.setSliderValue(saturation, -100, 100);
                    break;
                case 2:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_brightness_text));
                    sliderView.setExpanded(brightnessExpanded);
                    sliderView.setSliderValue(brightness, -100, 100);
                    break;
                case 3:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_contrast_text));
                    sliderView.setExpanded(contrastExpanded);
                    sliderView.setSliderValue(contrast, -100, 100);
                    break;
                case 4:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_temperature_text));
                    sliderView.setExpanded(whiteBalanceExpanded);
                    sliderView.setSliderValue(whiteBalance, -100, 100);
                    break;
                case 5:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_exposure_text));
                    sliderView.setExpanded(exposureExpanded);
                    sliderView.setSliderValue(exposure, -100, 100);
                    break;
                case 6:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_hue_text));
                    sliderView.setExpanded(hueExpanded);
                    sliderView.setSliderValue(hue, -100, 100);
                    break;
                case 7:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_red_text));
                    sliderView.setExpanded(redExpanded);
                    sliderView.setSliderValue(red, -100, 100);
                    break;
                case 8:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_green_text));
                    sliderView.setExpanded(greenExpanded);
                    sliderView.setSliderValue(green, -100, 100);
                    break;
                case 9:
                    sliderView.setTitle(context.getString(R.string.main_popup_colors_view_blue_text));
                    sliderView.setExpanded(blueExpanded);
                    sliderView.setSliderValue(blue, -100, 100);
                    break;
            }

            // The position tag lets the slider callbacks find the matching field; they cast it
            // back to Integer.
            sliderView.setTag(pos);
        }
        return view;
    }

    @Override
    public void popupColorsViewOneSliderItemViewValueDidChange(PopupColorsViewOneSliderItemView view, int value) {
        boolean canSave = _canSave();
        int pos;
        if (listener != null) {
            pos = (Integer) view.getTag();
            switch (pos) {
                case 1:
                    if (saturation != value) {
                        saturation = value;
                        listener.popupColorsListAdapterSaturationDidChange(this, saturation);
                    }
                    break;
                case 2:
                    if (brightness != value) {
                        brightness = value;
                        listener.popupColorsListAdapterBrightnessDidChange(this, brightness);
                    }
                    break;
                case 3:
                    if (contrast != value) {
                        contrast = value;
                        listener.popupColorsListAdapterContrastDidChange(this, contrast);
                    }
                    break;
                case 4:
                    if (whiteBalance != value) {
                        whiteBalance = value;
                        listener.popupColorsListAdapterWhiteBalanceDidChange(this, whiteBalance);
                    }
                    break;
                case 5:
                    if (exposure != value) {
                        exposure = value;
                        listener.popupColorsListAdapterExposureDidChange(this, exposure);
                    }
                    break;
                case 6:
                    if (hue != value) {
                        hue = value;
                        listener.popupColorsListAdapterHueDidChange(this, hue);
                    }
                    break;
                case 7:
                    if (red != value) {
                        red = value;
                        listener.popupColorsListAdapterRedDidChange(this, red);
                    }
                    break;
                case 8:
                    if (green != value) {
                        green = value;
                        listener.popupColorsListAdapterGreenDidChange(this, green);
                    }
                    break;
                case 9:
                    if (blue != value) {
                        blue = value;
                        listener.popupColorsListAdapterBlueDidChange(this, blue);
                    }
                    break;
            }
        }
        if (canSave != _canSave()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void popupColorsViewOneSliderItemViewValueChanging(PopupColorsViewOneSliderItemView view, int value) {
        int pos;
        if (listener != null) {
            pos = (Integer) view.getTag();
            switch (pos) {
                case 1:
                    listener.popupColorsListAdapterSaturationChanging(this, value);
                    break;
                case 2:
                    listener.popupColorsListAdapterBrightnessChanging(this, value);
                    break;
                case 3:
                    listener.popupColorsListAdapterContrastChanging(this, value);
                    break;
                case 4:
                    listener.popupColorsListAdapterWhiteBalanceChanging(this, value);
                    break;
                case 5:
                    listener.popupColorsListAdapterExposureChanging(this, value);
                    break;
                case 6:
                    listener.popupColorsListAdapterHueChanging(this, value);
                    break;
                case 7:
                    listener.popupColorsListAdapterRedChanging(this, value);
                    break;
                case 8:
                    listener.popupColorsListAdapterGreenChanging(this, value);
                    break;
                case 9:
                    listener.popupColorsListAdapterBlueChanging(this, value);
                    break;
            }
        }
    }

    @Override
    public void popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView view) {
        int pos = (Integer) view.getTag();
        onItemClicked(pos);
    }

    @Override
    public void popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView view) {
        if (listener != null) {
            listener.popupColorsListAdapterSavePressed(this);
        }
    }

    @Override
    public void popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView view) {
        if (listener != null) {
            listener.popupColorsListAdapterLoadPressed(this);
        }
    }

    @Override
    public void popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView view) {
        // DO nothing
    }

    /**
     * Each adjustment has two callbacks. Changing reports a value while the slider is dragged.
     * DidChange reports a committed value that differs from the stored one. Save and load presses
     * come from the command row.
     */
    interface PopupColorsListAdapterListerner {
        void popupColorsListAdapterSaturationChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterSaturationDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterBrightnessChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterBrightnessDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterContrastChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterContrastDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterWhiteBalanceChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterWhiteBalanceDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterExposureChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterExposureDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterHueChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterHueDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterRedChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterRedDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterGreenChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterGreenDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterBlueChanging(PopupColorsListAdapter view, int value);
        void popupColorsListAdapterBlueDidChange(PopupColorsListAdapter view, int value);

        void popupColorsListAdapterSavePressed(PopupColorsListAdapter view);
        void popupColorsListAdapterLoadPressed(PopupColorsListAdapter view);
    }
}
