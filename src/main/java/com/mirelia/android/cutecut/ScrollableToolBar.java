/*
 * Provides a bottom toolbar that holds a horizontally scrolling row of image buttons and
 * separators, where each button's tag is a command id that a click forwards to the observer.
 * popupInLayout and showInLayout attach it to a parent and set the popup flag, which hideIt later
 * reads to choose its exit animation. obscureIt slides it partly below the parent's edge at
 * reduced alpha and sets the obscured flag, which makes the view swallow all touches until
 * restoreIt. It must come from newInstance, so onFinishInflate has found the child views before
 * buttons are added or it is shown. obscureIt and restoreIt need it attached to a parent.
 */
package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;

public class ScrollableToolBar extends FrameLayout {

	/**
	 * Row that receives every button and separator; null until onFinishInflate runs.
	 */
	private LinearLayout containter;
	/**
	 * Padding in pixels added on each side of every button and separator slot.
	 */
	private int buttonGap;
	private int toolbarHeight;
	private HorizontalScrollView scrollView;
	private ImageView leftIndicator;
	private ImageView rightIndicator;
	/**
	 * True from obscureIt until restoreIt; dispatchTouchEvent reads it.
	 */
	private boolean obscured;
	/**
	 * True after popupInLayout and false after showInLayout, so hideIt can reverse the matching
	 * entry animation.
	 */
	private boolean popup;
	
	/**
	 * Keyed by command id; a second button with the same id replaces the entry here, but both
	 * views stay in the row.
	 */
	private HashMap<Integer, TooltipButton> buttons;
	interface ScrollableToolBarObserver {
		void scrollableToolBarOnCommand(ScrollableToolBar toolbar, int cmd);
	}
	
	private ScrollableToolBarObserver observer;
	public void setObserver(ScrollableToolBarObserver ob) {
		observer = ob;
	}
	
	public ScrollableToolBar(Context context) {
		super(context);
		init(context);
	}

