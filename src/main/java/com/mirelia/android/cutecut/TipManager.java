/*
 * Shows one-time help tooltips anchored to views, and remembers in SharedPreferences which tips
 * the user has closed, so each tip keeps being offered until then. The single shared instance from
 * sharedTipManager needs a Context via setContext first; without one, every tip counts as already
 * shown and nothing is saved. showTip records the type and anchor and posts a delayed run. That
 * run calls _doShowTip, which picks a text tooltip or a custom-layout tooltip by type. The Tooltip
 * library calls back here: a user close marks the tip as seen for good, and onTooltipShown shrinks
 * the help text in custom layouts to fit.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import it.sephiroth.android.library.tooltip.Tooltip;
import it.sephiroth.android.library.tooltip.Tooltip.TooltipView;

public class TipManager implements Tooltip.Callback {
	/**
	 * Tip type names double as SharedPreferences keys, where true means the user has closed that
	 * tip.
	 */
	public static final String ADD_NEW_MOVIE_TIP = "AddNewMovieTip";
	public static final String ADD_NEW_MEDIA_TIP = "AddNewMediaTip";
	public static final String SEGMENT_OPERATION_TIP = "SegmentOperationTip";
	public static final String TOOL_BUTTON_HELP_TIP = "ToolButtonHelpTip";
	public static final String ADD_TRANSITION_BUTTON_TIP = "AddTransitionButtonTip";
	public static final String PATTERN_DRAW_BUTTON_TIP = "PatternDrawButtonTip";
	public static final String HELP_DOC_TIP = "HelpDocTip";
	public static final String CUSTOM_TRANSITION_TIP = "CustomTransitionTip";
	public static final String FULLSCREEN_TIP = "FullscreenTip";
	
	/**
	 * This instance is created lazily on the first sharedTipManager call and reused afterwards.
	 */
	private static TipManager tipManager;
		
    private Context context;
    /**
     * These fields describe the tip that is shown or pending. hideTip clears the type and anchor,
     * and the posted run checks pointerView before showing.
     */
    private String currentTipType;
    private View pointerView;
    private View containerView;
    private TooltipView tipView;
    private boolean landscape;
    private Typeface typeface;
    /**
     * This is the most recently posted show run; an older run compares itself to it and does
     * nothing once replaced.
     */
    private Runnable pendingShowRunnable;
    
    public static TipManager sharedTipManager() {
    	if (tipManager == null) {
    		tipManager = new TipManager();
    	}
    	return tipManager;
    }
    
    void setContext(Context appContext) {
    	context = appContext;
    }
    
    /**
     * Returns true when the tip is scheduled. Any current tip is hidden first. The delayed run
     * shows the tip only if the anchor is still set and visible; a later hideTip clears pointerView
     * and a later showTip replaces the pending run, which cancels it in effect.
     */
    boolean showTip(String tipType, View pointer, int delayInMilliSeconds, boolean landscape) {
    	// Hiding first means at most one tip is shown or pending at a time.
    	hideTip();
    	
    	boolean tipDisplayed = _tipDisplayed(tipType);
    	boolean ret = false;
    	if (!tipDisplayed) {
    		ret = true;
    		currentTipType = tipType;
    		pointerView = pointer;
    		containerView = null;
    		this.landscape = landscape;
    		
    		// The no-argument Handler binds to the calling thread's Looper, so showTip must be
    		// called on a thread that has one.
    		Handler handler = new Handler();
    		Runnable showRunnable = new Runnable() {
    			@Override
    			public void run() {
    				// If showTip(A) is followed by showTip(B) before A's delay ends, A's run finds
    				// B's run stored here and skips. An anchor that is INVISIBLE or GONE also
    				// skips.
    				if (pendingShowRunnable == this && pointerView != null && pointerView.getVisibility() == View.VISIBLE) {
    					_doShowTip();
    				}
    			}
    		};
    		pendingShowRunnable = showRunnable;
    		handler.postDelayed(showRunnable, delayInMilliSeconds);
    	}
    	
    	return ret;
    }
    
    void hideTip() {
    	if (tipView != null) {
    		tipView.hide();
    		tipView = null;
    	}
    	// Clearing the anchor even when nothing is shown yet turns any pending run into a no-op.
    	currentTipType = null;
    	pointerView = null;
    	containerView = null;
    }
    
    void hideTipPermanently(String tipType) {
    	hideTip();
    	//Save Tip_Type Displayed
    	_setTipDisplayed(tipType);
    }
    
    void reset() {
    	if (context != null) {
	    	// Setting every known key to false makes all tips eligible again, and commit writes
	    	// synchronously.
	    	SharedPreferences preferences = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = preferences.edit();
	    	editor.putBoolean(ADD_NEW_MOVIE_TIP, false);
	    	editor.putBoolean(ADD_NEW_MEDIA_TIP, false);
	    	editor.putBoolean(SEGMENT_OPERATION_TIP, false);
	    	editor.putBoolean(TOOL_BUTTON_HELP_TIP, false);
	    	editor.putBoolean(ADD_TRANSITION_BUTTON_TIP, false);
	    	editor.putBoolean(PATTERN_DRAW_BUTTON_TIP, false);
	    	editor.putBoolean(HELP_DOC_TIP, false);
	    	editor.putBoolean(CUSTOM_TRANSITION_TIP, false);
	    	editor.putBoolean(FULLSCREEN_TIP, false);
	    	editor.commit();
    	}
    }
    
    boolean _tipDisplayed(String tipType) {
    	// Without a context the result is true, so showTip shows nothing rather than a tip whose
    	// closing it could not record.
    	boolean ret = true;

    	if (context != null) {
	    	SharedPreferences preferences = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
	    	ret = preferences.getBoolean(tipType, false);
    	}
    	
    	return ret;
    }
    
    void _setTipDisplayed(String tipType) {
    	if (context != null) {
	    	SharedPreferences preferences = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = preferences.edit();
	    	editor.putBoolean(tipType, true);
	    	editor.commit();
    	}
    }
    
    void _doShowTip() {
    	// This returns early if hideTip ran between posting and running.
    	if (context == null || currentTipType == null || pointerView == null) {
    		return;
    	}
    	
    	if (currentTipType.equals(ADD_NEW_MOVIE_TIP)) {
    		// Text-tip gaps are converted from dp: 8 for most tips, 4 for the custom-transition
    		// tip and 0 for the add-media tip.
    		_showTextTip(context.getString(R.string.tip_add_new_movie_text), pointerView, Tooltip.Gravity.BOTTOM, Util.dip2px(context, 8.0f));
    	}
    	else if (currentTipType.equals(ADD_NEW_MEDIA_TIP)) {
    		_showTextTip(context.getString(R.string.tip_add_new_media_text), pointerView, Tooltip.Gravity.RIGHT, 0);
    	}
		else if (currentTipType.equals(HELP_DOC_TIP)) {
			_showTextTip(context.getString(R.string.tip_help_doc_text), pointerView, Tooltip.Gravity.BOTTOM, Util.dip2px(context, 8.0f));
		}
		else if (currentTipType.equals(CUSTOM_TRANSITION_TIP)) {
			_showTextTip(context.getString(R.string.tip_custom_transition_text), pointerView, Tooltip.Gravity.BOTTOM, Util.dip2px(context, 4.0f));
		}
    	else if (currentTipType.equals(SEGMENT_OPERATION_TIP)) {
    		// The segment tip flips side with orientation and uses a negative gap to overlap its
    		// anchor. For a 90 px tall anchor, landscape gives -60 and portrait gives -45.
    		_showViewTip(R.layout.segment_operation_tip_layout, pointerView, landscape ? Tooltip.Gravity.BOTTOM : Tooltip.Gravity.TOP,
				landscape ? -pointerView.getMeasuredHeight() * 2 / 3 : -pointerView.getMeasuredHeight() / 2);
    	}
		else if (currentTipType.equals(FULLSCREEN_TIP)) {
			_showViewTip(R.layout.fullscreen_tip_layout, pointerView, Tooltip.Gravity.BOTTOM, 0);
		}
		else if (currentTipType.equals(TOOL_BUTTON_HELP_TIP)) {
			_showViewTip(R.layout.toolbutton_help_tip_layout, pointerView, Tooltip.Gravity.TOP, 0);
		}
		else if (currentTipType.equals(ADD_TRANSITION_BUTTON_TIP)) {
			_showViewTip(R.layout.add_transition_tip_layout, pointerView, Tooltip.Gravity.TOP, 0);
		}
		else if (currentTipType.equals(PATTERN_DRAW_BUTTON_TIP)) {
			_showViewTip(R.layout.pattern_draw_tip_layout, pointerView, Tooltip.Gravity.TOP, 0);
		}
    }

    void _showTextTip(String text, View pointer, Tooltip.Gravity gravity, int gap) {
    	Resources resource = context.getResources();
    	DisplayMetrics dm = resource.getDisplayMetrics();
    	// init the default typeface
    	if (typeface == null) {
    		// The typeface is built once and reused for every text tip.
    		typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
    	}
    	
    	// A touch inside the tip closes it, while touches outside leave it up. The maximum width
    	// is three quarters of the screen width minus Util.dip2px(context, 10), so a 1080 px
    	// screen starts from 810 px.
    	tipView = Tooltip.make(
			context,
			new Tooltip.Builder()
			.anchor(pointer, gravity)
			.closePolicy(new Tooltip.ClosePolicy()
				.insidePolicy(true, true)
				.outsidePolicy(false, false), 0)
			.text(text)
			.typeface(typeface)
			.withStyleId(R.style.ToolTipLayoutDefaultStyle_Custom_Help)
			.fitToScreen(true)
			.maxWidth(3 * dm.widthPixels / 4 - Util.dip2px(context, 10))
			.withCallback(this)
			.withOverlay(false)
			.gap(gap)
			.build());

		// Show
    	tipView.show();
    	
    	// The text color is applied to the live view after show().
    	tipView.setTextColor(Color.WHITE);
    }
    
    void _showViewTip(int layoutId, View pointer, Tooltip.Gravity gravity, int gap) {
    	// Custom-layout tips pass empty text because their content comes from layoutId, and they
    	// set no maximum width.
    	tipView = Tooltip.make(
			context,
			new Tooltip.Builder()
			.anchor(pointer, gravity)
			.closePolicy(new Tooltip.ClosePolicy()
				.insidePolicy(true, true)
				.outsidePolicy(false, false), 0)
			.text("")
			.withCustomView(layoutId, false)
			.withStyleId(R.style.ToolTipLayoutDefaultStyle_Custom_Help)
			.fitToScreen(true)
			.withCallback(this)
			.withOverlay(false)
			.gap(gap)
			.build());

		// Show
    	tipView.show();
    }

	/************************************************/
	/******* Tooltip.Callback Protocol Methods *******/
	/************************************************/
	
	@Override
	public void onTooltipFailed(TooltipView view) {
		
	}

	@Override
	public void onTooltipHidden(TooltipView view) {
		
	}
	
	@Override
	public void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch) {
		// Only a close started by the user records the tip as seen; a close from code leaves it
		// eligible to show again.
		if (fromUser) {
			hideTipPermanently(currentTipType);
		}
		tipView = null;
	}

	@Override
	public void onTooltipShowing(TooltipView view) {
		
	}

	@Override
	public void onTooltipShown(TooltipView view) {
		// Help labels in the custom layouts are shrunk to fit once shown, and any label whose id
		// is missing is skipped.
		if (currentTipType.equals(SEGMENT_OPERATION_TIP)) {
			TextView help_textview_0 = (TextView)view.findViewOfId(R.id.help_textview_0_id);
			TextView help_textview_1 = (TextView)view.findViewOfId(R.id.help_textview_1_id);
			TextView help_textview_2 = (TextView)view.findViewOfId(R.id.help_textview_2_id);
			if (help_textview_0 != null) {
				Util.adjustTextSizeToFitMultilinesTextViewSize(help_textview_0);
			}
			if (help_textview_1 != null) {
				Util.adjustTextSizeToFitMultilinesTextViewSize(help_textview_1);
			}
			if (help_textview_2 != null) {
				Util.adjustTextSizeToFitMultilinesTextViewSize(help_textview_2);
			}
		}
		else if (currentTipType.equals(FULLSCREEN_TIP)) {
			TextView help_textview = (TextView)view.findViewOfId(R.id.help_textview_id);
			if (help_textview != null) {
				Util.adjustTextSizeToFitMultilinesTextViewSize(help_textview);
			}
		}
	}
}
