/*
 * Lets the user edit six movie-output settings and hands them back to the caller in a result
 * Intent: a resolution index, a landscape flag, a fixed-cover flag, the frame rate, the background
 * color and hardware acceleration. Values come from the saved-state Bundle after a recreation, and
 * otherwise from the launching Intent's extras. The same key constants serve both sources and the
 * result. Each row's click listener changes a field and then refreshes only its own checkmarks,
 * switch or label. The color row opens a PopupColorMatrixView, whose "more colors" request opens a
 * ColorPickerDialogFragment, and both report back through the listener methods implemented here.
 * onBackPressed, which onDoneClicked also calls, sets RESULT_OK with all six values and finishes.
 */
package com.mirelia.android.cutecut;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.compat.views;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.takeall.exploited.exploitedtakeall.NativeBannerFb;

public class SettingsActivity extends CommonActicity
	implements PopupColorMatrixView.PopupColorMatrixViewListener, ColorPickerDialogFragment.ColorPickerDialogListener {
	/**
	 * These keys are shared by the incoming Intent extras, the saved-state Bundle and the result
	 * Intent, so a caller reads results under the same names it launched with.
	 */
	public static final String RESOLUTION_KEY = "resolution";
	public static final String LANDSCAPE_KEY = "landscape";
	public static final String FIX_COVER_KEY = "fix_cover_image";
	public static final String FRAME_RATE_KEY = "frame_rate";
	public static final String BACKGROUND_COLOR_KEY = "background_color";
	public static final String HARDWARE_ACCELERATION_KEY = "hw";

	/**
	 * The resolution index is matched by _updateResolutionSelection: 1 shows the HD checkmark, 0
	 * shows SD and 2 shows square, and any other value shows none.
	 */
	private int resolution;
	private boolean landscape;
	private boolean fixCoverImage;
	private float frameRate;
	private int backgroundColor;
	private boolean hardwareAcceleration;

	private ImageView hdCheckmark, sdCheckmark, squareCheckmark, landscapeCheckmark, portraitCheckmark;
	private Button colorButton;
	private Switch fixCoverSwitch, hardwareAccelerationSwitch;
	private FrameLayout rootLayout;
	private TextView framerateTextView;
	private TextView hardwareAccelDetailTextView;
	/**
	 * Both are kept only so onPause can dismiss them, and each is set back to null when its
	 * callbacks report it closed.
	 */
	private ColorPickerDialogFragment colorPickerDialogFragment;
	private PopupColorMatrixView colorMatrixView;

	private View.OnClickListener resolutionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tapped row's tag must be a String holding an int; any other tag throws here.
			resolution = Integer.parseInt((String)v.getTag());
			_updateResolutionSelection();
		}
	};

	private View.OnClickListener orientationClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Any positive tag value means landscape, and zero or a negative value means portrait.
			int _orientation = Integer.parseInt((String)v.getTag());
			landscape = _orientation > 0;
			_updateOrientationSelection();
		}
	};

	private View.OnClickListener backgroundColorClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup is anchored at the centre of the root layout, so a layout at (0,0)
			// measuring 1080x1920 gives (540, 960).
			Util.Point pos = new Util.Point(rootLayout.getX() + rootLayout.getMeasuredWidth() /2
				, rootLayout.getY() + rootLayout.getMeasuredHeight() /2);
			colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(
				SettingsActivity.this, rootLayout, pos, Util.isLandscape(SettingsActivity.this), SettingsActivity.this);
		}
	};

	private View.OnClickListener framerateClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog's item index maps position for position onto this array and onto the
			// switch below.
			String[] frameRateArray = {"60", "30", "25", "24"};

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
			dialogBuilder.setTitle(getString(R.string.settings_frame_rate_selection_dialog_title));

			dialogBuilder.setItems(frameRateArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// An index outside 0..3 leaves frameRate unchanged, so the label is just
					// rewritten with the old value.
					switch (item) {
						case 0:
							frameRate = 60.0f;
							break;

						case 1:
							frameRate = 30.0f;
							break;

						case 2:
							frameRate = 25.0f;
							break;

						case 3:
							frameRate = 24.0f;
							break;
					}

					// The label shows the rate truncated to an int, so 25.0f displays as 25.
					framerateTextView.setText(Integer.toString((int)frameRate));
				}

			});

			dialogBuilder.show();
		}
	};

	private View.OnClickListener fixCoverClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A tap anywhere on the row toggles the field and mirrors it onto the switch.
			// setChecked fires the switch's change listener, which writes the same value back.
			fixCoverImage = !fixCoverImage;
			fixCoverSwitch.setChecked(fixCoverImage);
		}
	};

	private View.OnClickListener hardwareAccelerationClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			hardwareAcceleration = !hardwareAcceleration;
			hardwareAccelerationSwitch.setChecked(hardwareAcceleration);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

        // A saved Bundle wins over the Intent so edits made before a recreation are kept. The
        // defaults are HD (1), landscape, no fixed cover, 30 fps, opaque black and hardware
        // acceleration on.
        if (savedInstanceState != null) {
            resolution = savedInstanceState.getInt(RESOLUTION_KEY, 1);
            landscape = savedInstanceState.getBoolean(LANDSCAPE_KEY, true);
            fixCoverImage = savedInstanceState.getBoolean(FIX_COVER_KEY, false);
            frameRate = savedInstanceState.getFloat(FRAME_RATE_KEY, 30.0f);
            backgroundColor = savedInstanceState.getInt(BACKGROUND_COLOR_KEY, 0xff000000);
            hardwareAcceleration = savedInstanceState.getBoolean(HARDWARE_ACCELERATION_KEY, true);
        } else {
            resolution = getIntent().getIntExtra(RESOLUTION_KEY, 1);
            landscape = getIntent().getBooleanExtra(LANDSCAPE_KEY, true);
            fixCoverImage = getIntent().getBooleanExtra(FIX_COVER_KEY, false);
            frameRate = getIntent().getFloatExtra(FRAME_RATE_KEY, 30.0f);
            backgroundColor = getIntent().getIntExtra(BACKGROUND_COLOR_KEY, 0xff000000);
            hardwareAcceleration = getIntent().getBooleanExtra(HARDWARE_ACCELERATION_KEY, true);
        }

		hdCheckmark = (ImageView)findViewById(R.id.hd_checkmark_imageview_id);
		sdCheckmark = (ImageView)findViewById(R.id.sd_checkmark_imageview_id);
		squareCheckmark = (ImageView)findViewById(R.id.square_checkmark_imageview_id);
		landscapeCheckmark = (ImageView)findViewById(R.id.landscape_checkmark_imageview_id);
		portraitCheckmark = (ImageView)findViewById(R.id.portrait_checkmark_imageview_id);
		colorButton = (Button)findViewById(R.id.background_color_button_id);
		colorButton.setOnClickListener(backgroundColorClickListener);

		LinearLayout hdLayout = (LinearLayout)findViewById(R.id.resolution_hd_layout_id);
		LinearLayout sdLayout = (LinearLayout)findViewById(R.id.resolution_sd_layout_id);
		LinearLayout squareLayout = (LinearLayout)findViewById(R.id.resolution_square_layout_id);

		TextView hdTextView = (TextView) findViewById(R.id.resolution_hd_textview_id);
		TextView sdTextView = (TextView) findViewById(R.id.resolution_sd_textview_id);

		String lang = Util.getLanguageCode();
		// For a language code starting with "ar", the two resolution labels get bottom-right
		// gravity, applied only from API 17.
		if (lang.length() >= 2 && lang.indexOf("ar") == 0) {
			//Arabic language
			if (Build.VERSION.SDK_INT >= 17) {
				hdTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				sdTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			}
		}

		LinearLayout landscapeLayout = (LinearLayout)findViewById(R.id.orientation_landscape_layout_id);
		LinearLayout portraitLayout = (LinearLayout)findViewById(R.id.orientation_portrait_layout_id);
		LinearLayout bgColorLayout = (LinearLayout)findViewById(R.id.background_color_layout_id);
		LinearLayout framerateLayout = (LinearLayout)findViewById(R.id.frame_rate_layout_id);
		LinearLayout fixCoverLayout = (LinearLayout)findViewById(R.id.fixed_cover_layout_id);
		LinearLayout hardwareAccelerationLayout = (LinearLayout)findViewById(R.id.hw_acceleration_layout_id);

		rootLayout = (FrameLayout)findViewById(R.id.root_layout_id);

		//Fix Cover
		fixCoverSwitch = (Switch) findViewById(R.id.fixed_cover_switch_id);
		// The initial state is pushed before the listener is attached, so this setChecked does not
		// run the listener.
		fixCoverSwitch.setChecked(fixCoverImage);
		fixCoverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fixCoverImage = isChecked;
			}
		});

		//Framerate
		framerateTextView = (TextView)findViewById(R.id.frame_rate_textview_id);
		framerateTextView.setText(Integer.toString((int)frameRate));

		//Hardware Acceleration
		hardwareAccelerationSwitch = (Switch) findViewById(R.id.hw_acceleration_switch_id);
		hardwareAccelerationSwitch.setChecked(hardwareAcceleration);
		hardwareAccelerationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				hardwareAcceleration = isChecked;

				// The listener also swaps the detail text. It only runs on later changes, by which
				// time hardwareAccelDetailTextView has been looked up below.
				if (hardwareAcceleration) {
					hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_enabled_detail_text);
				}
				else {
					hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_disabled_detail_text);
				}

				hardwareAccelDetailTextView.requestLayout();
			}
		});

		// The detail text is set once here from the loaded value, and later changes go through the
		// switch listener above.
		hardwareAccelDetailTextView = (TextView) findViewById(R.id.hw_acceleration_detail_textview_id);
		if (hardwareAcceleration) {
			hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_enabled_detail_text);
		}
		else {
			hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_disabled_detail_text);
		}

		//Done transparent button
		Button doneButton = (Button) findViewById(R.id.done_button_id);
		String doneText = getResources().getString(R.string.project_done_button_text);
		Util.setAutoSizeTextInButton(doneText, doneButton);

		// The row layouts and colorButton share listeners, so tapping either the color row or its
		// button opens the same popup.
		hdLayout.setOnClickListener(resolutionClickListener);
		sdLayout.setOnClickListener(resolutionClickListener);
		squareLayout.setOnClickListener(resolutionClickListener);
		landscapeLayout.setOnClickListener(orientationClickListener);
		portraitLayout.setOnClickListener(orientationClickListener);
		bgColorLayout.setOnClickListener(backgroundColorClickListener);
		framerateLayout.setOnClickListener(framerateClickListener);
		fixCoverLayout.setOnClickListener(fixCoverClickListener);
		hardwareAccelerationLayout.setOnClickListener(hardwareAccelerationClickListener);

		// The loaded values are drawn once here; afterwards each listener refreshes only its own
		// part.
		_updateResolutionSelection();
		_updateOrientationSelection();
		_updateColorButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current edits under the same keys onCreate reads back after a recreation.
		outState.putInt(RESOLUTION_KEY, resolution);
		outState.putBoolean(LANDSCAPE_KEY, landscape);
		outState.putBoolean(FIX_COVER_KEY, fixCoverImage);
		outState.putFloat(FRAME_RATE_KEY, frameRate);
		outState.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
		outState.putBoolean(HARDWARE_ACCELERATION_KEY, hardwareAcceleration);
	}

	@Override
	public void onBackPressed() {
		//Pass result
		Intent data = new Intent();
		// Leaving by back always reports RESULT_OK with the current values, whether or not
		// anything changed.
		data.putExtra(RESOLUTION_KEY, resolution);
		data.putExtra(LANDSCAPE_KEY, landscape);
		data.putExtra(FIX_COVER_KEY, fixCoverImage);
		data.putExtra(FRAME_RATE_KEY, frameRate);
		data.putExtra(BACKGROUND_COLOR_KEY, backgroundColor);
		data.putExtra(HARDWARE_ACCELERATION_KEY, hardwareAcceleration);
		setResult(RESULT_OK, data);
		finish();
		// The default exit transition is replaced by the stay and slide_out_bottom animation
		// resources.
		overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
	}

	public void onDoneClicked(View view) {
		// Done takes the same exit as the back key, so it also returns the result.
		onBackPressed();
	}

	public void onDoneClicked11(View view) {
		NativeBannerFb.showNativeBannerAd(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any open picker or popup is closed when the activity pauses.
		if (colorPickerDialogFragment != null) {
			colorPickerDialogFragment.dismiss();
		}

		if (colorMatrixView != null) {
			colorMatrixView.dismiss();
		}
	}

	@Override
	public void colorMatrixViewDidColorSelected(PopupColorMatrixView matrixView, int color) {
		// A swatch picked in the popup is applied at once and the popup closed. The reference is
		// dropped so onPause will not dismiss it again.
		backgroundColor = color;
		matrixView.dismiss();
		colorMatrixView = null;
		_updateColorButton();
	}

	@Override
	public void colorMatrixViewDidDismissed(PopupColorMatrixView matrixView) {
		// When the popup closes without a pick, only the reference is cleared and backgroundColor
		// keeps its value.
		colorMatrixView = null;
	}

	@Override
	public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView matrixView) {
		// onColorSelected and onDialogDismissed switch on dialog id 0. The picker opens at the
		// current background color with its alpha slider hidden.
		int dialogId = 0;
		boolean showAlphaSlider = false;
		final int _defaultColor = backgroundColor;
		
		ColorPickerDialogFragment colorDialog = ColorPickerDialogFragment.newInstance(dialogId,
			null, getString(R.string.ok_text), _defaultColor, showAlphaSlider);
		colorDialog.setListener(this);
		colorDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
		colorDialog.show(getFragmentManager(), "d");
		// The dialog is kept so onPause can dismiss it.
		colorPickerDialogFragment = colorDialog;
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// Only id 0, the dialog from colorMatrixViewMoreColorNeeded, is handled. The picked color
		// is added to the popup's recent colors before the popup closes and the button is redrawn.
		switch (dialogId) {
			case 0:
			backgroundColor = color;
			colorMatrixView.addRecentColor(color);
			colorMatrixView.dismiss();
			colorMatrixView = null;
			_updateColorButton();
			break;
		}
	}

	@Override
	public void onDialogDismissed(int dialogId) {
		views.af();
		// Once the id-0 picker closes, its reference is cleared so onPause skips it.
		switch (dialogId) {
			case 0:
			colorPickerDialogFragment = null;
			break;
		}
	}

	/***********************************************/
	/********** Private Helper Methods *************/
	/***********************************************/

	void _updateResolutionSelection() {
		// At most one checkmark is visible. INVISIBLE rather than GONE keeps each row's space, so
		// the layout does not shift.
		hdCheckmark.setVisibility((resolution == 1) ? View.VISIBLE : View.INVISIBLE);
		sdCheckmark.setVisibility((resolution == 0) ? View.VISIBLE : View.INVISIBLE);
		squareCheckmark.setVisibility((resolution == 2) ? View.VISIBLE : View.INVISIBLE);
	}

	void _updateOrientationSelection() {
		// The two orientation checkmarks are always opposite.
		landscapeCheckmark.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
		portraitCheckmark.setVisibility(landscape ? View.INVISIBLE : View.VISIBLE);
	}

	void _updateColorButton() {
		// The bitmap size comes from the declared layout params, not the measured size, so the
		// button needs fixed pixel dimensions; MATCH_PARENT or WRAP_CONTENT are negative and would
		// fail in createBitmap. A radius of half the height gives round ends, so 120x40 gives a
		// radius of 20.
		ViewGroup.LayoutParams lp = colorButton.getLayoutParams();
		colorButton.setBackground(new BitmapDrawable(getResources(), _getColoredRoundCornersImage(backgroundColor, lp.width, lp.height, lp.height / 2)));
	}

	private Bitmap _getColoredRoundCornersImage(int color, int cropWidth, int cropHeight, int cornerRadius) {
		// ARGB_8888 lets the corners outside the rounded rectangle stay transparent.
		Bitmap output = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int rectColor = color;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, cropWidth, cropHeight);
		final RectF rectF = new RectF(rect);
		final float roundPx = cornerRadius;

		paint.setAntiAlias(true);
		// The canvas is cleared to fully transparent, then the rounded rectangle is filled with
		// the color using an anti-aliased paint for smooth edges.
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(rectColor);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		return output;
	}

}
