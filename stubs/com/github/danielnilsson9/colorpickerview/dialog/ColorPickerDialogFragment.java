// Stand-in for the color-picker-view library's dialog: a framework DialogFragment with a grid of
// colour swatches, a preview of the chosen colour and an OK button; OK hands the colour to the
// listener with the dialog id, and every dismissal is reported.
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPickerDialogFragment extends DialogFragment {

    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final int COLUMNS = 12;
    // Saturation/value pairs of the hue rows, light to dark.
    private static final float[][] SHADES = {{0.35f, 1f}, {0.7f, 1f}, {1f, 1f}, {1f, 0.7f}, {1f, 0.4f}};

    private ColorPickerDialogListener listener;
    private int dialogId;
    private int color;
    private View preview;

    /**
     * The title and showAlphaSlider arguments are ignored and the dialog's title bar is removed,
     * unlike the library, which shows the title and, when asked, an alpha slider beside a full hue
     * and saturation picker; here only a grid of opaque swatches is offered.
     */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText,
                                                        int initialColor, boolean showAlphaSlider) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("ok", okButtonText);
        args.putInt("color", initialColor);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ColorPickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogId = getArguments().getInt("id");
        color = savedInstanceState != null ? savedInstanceState.getInt("color") : getArguments().getInt("color");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (20 * density);
        int margin = (int) (2 * density);
        int padding = (int) (12 * density);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        preview = new View(getActivity());
        preview.setBackgroundColor(color);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (32 * density));
        previewParams.bottomMargin = padding;
        root.addView(preview, previewParams);

        for (int row = 0; row <= SHADES.length; row++) {
            LinearLayout rowLayout = new LinearLayout(getActivity());
            for (int column = 0; column < COLUMNS; column++) {
                final int swatchColor;
                if (row < SHADES.length) {
                    swatchColor = Color.HSVToColor(new float[]{column * 360f / COLUMNS, SHADES[row][0], SHADES[row][1]});
                } else {
                    int grey = 255 - column * 255 / (COLUMNS - 1);
                    swatchColor = Color.rgb(grey, grey, grey);
                }
                View swatch = new View(getActivity());
                swatch.setBackgroundColor(swatchColor);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        color = swatchColor;
                        preview.setBackgroundColor(color);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(margin, margin, margin, margin);
                rowLayout.addView(swatch, params);
            }
            root.addView(rowLayout);
        }

        Button okButton = new Button(getActivity());
        okButton.setText(getArguments().getString("ok"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onColorSelected(dialogId, color);
                }
                dismiss();
            }
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.gravity = android.view.Gravity.END;
        okParams.topMargin = padding;
        root.addView(okButton, okParams);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("color", color);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(dialogId);
        }
    }
}