	public ScrollableToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollableToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);		
	}
	
	/**
	 * Every constructor calls this; child views do not exist yet, so only resources and the map
	 * are set up here.
	 */
	void init(Context context) {
		buttons = new HashMap<Integer, TooltipButton>(16);
		buttonGap = context.getResources().getDimensionPixelOffset(R.dimen.main_scrollable_toolbar_button_gap);
		toolbarHeight = context.getResources().getDimensionPixelOffset(R.dimen.main_scrollable_toolbar_height);
	}	
	
    /**
     * Inflated with a null root, so the view has no parent or layout params until it is added to a
     * layout; the cast assumes the layout's root is this class.
     */
    public static ScrollableToolBar newInstance(Context context) {
    	LayoutInflater  inflater = LayoutInflater.from(context);
    	return (ScrollableToolBar) inflater.inflate(R.layout.editing_segment_toolbar_layout, null);
    }	

    @Override 
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	
    	containter = (LinearLayout) findViewById(R.id.toolbar_container_id);
    	scrollView = (HorizontalScrollView) findViewById(R.id.toolbar_scrollview_id);
    	
    	scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    	
    	leftIndicator = (ImageView) findViewById(R.id.left_indicator_imageview_id);
    	rightIndicator = (ImageView) findViewById(R.id.right_indicator_imageview_id);
    }

    /**
     * Returning true consumes the event without passing it to children, so no button can be
     * clicked while obscured.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// when the toolbar is obscured, all touch event are absorbed. 
    	if (isObscured())
    		return true;
    	else
    		return super.dispatchTouchEvent(ev);
    }
    
    /**
     * The cast assumes the parent hands out FrameLayout.LayoutParams when this view is added.
     */
    void popupInLayout(final ViewGroup parentLayout) {
    	popup = true;
    
    	parentLayout.addView(this);
    	FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
    	lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
    	lp.gravity = Gravity.BOTTOM;
    	setLayoutParams(lp);
    	
    	if (Util.isAnimationEnabled()) {
    		// Starts just below the parent's measured bottom and slides up to parentHeight -
    		// lp.height, e.g. parent 1000 and background 120 give 1000 to 880.
    		setY(parentLayout.getMeasuredHeight());
    		setAlpha(0.0f);
    		
    		// trick: popup uses Y
    		this.animate()
    			.alpha(1.0f)
    			.y(parentLayout.getMeasuredHeight() - lp.height)
    			.setDuration(200L)
    			.setListener(new AnimatorListenerAdapter(){

    				@Override
    				public void onAnimationEnd(Animator animation) {
    					// Sets the same resting Y again once the slide ends, so the final position
    					// does not depend on the animator's last frame.
    					int newHeight = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
    					setY(parentLayout.getMeasuredHeight() - newHeight);    					
    				}});
    	} else {
    		// Without animation there is no Y offset, so bottom gravity with a zero margin places
    		// it flush with the parent's bottom.
    		lp.bottomMargin = 0;
    		setLayoutParams(lp);
    	}
    }

    void showInLayout(final ViewGroup parentLayout) {
    	popup = false;
    	
        parentLayout.addView(ScrollableToolBar.this);
        
        leftIndicator.setVisibility(View.GONE);
        rightIndicator.setVisibility(View.GONE);
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height);

        FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
        lp.gravity = Gravity.BOTTOM;
        // Raises the bar by half the toolbar height, e.g. 80 gives a 40 pixel margin.
        lp.bottomMargin = height/2;
        setLayoutParams(lp);
        
        if (Util.isAnimationEnabled()) {
        	// no trick: show uses alpha only
	        this.setAlpha(0.0f);
	        // View.animate() returns the same animator for this view each time, so the listener is
	        // cleared to stop a popup or hide listener from firing after this fade.
	        this.animate()
			.alpha(1.0f)
			.setDuration(200L)
			.setListener(null);
        }

    }
    
    /**
     * Detaches with no animation; does nothing if not attached.
     */
    void hideItImmediately() {
    	if (this.getParent() != null)
    		((ViewGroup)getParent()).removeView(this);
    }
    
    void hideIt() {
    	if (this.getParent() != null) {
    	    if (Util.isAnimationEnabled()) {
    	    	if (popup) {
    		    	// Slides down to the parent's measured bottom while fading, then removes
    		    	// itself.
    		    	this.animate()
    		    		.alpha(0.0f)
    		    		.y(((View)this.getParent()).getMeasuredHeight())
    		    		.setDuration(200L)
    		    		.setListener(new AnimatorListenerAdapter() {
    	
    						@Override
    						public void onAnimationEnd(Animator animation) {
    							// Checked again because the view may have been detached during the
    							// 200 ms animation.
    							if (getParent() != null)
    								((ViewGroup)getParent()).removeView(ScrollableToolBar.this);						
    						}
    		    		});    	    		
    	    	} else {
    		    	this.animate()
		    		.alpha(0.0f)
	    			.setDuration(200L)
	    			.setListener(new AnimatorListenerAdapter() {
	
	    				@Override
	    				public void onAnimationEnd(Animator animation) {
	    					if (getParent() != null)
	    						((ViewGroup)getParent()).removeView(ScrollableToolBar.this);						
	    				}
	    			});
    	    	}
    	    	
    	    } else {
                ((ViewGroup)this.getParent()).removeView(this);
    	    }
    	}
    }
    
    void obscureIt() {
    	final ViewGroup parentLayout = (ViewGroup) this.getParent();
    	final int height = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
    	
    	
    	// Target Y is parentHeight - (background - containerHeight/2), e.g. 1000 - (120 - 40) =
    	// 920, which is 40 pixels below the restored 880, so half the row drops past the edge.
    	if (Util.isAnimationEnabled()) {
        	// trick: obscure uses Y
    		this
    			.animate()
    			.alpha(0.75f)
    			.y(parentLayout.getMeasuredHeight() - (height - containter.getMeasuredHeight()/2))
    			.setDuration(200L)
    			.setListener(new AnimatorListenerAdapter(){
    				@Override
    				public void onAnimationEnd(Animator animation) {
    					setY(parentLayout.getMeasuredHeight() - (height - containter.getMeasuredHeight()/2));
    				}
    		});
    	} else {
    		setAlpha(0.75f);
    		int containerHeight = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height);
            FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
            // Without animation a negative bottom margin of half the toolbar dimension does the
            // lowering instead of Y.
            lp.bottomMargin = -containerHeight/2;
            setLayoutParams(lp);
    	}
    	
    	// Set at once, not when the animation ends, so touches are blocked from the start of the
    	// slide.
    	obscured = true;
    }

    
    void restoreIt() {
    	final ViewGroup parentLayout = (ViewGroup) this.getParent();
    	int height = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
    	
    	if (Util.isAnimationEnabled()) {
    		// Slides back to parentHeight - background height, the resting position used by
    		// popupInLayout.
    		this
    			.animate()
    			.alpha(1.0f)
    			.y(parentLayout.getMeasuredHeight() - height)
    			.setDuration(200L)
    			.setListener(new AnimatorListenerAdapter(){
    				@Override
    				public void onAnimationEnd(Animator animation) {
    					setY(parentLayout.getMeasuredHeight() - getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height));
    				}
    		});
    	} else {
    		setAlpha(1.0f);
    		
            FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
            lp.bottomMargin = 0;
            setLayoutParams(lp);
    	}
    	// Cleared at once, so touches work again while the slide is still running.
    	obscured = false;
    }    
    
    public boolean isObscured() {
    	return obscured;
    }
    
    /**
     * tipText is a string resource id. Slot width is 2 * gap plus the drawable's intrinsic width,
     * e.g. gap 10 and icon 48 give 68. This relies on the button having a drawable after
     * setNormalImageResource.
     */
    void addButton(int imageId, int hilightedImageId, int tipText, int cmd, int wide) {
    	TooltipButton button = new TooltipButton(getContext());
    	button.setNormalImageResource(imageId);
    	button.setHighlightedImageResource(hilightedImageId);
    	button.setTooltip(getContext().getString(tipText));
    	// The click listener reads this tag back as an Integer command id.
    	button.setTag(cmd);
    	button.setOnClickListener(buttonOnClickListener);
    	buttons.put(cmd, button);
    	
    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
    						buttonGap*2 + button.getDrawable().getIntrinsicWidth(),
    						toolbarHeight);
    	
    	containter.addView(button, lp );	
    }
    
    void addButton(int imageId, int hilightedImageId, String tipText, int cmd, int wide) {
    	TooltipButton button = new TooltipButton(getContext());
    	button.setNormalImageResource(imageId);
    	button.setHighlightedImageResource(hilightedImageId);
    	button.setTooltip(tipText);
    	button.setTag(cmd);
    	button.setOnClickListener(buttonOnClickListener);
    	buttons.put(cmd, button);

    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				buttonGap*2 + button.getDrawable().getIntrinsicWidth(),
				toolbarHeight);
    	
    	containter.addView(button, lp);	
    }
    
    /**
     * Separators are not put in the map and get no click listener; their slot width follows the
     * same rule as buttons.
     */
    void addSeperator(int imageId) {
    	ImageView seperator = new ImageView(getContext());
    	seperator.setImageResource(imageId);
    	seperator.setScaleType(ImageView.ScaleType.CENTER);
    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				buttonGap*2 + seperator.getDrawable().getIntrinsicWidth(),
				toolbarHeight);
    	containter.addView(seperator, lp);	
    }
    
    /**
     * Returns null for an id that no button was added with.
     */
    TooltipButton buttonByCommandId(int buttonCommandId) {
    	return buttons.get(buttonCommandId);
    }
    
    void setButtonTooltipByCommandId(int buttonCommandId, String tip) {
    	TooltipButton button = buttonByCommandId(buttonCommandId);
    	if (button != null)
    		button.setTooltip(tip);
    }
    
    void setCenterGravity() {
    	// The cast assumes the row's parent hands out FrameLayout.LayoutParams.
    	FrameLayout.LayoutParams lp = (LayoutParams) containter.getLayoutParams();
    	lp.gravity = Gravity.CENTER;
    	containter.setLayoutParams(lp);
    }
    
    
    /**
     * One listener is shared by all buttons; clicks are ignored while no observer is set.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (observer != null)
				observer.scrollableToolBarOnCommand(ScrollableToolBar.this,
													(Integer) v.getTag());			
		}
	};

	
}
