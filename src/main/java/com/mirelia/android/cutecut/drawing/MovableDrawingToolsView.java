/*
 * Builds a draggable toolbar of drawing tool buttons on a fixed square grid and turns taps, popup
 * requests and slider changes into (command id, value) calls on one listener. A tap is delayed 100
 * ms and then routed by _onCommand. Tool buttons take the highlight and are reported. The line
 * width and hardness buttons open a PopupSliderView, and its changes are reported later. The
 * remaining buttons are reported at once. A popup request on the pencil, rect, ellipse or polygon
 * button opens a PopupGridView of related commands and locks the toolbar until it closes; a choice
 * rewrites that button's images, tooltip and tag, so the tag holds the current variant id. Tags,
 * highlight states, line width and hardness are saved to shared preferences on detach and read
 * back in the constructor, which replays the saved selection through the same delayed tap path.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.PopupSliderView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.TooltipButton;
import com.mirelia.android.cutecut.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the tooltip, grid and slider popups it opens, so every popup result
 * comes back through the callbacks below and updates the shared fields popupButton, popupGridView,
 * popupSliderView and locked.
 */
public class MovableDrawingToolsView extends MovableView
							 implements TooltipButton.TooltipButtonOnPopupListener,
							 PopupGridView.PopupGridViewListener, PopupSliderView.PopupSliderViewListener {
	
	/**
	 * Current stroke width. It starts at 10, is replaced by any stored value in _loadProperties,
	 * and otherwise changes only through the line width slider, whose range is 0.5 to 320.
	 */
	private float lineWidth = 10f;
	/**
	 * Current brush hardness; it starts at 1, the top of the hardness slider's 0 to 1 range.
	 */
	private float hardness = 1f;
	/**
	 * Single receiver of every command. Each notify site checks it for null, so a command raised
	 * while it is unset, such as a delayed replay from _loadProperties that fires before a
	 * listener is set, is dropped.
	 */
	private MovableDrawingToolsViewListener toolsViewListener;
	/**
	 * Number of frames handed out so far by _nextToolButtonFrameByImage; it is the grid index of
	 * the next button and is reset to 0 before a relayout.
	 */
	private int buttonCount;
	/**
	 * Side length in pixels of each square grid cell, read from a dimension resource.
	 */
	private float toolButtonWidth;
	/**
	 * Button that owns the open grid or slider popup; the grid callbacks write the chosen variant
	 * back into it, and the slider dismissal callback clears it.
	 */
	private TooltipButton popupButton;
    /**
     * True while a grid popup is open; in that state a tap only moves the highlight and sends no
     * command.
     */
    private boolean locked;
	/**
	 * Open grid popup, or null; changeOrientation repositions it and onDetachedFromWindow
	 * dismisses it.
	 */
	private PopupGridView popupGridView;
	/**
	 * Open slider popup, or null; it is handled the same way as the grid popup.
	 */
	private PopupSliderView popupSliderView;
	/**
	 * Set 1000 ms after _loadProperties runs, after the 100 ms delayed replays of the stored
	 * selection have fired.
	 */
	private boolean propertiesLoaded;
	/**
	 * Buttons kept in fields because their tags or highlight states are saved and restored; the
	 * pencil, rect, ellipse and polygon buttons can change their tag through a grid popup.
	 */
	private TooltipButton pencilButton;
	private TooltipButton lineButton;
	private TooltipButton textButton;
	private TooltipButton pictureButton;
	private TooltipButton rectButton;
	private TooltipButton ellipseButton;
	private TooltipButton polygonButton;
	
	/**
	 * Tags placed on popup views: 1 to 4 mark grid popups, and 11 and 12 mark slider popups.
	 * popupSliderViewValueChanged compares a slider's tag with 11 and 12 to tell which value
	 * changed.
	 */
	private static final int DRAWING_TOOLS_VIEW_POPUP_PENCIL_GRID_SELECTION_VIEW_TAG = 1;
	private static final int DRAWING_TOOLS_VIEW_POPUP_RECT_GRID_SELECTION_VIEW_TAG = 2;
	private static final int DRAWING_TOOLS_VIEW_POPUP_ELLIPSE_GRID_SELECTION_VIEW_TAG = 3;
	private static final int DRAWING_TOOLS_VIEW_POPUP_POLYGON_GRID_SELECTION_VIEW_TAG = 4;
	private static final int DRAWING_TOOLS_VIEW_POPUP_LINE_WIDTH_SLIDER_VIEW_TAG = 11;
	private static final int DRAWING_TOOLS_VIEW_POPUP_HARDNESS_SLIDER_VIEW_TAG = 12;
	
	/**
	 * Preference keys for the command id held in the tag of each variant button, so the chosen
	 * variant survives a restart.
	 */
	private static final String pencilBtnCmdIdKey = "ToolsViewPencilBtnCmdId";
	private static final String rectBtnCmdIdKey = "ToolsViewRectBtnCmdId";
	private static final String ellipseBtnCmdIdKey = "ToolsViewEllipseBtnCmdId";
	private static final String polygonBtnCmdIdKey = "ToolsViewPolygonBtnCmdId";
	/**
	 * Preference keys for the two slider values.
	 */
	private static final String lineWidthKey = "ToolsViewLineWidth";
	private static final String hardnessKey = "ToolsViewHardness";
	
	/**
	 * Preference keys for the highlighted state of each tool button; the line width, hardness,
	 * undo, clear and save buttons have no such key.
	 */
	private static final String pencilBtnHighlightedKey = "ToolsViewPencilBtnHighlighted";
	private static final String lineBtnHighlightedKey = "ToolsViewLineBtnHighlighted";
	private static final String textBtnHighlightedKey = "ToolsViewTextBtnHighlighted";
	private static final String pictureBtnHighlightedKey = "ToolsViewPictureBtnHighlighted";
	private static final String rectBtnHighlightedKey = "ToolsViewRectBtnHighlighted";
	private static final String ellipseBtnHighlightedKey = "ToolsViewEllipseBtnHighlighted";
	private static final String polygonBtnHighlightedKey = "ToolsViewPolygonBtnHighlighted";
	
	/**
	 * the drawing tools view listener delegate object to receive command from 
	 * drawing tools view. 
	 * @see MovableDrawingToolsView
	 */
	public interface MovableDrawingToolsViewListener {
		
		/**
		 * Called when command on drawing tools view.
		 * 
		 * @param drawingToolsView the drawing tools view which send out this command
		 * @param cmdId the command id
		 * @param value the value associated with this command
		 */
		public void movableDrawingToolsViewOnCommand(MovableDrawingToolsView drawingToolsView, int cmdId, float value);
	}
	
	/**
	 * Create a movable drawing tools view with specific frame. Both portrait frame and landscape
	 * frame are needed when creating. It will be used whenever the orientation changed.<br/>
	 * <br/>
	 * MovableDrawingToolsView is a movable view. You can drag it around by touch.<br/>
	 * <br/>
	 * MovableDrawingToolsView contain tools button to create drawing on screen. Each 
	 * tools button has specific behavior and popup tip text window.<br/>
	 * <br/>
	 * For button that has popup behavior, there are two type. first is grid selectable items
	 * popup, which contain a grid of toolkit bar items that user could select. For example, 
	 * pencil tool button has five brush items to select.<br/>
	 *  
	 * <br/>
	 * second is popup tip slider view. For example, line width slider and hardness slider of 
	 * brush could be changed by this type of popup behavior.<br/>
	 * <br/>
	 * Once the action of user operation was finished, appropriate command id and its value will 
	 * be transmitted to registered tools view listener.<br/>
	 * 
	 * @param context the context of application
	 * @param portraitFrame portrait frame
	 * @param landscapeFrame landscape frame
	 * @param landscape the initial value of orientation
	 */
	public MovableDrawingToolsView(Context context, Util.Rect portraitFrame,
			Util.Rect landscapeFrame, boolean landscape) {
		// The landscape flag read by _nextToolButtonFrameByImage to choose 3 or 6 columns is
		// inherited from the base class, which receives the initial orientation here.
		super(context, portraitFrame, landscapeFrame, landscape);
		// Cell size in whole pixels; every button is a square with this side.
		toolButtonWidth = context.getResources().getDimensionPixelSize(R.dimen.main_drawing_tool_button_bounds_width);
		
		setBackgroundResource(R.drawable.toolarea_back);
		setPadding(0, 0, 0, 0);
		
		// Twelve buttons are added in this order, which fixes each grid slot. In portrait (6
		// columns) pencil is slot 0 at column 0, row 0, and save is slot 11 at column 5, row 1; in
		// landscape (3 columns) save is at column 2, row 3. A last argument of 1 gives a button a
		// popup, and 0 gives none.
		pencilButton = _addToolButton(R.drawable.pencil, R.drawable.pencil_, R.string.main_drawingtool_pencil_tip_text, R.integer.commandid_drawingtool_pencil, 1);
		lineButton = _addToolButton(R.drawable.line, R.drawable.line_, R.string.main_drawingtool_line_tip_text, R.integer.commandid_drawingtool_line, 0);
		rectButton = _addToolButton(R.drawable.rect1, R.drawable.rect1_, R.string.main_drawingtool_rect1_tip_text, R.integer.commandid_drawingtool_rect1, 1);
		ellipseButton = _addToolButton(R.drawable.ellipse1, R.drawable.ellipse1_, R.string.main_drawingtool_ellipse1_tip_text, R.integer.commandid_drawingtool_ellipse1, 1);
		polygonButton = _addToolButton(R.drawable.pentagram1, R.drawable.pentagram1_, R.string.main_drawingtool_pentagram1_tip_text, R.integer.commandid_drawingtool_pentagram1, 1);
		textButton = _addToolButton(R.drawable.text, R.drawable.text_, R.string.main_drawingtool_text_tip_text, R.integer.commandid_drawingtool_text, 0);
		pictureButton = _addToolButton(R.drawable.picture, R.drawable.picture_, R.string.main_drawingtool_picture_tip_text, R.integer.commandid_drawingtool_picture, 0);
		// The line width and hardness buttons are not kept in fields; _onCommand recognizes them
		// by their tag and opens a slider instead of sending a command.
		_addToolButton(R.drawable.linewidth, R.drawable.linewidth_, R.string.main_drawingtool_line_width_tip_text, R.integer.commandid_drawingtool_linewidth, 0);
		
		_addToolButton(R.drawable.hardness, R.drawable.hardness_, R.string.main_drawingtool_hardness_tip_text, R.integer.commandid_drawingtool_hardness, 0);
		
		// Undo, clear and save fall through to the plain command path in _onCommand and are
		// reported at once with value 0.
		_addToolButton(R.drawable.undo, R.drawable.undo_, R.string.main_drawingtool_undo_tip_text, R.integer.commandid_drawingtool_undo, 0);
		
		_addToolButton(R.drawable.clear, R.drawable.clear_, R.string.main_drawingtool_clear_tip_text, R.integer.commandid_drawingtool_clear, 0);
		_addToolButton(R.drawable.save, R.drawable.save_, R.string.main_drawingtool_saveto_album_tip_text, R.integer.commandid_drawingtool_savetoalbum, 0);
		
		// Default selection used when no preferences are stored; it only sets the highlight and
		// sends no command.
		pencilButton.setHighlighted(true);
		
		// Runs after every button exists, because loading reaches the buttons through their fields
		// and rewrites their tags.
		_loadProperties();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		// Saved before the popups are dismissed and before the base class detaches, while the
		// button tags and highlight states still hold the user's choice.
		_saveProperties();
		
		// Popups are created in the parent layout rather than in this view, so they are dismissed
		// explicitly here.
		if (popupGridView != null) {
			popupGridView.dismiss();
		}
		if (popupSliderView != null) {
			popupSliderView.dismiss();
		}
		super.onDetachedFromWindow();
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// let this view see every touch event before it is dispatched to the children
		onTouchEvent(event);
		
		// The return value of onTouchEvent is ignored; whether the event counts as handled is
		// decided by the normal dispatch to the children.
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Set the movable drawing tools view listener delegate object.
	 * @param toolsViewListener
	 * @see MovableDrawingToolsViewListener
	 */
	public void setToolsViewListener(MovableDrawingToolsViewListener toolsViewListener) {
		this.toolsViewListener = toolsViewListener;
	}
	
	/**
	 * Return current line width value set by user.
	 * 
	 * @return line width value
	 */
	public float lineWidth() {
		return lineWidth;
	}
	
	/**
	 * Return current hardness value set by user.
	 * 
	 * @return hardness value
	 */
	public float hardness() {
		return hardness;
	}
	
	/**
	 * Return true if properties of movable drawing tools view had been loaded.
	 * Properties are loaded when the view is created, and this flag is set
	 * shortly afterwards. If you try to change properties of
	 * movable drawing tools view, for example. changed selected state of one
	 * drawing tool button, you should wait until properties are loaded.<br/> 
	 * 
	 * @return true if properties had been loaded
	 */
	public boolean isPropertiesLoaded() {
		
		return propertiesLoaded;
	}
	
	@Override
	public void tooltipButtonOnPopup(TooltipButton btn) {
		
		// Copied into a final local so the anonymous Runnable can capture it.
		final TooltipButton button = btn;
		// The Handler binds to the looper of the calling thread, so the popup opens on the touch
		// thread 100 ms later.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The tag is read when the runnable fires, so the grid is chosen from the variant
				// the button holds at that moment; for example, a rect button now tagged
				// roundrect2 still opens the rect grid.
				_onPopup((Integer)button.getTag());
			}
		}, 100);
	}
	
	@Override
	public void popupGridViewCommandIdDidSelect(PopupGridView popupGridView, int cmd) {
		
		// The chosen command's image, highlighted image and tip come from the grid view, which
		// received them as the int[] rows built by _gridByCommandId.
		int iid = popupGridView.imageIdByCommandId(cmd);
		int iid2 = popupGridView.image2IdByCommandId(cmd);
		int tipid = popupGridView.tipTextByCommandId(cmd);
		// Unlocking here means the next tap is routed normally by _onCommand again.
		setLocked(false);
        popupGridView.dismiss();
        
		this.popupButton.setNormalImageResource(iid);
		this.popupButton.setHighlightedImageResource(iid2);
		this.popupButton.setTooltip(getContext().getString(tipid));
		// Replacing the tag makes the button stand for the chosen variant. Later taps send this
		// id, _onPopup picks the grid from it, buttonByCommandId finds the button by it, and
		// _saveProperties stores it.
		this.popupButton.setTag(Integer.valueOf(cmd));
		this.popupButton.setTooltipEnabled(true);
		// The other buttons are not cleared here, because _popupGridViewOnCommand already cleared
		// them when the grid opened.
		this.popupButton.setHighlighted(true);
		
		if (this.toolsViewListener != null) {
			// The choice is reported with value 0, since tool commands carry no value.
			this.toolsViewListener.movableDrawingToolsViewOnCommand(this, cmd, 0f);
		}
	}
	
	@Override
	public void popupGridViewDidDismissed(PopupGridView pgv) {
		
		// This also runs when the grid closes without a choice, so the lock and the hidden tooltip
		// set by _popupGridViewOnCommand are undone in both cases.
		setLocked(false);
		
		popupButton.setTooltipEnabled(true);
		
		// Forgetting the grid stops changeOrientation from repositioning a closed popup.
		popupGridView = null;
	}
	
	@Override
	public void popupSliderViewValueChanging(PopupSliderView psv, float value) {
		
	}
	
	@Override
	public void popupSliderViewValueChanged(PopupSliderView psv, float value) {
		
		// The slider's tag, set in _onCommand, says which value it edits. The value is stored
		// first, so lineWidth(), hardness() and _saveProperties see it, and then it is sent to the
		// listener.
		if ((Integer)psv.getTag() == DRAWING_TOOLS_VIEW_POPUP_LINE_WIDTH_SLIDER_VIEW_TAG) {
			lineWidth = value;
			
			if (this.toolsViewListener != null) {
				this.toolsViewListener.movableDrawingToolsViewOnCommand(this, 
					R.integer.commandid_drawingtool_linewidth, value);
			}
		}
		else if ((Integer)psv.getTag() == DRAWING_TOOLS_VIEW_POPUP_HARDNESS_SLIDER_VIEW_TAG) {
			hardness = value;
			
			if (this.toolsViewListener != null) {
				this.toolsViewListener.movableDrawingToolsViewOnCommand(this, 
					R.integer.commandid_drawingtool_hardness, value);
			}
		}
	}
	
	@Override
	public void popupSliderViewColorChanged(PopupSliderView slider, int value) {
		
	}
	
	@Override
	public void popupSliderViewShadowOffsetChanged(PopupSliderView slider, Util.Size value) {
		
	}
	
	@Override
	public void popupSliderViewDidDismissed(PopupSliderView psv) {
		
		// Clears the highlight set when the slider opened and releases the owning button.
		if (this.popupButton != null) {
			this.popupButton.setHighlighted(false);
			this.popupButton.setTooltipEnabled(true);
			this.popupButton = null;
		}
	
		popupSliderView = null;
	}
	
	@Override
	public FragmentManager popupSliderViewGetFragmentManager(PopupSliderView psv) {
		return null;
	}
	
	/**
	 * Only the grid popup paths change the lock: it becomes true when a grid opens and false when
	 * the grid closes or a variant is chosen.
	 */
	void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public TooltipButton buttonByCommandId(int cmdId) {
		
		// findViewWithTag compares tags with equals, so the autoboxed Integer matches a button
		// whose tag holds the same id. Because grid choices rewrite tags, pass the variant a
		// button holds now; an id no button holds gives null.
		return (TooltipButton)findViewWithTag(cmdId);
	}
	
	/**
	 * Return selected brush type button.
	 * 
	 * @return brush type button
	 */
	public TooltipButton brushTypeButton() {
		
		// Always the pencil button, whose tag holds the selected brush variant.
		return pencilButton;
	}
	
	@Override
	public void changeOrientation(boolean landscape) {
		super.changeOrientation(landscape);
		// Slots are handed out again from 0 in child order, which is the order the buttons were
		// added. Each button keeps its slot index, and only the column count changes.
		this.buttonCount = 0;
		
		Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.pencil);
		
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			// Only TooltipButtons take grid slots, so any other child does not advance the slot
			// counter.
			if (!(child instanceof TooltipButton)) {
				continue;
			}
			Util.Rect frame = _nextToolButtonFrameByImage(image);
			child.setLayoutParams(Util.layoutParamsByFrame(frame));
		}
		
		// An open popup is moved to follow its button's new position in the parent after the
		// relayout above.
		if (popupGridView != null && popupButton != null) {
			Util.Point point = popupButton.getPositionInView((View)getParent());
			popupGridView.reposition(getContext(), (ViewGroup)getParent(), point);
		}
		if (popupSliderView != null && popupButton != null) {
			Util.Point point = popupButton.getPositionInView((View)getParent());
			popupSliderView.reposition(getContext(), (ViewGroup)getParent(), point);
		}
	}

	/**
	 * Returns the square frame for the next grid slot and advances buttonCount, so calls must be
	 * made in button order. Landscape uses 3 columns and portrait 6. With a 60 pixel cell, slot 7
	 * is column 1, row 2 at (60, 120) in landscape, and column 1, row 1 at (60, 60) in portrait.
	 */
	Util.Rect _nextToolButtonFrameByImage(Drawable image) {
		
		int ix, iy;
		
		if (landscape) {
			ix = buttonCount % 3;
			iy = buttonCount / 3;
		}
		else {
			ix = buttonCount % 6;
			iy = buttonCount / 6;
		}
		
		Util.Rect frame = new Util.Rect(ix * toolButtonWidth, iy * toolButtonWidth, toolButtonWidth, toolButtonWidth);
		
		this.buttonCount ++;
		
		return frame;
	}
	
	/**
	 * Creates one button in the next grid slot, tags it with its command id and adds it to this
	 * view. A popupDirection of 0 means no popup; any other value is reduced by one before being
	 * passed on, so 1 requests direction 0.
	 */
	TooltipButton _addToolButton(int normalImageId, int highlightedImageId, int tipTextId, int cmdId, int popupDirection) {
		
		Drawable image = ContextCompat.getDrawable(getContext(), normalImageId);
		Util.Rect frame = _nextToolButtonFrameByImage(image);
		
		TooltipButton button = new TooltipButton(getContext());
		button.setLayoutParams(Util.layoutParamsByFrame(frame));
		button.setNormalImageResource(normalImageId);
		button.setHighlightedImageResource(highlightedImageId);
		button.setTooltip(getContext().getString(tipTextId));
		// The tag carries the command id that every later step uses: _onCommand, _onPopup,
		// buttonByCommandId and the preference save.
		button.setTag(Integer.valueOf(cmdId));
		
		// Child order matches the order in which slots were handed out, which changeOrientation
		// relies on when it relays out the buttons.
		addView(button);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TooltipButton button = (TooltipButton)v;
					
				// Clicks that the button does not count as a valid click are dropped here.
				if (button.isOneValidClick()) {
					_buttonPressed((TooltipButton)v);
				}
			}
		});
		
		if (popupDirection != 0) {
			button.addPopupAblilityOnDirction(popupDirection - 1, this);
		}
		
		return button;
	}
	
	/**
	 * Every tap, and every replay from _loadProperties, goes through this 100 ms delay. Runnables
	 * posted with the same delay run in posting order, so replays take effect in the order they
	 * were posted.
	 */
	void _buttonPressed(final TooltipButton button) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		
		@Override
		public void run() {
			_onCommand(button);
		}
		}, 100);	
	}
	
	void _onCommand(TooltipButton button){

		// While a grid popup is open, tapping another button only moves the highlight; no command
		// is sent and no slider opens.
		if (locked) {
			_resetAllButtonsHighlightedState();
			button.setHighlighted(true);
			return;
		}
		
		// Selectable tools are any button with a popup, plus line, text and picture. Each becomes
		// the only highlighted button and then falls through to the listener call at the end.
		if (button.popupAbilityOnDirection() >= 0 
				|| (Integer)button.getTag() == R.integer.commandid_drawingtool_line
				|| (Integer)button.getTag() == R.integer.commandid_drawingtool_text
				|| (Integer)button.getTag() == R.integer.commandid_drawingtool_picture) {
			_resetAllButtonsHighlightedState();
			button.setHighlighted(true);
		}
		else if ((Integer)button.getTag() == R.integer.commandid_drawingtool_linewidth) {
			
			// The slider is anchored at the button's position within the parent layout, where the
			// slider is created.
			Util.Point point = button.getPositionInView((View)getParent());
			
			// The line width slider starts at the current value and ranges from 0.5 to 320 with a
			// last argument of 1, against 0 to 1 with 0.05 for the hardness slider.
			PopupSliderView popupSliderView = PopupSliderView.popupSliderViewInLayout(getContext(), 
				(ViewGroup)getParent(), 
				getContext().getString(R.string.main_drawingtool_popup_slider_view_line_width_title_text), 
				point, 
				lineWidth, 
				this,
				0.5f,
				320f,
				false,
				1
			);
			// The tag lets popupSliderViewValueChanged know that this slider edits line width.
			popupSliderView.setTag(DRAWING_TOOLS_VIEW_POPUP_LINE_WIDTH_SLIDER_VIEW_TAG);
			
			// The button stays highlighted until popupSliderViewDidDismissed clears it. Other
			// highlights are left alone, so the current tool stays marked.
			this.popupButton = button;
			button.setHighlighted(true);
			
			this.popupSliderView = popupSliderView;
			// No command is sent here; the listener learns of line width changes only from
			// popupSliderViewValueChanged.
			return;
		}
		else if ((Integer)button.getTag() == R.integer.commandid_drawingtool_hardness) {
			
            Util.Point point = button.getPositionInView((View)getParent());
			
			PopupSliderView popupSliderView = PopupSliderView.popupSliderViewInLayout(getContext(), (ViewGroup)getParent(), 
				getContext().getString(R.string.main_drawingtool_popup_slider_view_hardness_title_text), 
				point, 
				hardness, 
				this,
                0f, 
                1f,
                false,
				0.05f
			);
			popupSliderView.setTag(DRAWING_TOOLS_VIEW_POPUP_HARDNESS_SLIDER_VIEW_TAG);
			
			this.popupButton = button;
			button.setHighlighted(true);
			
			this.popupSliderView = popupSliderView;
			return;
		}
		
		// Reached by the selectable tools and by undo, clear and save; on this path the value is
		// always 0.
		if (this.toolsViewListener != null) {
			this.toolsViewListener.movableDrawingToolsViewOnCommand(this, (Integer)button.getTag(), 0.f);
		}
	}
	
	/**
	 * Chooses the grid for the command family the id belongs to; an id outside these four families
	 * opens nothing. Each case group lists the same ids as its grid list, so whichever variant a
	 * button holds, it reopens its own grid.
	 */
	void _onPopup(int cmdId) {
		List<int[]> gridList = null;
			
		switch (cmdId) {
		case R.integer.commandid_drawingtool_pencil:
		case R.integer.commandid_drawingtool_rubber:
		case R.integer.commandid_drawingtool_pattern:
		case R.integer.commandid_drawingtool_lineargradient:
		case R.integer.commandid_drawingtool_radialgradient:
			gridList = _buildPencilGridSelectionList();
			_popupGridViewOnCommand(cmdId, 0, gridList, DRAWING_TOOLS_VIEW_POPUP_PENCIL_GRID_SELECTION_VIEW_TAG);
			break;
		case R.integer.commandid_drawingtool_rect1:
		case R.integer.commandid_drawingtool_rect2:
		case R.integer.commandid_drawingtool_roundrect1:
		case R.integer.commandid_drawingtool_roundrect2:
			gridList = _buildRectGridSelectionList();
			_popupGridViewOnCommand(cmdId, 0, gridList, DRAWING_TOOLS_VIEW_POPUP_RECT_GRID_SELECTION_VIEW_TAG);
			break;
		case R.integer.commandid_drawingtool_ellipse1:
		case R.integer.commandid_drawingtool_ellipse2:
		case R.integer.commandid_drawingtool_circle1:
		case R.integer.commandid_drawingtool_circle2:
			gridList = _buildEllipseGridSelectionList();
			_popupGridViewOnCommand(cmdId, 0, gridList, DRAWING_TOOLS_VIEW_POPUP_ELLIPSE_GRID_SELECTION_VIEW_TAG);
			break;
		case R.integer.commandid_drawingtool_triangle1:
		case R.integer.commandid_drawingtool_triangle2:
		case R.integer.commandid_drawingtool_rhombus1:
		case R.integer.commandid_drawingtool_rhombus2:
		case R.integer.commandid_drawingtool_pentagon1:
		case R.integer.commandid_drawingtool_pentagon2:
		case R.integer.commandid_drawingtool_pentagram1:
		case R.integer.commandid_drawingtool_pentagram2:
		case R.integer.commandid_drawingtool_heart1:
		case R.integer.commandid_drawingtool_heart2:
			gridList = _buildPolygonGridSelectionList();
			_popupGridViewOnCommand(cmdId, 0, gridList, DRAWING_TOOLS_VIEW_POPUP_POLYGON_GRID_SELECTION_VIEW_TAG);
			break;
		}
	}
	
	/**
	 * Opens the grid popup beside the button currently tagged cmdId, shifted down by y (every
	 * caller passes 0). It gives that button the only highlight, hides its tooltip while the grid
	 * is open, records popupButton and popupGridView, and locks the toolbar. It then reports
	 * cmdId, so opening the grid also activates the variant the button currently shows.
	 */
	void _popupGridViewOnCommand(int cmdId, float y, List<int[]> gridList, int tag) {
			
		// cmdId was read from this button's tag in tooltipButtonOnPopup, so the lookup finds that
		// same button.
		TooltipButton button = (TooltipButton)findViewWithTag(cmdId);
			
		Util.Point point = button.getPositionInView((View)(getParent()));
		point.y += y;
			
		PopupGridView gridView = PopupGridView.popupGridViewInLayout(getContext(), (ViewGroup)getParent(), 
				point, 
				gridList, 
				0,				
				this, 
				0
			);
		gridView.setTag(tag);
		this.popupButton = button;
		
		_resetAllButtonsHighlightedState();
		button.setHighlighted(true);
		button.setTooltipEnabled(false);
		
		this.popupGridView = gridView;
		
		// The toolbar stays locked until popupGridViewCommandIdDidSelect or
		// popupGridViewDidDismissed unlocks it.
		setLocked(true);
		
		if (this.toolsViewListener != null) {
			this.toolsViewListener.movableDrawingToolsViewOnCommand(this, cmdId, 0);
		}
	}
	
	void _setPropertiesLoaded() {
		
		propertiesLoaded = true;
	}
	
	/**
	 * Restores the saved selection. For each variant button, the stored id is applied only when
	 * all three lookup tables know it; for example, spray has a tip text but no image, so a stored
	 * spray id would be skipped and the button would keep its default. A restored selection is
	 * replayed through _buttonPressed, so the listener hears it after 100 ms.
	 */
	void _loadProperties() {
        
        // Uses the same preference file and mode as _saveProperties, so the keys read here are the
        // ones written on detach.
        SharedPreferences pref = getContext().getSharedPreferences(
        		"com.mirelia.android.cutecut.DEFAULT", 
        		Context.MODE_PRIVATE
        );
        
        if (pref.contains(MovableDrawingToolsView.pencilBtnCmdIdKey)) {

        	// The default applies only if the key is missing, which the contains check above
        	// already rules out.
        	int cmdId = pref.getInt(MovableDrawingToolsView.pencilBtnCmdIdKey, R.integer.commandid_drawingtool_pencil);
        	
        	int tipid = _tipTextByCommandId(cmdId);
			int iid = _imageIdByCommandId(cmdId);
			int iid2 = _image2IdByCommandId(cmdId);
			
			if (tipid != 0 && iid != 0 && iid2 != 0) {
				
				pencilButton.setNormalImageResource(iid);
				pencilButton.setHighlightedImageResource(iid2);
				pencilButton.setTooltip(getContext().getString(tipid));
				pencilButton.setTag(Integer.valueOf(cmdId));
				
				if (pref.contains(MovableDrawingToolsView.pencilBtnHighlightedKey)) {
					boolean highlighted = pref.getBoolean(MovableDrawingToolsView.pencilBtnHighlightedKey, false);
					if (highlighted) {
						_resetAllButtonsHighlightedState();
						pencilButton.setHighlighted(true);
					}
				}
				// The pencil command is replayed whether or not it was highlighted. Because
				// replays run in posting order, a highlighted line, text, picture or shape button
				// replayed later takes the highlight and is the last command the listener hears.
				_buttonPressed(pencilButton);
			}
		}
		
		if (pref.contains(MovableDrawingToolsView.lineBtnHighlightedKey)) {
			boolean highlighted = pref.getBoolean(MovableDrawingToolsView.lineBtnHighlightedKey, false);
			if (highlighted) {
				// Clearing first leaves a single highlighted button when several stored flags are
				// true; the last one restored wins.
				_resetAllButtonsHighlightedState();
				lineButton.setHighlighted(true);
				_buttonPressed(lineButton);
			}
		}
		
		if (pref.contains(MovableDrawingToolsView.textBtnHighlightedKey)) {
			boolean highlighted = pref.getBoolean(MovableDrawingToolsView.textBtnHighlightedKey, false);
			if (highlighted) {
				_resetAllButtonsHighlightedState();
				textButton.setHighlighted(true);
				_buttonPressed(textButton);
			}
		}
		
		if (pref.contains(MovableDrawingToolsView.pictureBtnHighlightedKey)) {
			boolean highlighted = pref.getBoolean(MovableDrawingToolsView.pictureBtnHighlightedKey, false);
			if (highlighted) {
				_resetAllButtonsHighlightedState();
				pictureButton.setHighlighted(true);
				_buttonPressed(pictureButton);
			}
		}
        
        if (pref.contains(MovableDrawingToolsView.rectBtnCmdIdKey)) {

        	int cmdId = pref.getInt(MovableDrawingToolsView.rectBtnCmdIdKey, R.integer.commandid_drawingtool_rect1);
        	
        	int tipid = _tipTextByCommandId(cmdId);
			int iid = _imageIdByCommandId(cmdId);
			int iid2 = _image2IdByCommandId(cmdId);
			
			// Unlike the pencil, a shape button is replayed only when it was saved as highlighted.
			if (tipid != 0 && iid != 0 && iid2 != 0) {
				
				rectButton.setNormalImageResource(iid);
				rectButton.setHighlightedImageResource(iid2);
				rectButton.setTooltip(getContext().getString(tipid));
				rectButton.setTag(Integer.valueOf(cmdId));
				
				if (pref.contains(MovableDrawingToolsView.rectBtnHighlightedKey)) {
					boolean highlighted = pref.getBoolean(MovableDrawingToolsView.rectBtnHighlightedKey, false);
					if (highlighted) {
						_resetAllButtonsHighlightedState();
						rectButton.setHighlighted(true);
						_buttonPressed(rectButton);
					}
				}
			}
		}
        
        if (pref.contains(MovableDrawingToolsView.ellipseBtnCmdIdKey)) {

        	int cmdId = pref.getInt(MovableDrawingToolsView.ellipseBtnCmdIdKey, R.integer.commandid_drawingtool_ellipse1);
        	
        	int tipid = _tipTextByCommandId(cmdId);
			int iid = _imageIdByCommandId(cmdId);
			int iid2 = _image2IdByCommandId(cmdId);
			
			if (tipid != 0 && iid != 0 && iid2 != 0) {
				
				ellipseButton.setNormalImageResource(iid);
				ellipseButton.setHighlightedImageResource(iid2);
				ellipseButton.setTooltip(getContext().getString(tipid));
				ellipseButton.setTag(Integer.valueOf(cmdId));
				
				if (pref.contains(MovableDrawingToolsView.ellipseBtnHighlightedKey)) {
					boolean highlighted = pref.getBoolean(MovableDrawingToolsView.ellipseBtnHighlightedKey, false);
					if (highlighted) {
						_resetAllButtonsHighlightedState();
						ellipseButton.setHighlighted(true);
						_buttonPressed(ellipseButton);
					}
				}
			}
		}
        
        if (pref.contains(MovableDrawingToolsView.polygonBtnCmdIdKey)) {

        	int cmdId = pref.getInt(MovableDrawingToolsView.polygonBtnCmdIdKey, R.integer.commandid_drawingtool_pentagram1);
        	
        	int tipid = _tipTextByCommandId(cmdId);
			int iid = _imageIdByCommandId(cmdId);
			int iid2 = _image2IdByCommandId(cmdId);
			
			if (tipid != 0 && iid != 0 && iid2 != 0) {
				
				polygonButton.setNormalImageResource(iid);
				polygonButton.setHighlightedImageResource(iid2);
				polygonButton.setTooltip(getContext().getString(tipid));
				polygonButton.setTag(Integer.valueOf(cmdId));
				
				if (pref.contains(MovableDrawingToolsView.polygonBtnHighlightedKey)) {
					boolean highlighted = pref.getBoolean(MovableDrawingToolsView.polygonBtnHighlightedKey, false);
					if (highlighted) {
						_resetAllButtonsHighlightedState();
						polygonButton.setHighlighted(true);
						_buttonPressed(polygonButton);
					}
				}
			}
		}
        
        // The slider values are restored without a listener call; they are available through
        // lineWidth() and hardness().
        if (pref.contains(MovableDrawingToolsView.lineWidthKey)) {
        	lineWidth = pref.getFloat(MovableDrawingToolsView.lineWidthKey, lineWidth);
        }
        if (pref.contains(MovableDrawingToolsView.hardnessKey)) {
        	hardness = pref.getFloat(MovableDrawingToolsView.hardnessKey, hardness);
        }
        
        // The 1000 ms delay is longer than the 100 ms replays posted above, so those replays have
        // run by the time the flag is set.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				_setPropertiesLoaded();
			}
		}, 1000);
	}
	
	/**
	 * Writes each kept button's current tag and highlight, plus the two slider values, to the file
	 * _loadProperties reads. apply() updates the in-memory preferences at once and writes to disk
	 * in the background, so this call does not wait for the write.
	 */
	void _saveProperties() {
        
        SharedPreferences pref = getContext().getSharedPreferences(
        		"com.mirelia.android.cutecut.DEFAULT", 
        		Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = pref.edit();
        
        // The tag holds the variant chosen in the grid, for example rubber or pattern rather than
        // pencil.
        editor.putInt(MovableDrawingToolsView.pencilBtnCmdIdKey, (Integer)pencilButton.getTag());
        editor.putBoolean(MovableDrawingToolsView.pencilBtnHighlightedKey, pencilButton.isHighlighted());
        editor.putBoolean(MovableDrawingToolsView.lineBtnHighlightedKey, lineButton.isHighlighted());
        editor.putBoolean(MovableDrawingToolsView.textBtnHighlightedKey, textButton.isHighlighted());
        editor.putBoolean(MovableDrawingToolsView.pictureBtnHighlightedKey, pictureButton.isHighlighted());
        
        editor.putInt(MovableDrawingToolsView.rectBtnCmdIdKey, (Integer)rectButton.getTag());
        editor.putBoolean(MovableDrawingToolsView.rectBtnHighlightedKey, rectButton.isHighlighted());
        
        editor.putInt(MovableDrawingToolsView.ellipseBtnCmdIdKey, (Integer)ellipseButton.getTag());
        editor.putBoolean(MovableDrawingToolsView.ellipseBtnHighlightedKey, ellipseButton.isHighlighted());
        
        editor.putInt(MovableDrawingToolsView.polygonBtnCmdIdKey, (Integer)polygonButton.getTag());
        editor.putBoolean(MovableDrawingToolsView.polygonBtnHighlightedKey, polygonButton.isHighlighted());
        
        editor.putFloat(MovableDrawingToolsView.lineWidthKey, lineWidth);
        editor.putFloat(MovableDrawingToolsView.hardnessKey, hardness);
        
        editor.apply();
	}
	
	/**
	 * Maps a command id to its tooltip string id and returns 0 for any id not listed;
	 * _loadProperties treats 0 as unknown.
	 */
	int _tipTextByCommandId(int cmdId) {
			
			int id = 0;
			
			switch (cmdId) {
			case R.integer.commandid_drawingtool_pencil:
				id = R.string.main_drawingtool_pencil_tip_text;
				break;
			case R.integer.commandid_drawingtool_spray:
				id = R.string.main_drawingtool_spray_tip_text;
				break;
			case R.integer.commandid_drawingtool_line:
				id = R.string.main_drawingtool_line_tip_text;
				break;
			case R.integer.commandid_drawingtool_rubber:
				id = R.string.main_drawingtool_rubber_tip_text;
				break;
			case R.integer.commandid_drawingtool_pattern:
				id = R.string.main_drawingtool_pattern_tip_text;
				break;
			case R.integer.commandid_drawingtool_lineargradient:
				id = R.string.main_drawingtool_linear_gradient_tip_text;
				break;
			case R.integer.commandid_drawingtool_radialgradient:
				id = R.string.main_drawingtool_radial_gradient_tip_text;
				break;
			case R.integer.commandid_drawingtool_rect1:
				id = R.string.main_drawingtool_rect1_tip_text;
				break;
			case R.integer.commandid_drawingtool_rect2:
				id = R.string.main_drawingtool_rect2_tip_text;
				break;
			case R.integer.commandid_drawingtool_roundrect1:
				id = R.string.main_drawingtool_round_rect1_tip_text;
				break;
			case R.integer.commandid_drawingtool_roundrect2:
				id = R.string.main_drawingtool_round_rect2_tip_text;
				break;
			case R.integer.commandid_drawingtool_ellipse1:
				id = R.string.main_drawingtool_ellipse1_tip_text;
				break;
			case R.integer.commandid_drawingtool_ellipse2:
				id = R.string.main_drawingtool_ellipse2_tip_text;
				break;
			case R.integer.commandid_drawingtool_circle1:
				id = R.string.main_drawingtool_circle1_tip_text;
				break;
			case R.integer.commandid_drawingtool_circle2:
				id = R.string.main_drawingtool_circle2_tip_text;
				break;
			case R.integer.commandid_drawingtool_text:
				id = R.string.main_drawingtool_text_tip_text;
				break;
			case R.integer.commandid_drawingtool_hardness:
				id = R.string.main_drawingtool_hardness_tip_text;
				break;
			case R.integer.commandid_drawingtool_linewidth:
				id = R.string.main_drawingtool_line_width_tip_text;
				break;
			case R.integer.commandid_drawingtool_undo:
				id = R.string.main_drawingtool_undo_tip_text;
				break;
			case R.integer.commandid_drawingtool_redo:
				id = R.string.main_drawingtool_redo_tip_text;
				break;
			case R.integer.commandid_drawingtool_triangle1:
				id = R.string.main_drawingtool_triangle1_tip_text;
				break;
			case R.integer.commandid_drawingtool_triangle2:
				id = R.string.main_drawingtool_triangle2_tip_text;
				break;
			case R.integer.commandid_drawingtool_rhombus1:
				id = R.string.main_drawingtool_rhombus1_tip_text;
				break;
			case R.integer.commandid_drawingtool_rhombus2:
				id = R.string.main_drawingtool_rhombus2_tip_text;
				break;
			case R.integer.commandid_drawingtool_pentagon1:
				id = R.string.main_drawingtool_pentagon1_tip_text;
				break;
			case R.integer.commandid_drawingtool_pentagon2:
				id = R.string.main_drawingtool_pentagon2_tip_text;
				break;
			case R.integer.commandid_drawingtool_pentagram1:
				id = R.string.main_drawingtool_pentagram1_tip_text;
				break;
			case R.integer.commandid_drawingtool_pentagram2:
				id = R.string.main_drawingtool_pentagram2_tip_text;
				break;
			case R.integer.commandid_drawingtool_heart1:
				id = R.string.main_drawingtool_heart1_tip_text;
				break;
			case R.integer.commandid_drawingtool_heart2:
				id = R.string.main_drawingtool_heart2_tip_text;
				break;
			case R.integer.commandid_drawingtool_clear:
				id = R.string.main_drawingtool_clear_tip_text;
				break;
			case R.integer.commandid_drawingtool_savetoalbum:
				id = R.string.main_drawingtool_saveto_album_tip_text;
				break;
			case R.integer.commandid_drawingtool_picture:
				id = R.string.main_drawingtool_picture_tip_text;
				break;
			}
			
			return id;
		}
		
		/**
		 * Maps a command id to its normal image and returns 0 when the id is not listed. It has no
		 * spray entry, so spray fails the three-way check in _loadProperties.
		 */
		int _imageIdByCommandId(int cmdId) {
			
			int id = 0;
			
			switch (cmdId) {
			case R.integer.commandid_drawingtool_pencil:
				id = R.drawable.pencil;
				break;
			case R.integer.commandid_drawingtool_line:
				id = R.drawable.line;
				break;
			case R.integer.commandid_drawingtool_rubber:
				id = R.drawable.rubber;
				break;
			case R.integer.commandid_drawingtool_pattern:
				id = R.drawable.pattern;
				break;
			case R.integer.commandid_drawingtool_lineargradient:
				id = R.drawable.linear;
				break;
			case R.integer.commandid_drawingtool_radialgradient:
				id = R.drawable.radial;
				break;
			case R.integer.commandid_drawingtool_rect1:
				id = R.drawable.rect1;
				break;
			case R.integer.commandid_drawingtool_rect2:
				id = R.drawable.rect2;
				break;
			case R.integer.commandid_drawingtool_roundrect1:
				id = R.drawable.roundrect1;
				break;
			case R.integer.commandid_drawingtool_roundrect2:
				id = R.drawable.roundrect2;
				break;
			case R.integer.commandid_drawingtool_ellipse1:
				id = R.drawable.ellipse1;
				break;
			case R.integer.commandid_drawingtool_ellipse2:
				id = R.drawable.ellipse2;
				break;
			case R.integer.commandid_drawingtool_circle1:
				id = R.drawable.circle1;
				break;
			case R.integer.commandid_drawingtool_circle2:
				id = R.drawable.circle2;
				break;
			case R.integer.commandid_drawingtool_text:
				id = R.drawable.text;
				break;
			case R.integer.commandid_drawingtool_hardness:
				id = R.drawable.hardness;
				break;
			case R.integer.commandid_drawingtool_linewidth:
				id = R.drawable.linewidth;
				break;
			case R.integer.commandid_drawingtool_undo:
				id = R.drawable.undo;
				break;
			case R.integer.commandid_drawingtool_redo:
				id = R.drawable.redo;
				break;
			case R.integer.commandid_drawingtool_triangle1:
				id = R.drawable.triangle1;
				break;
			case R.integer.commandid_drawingtool_triangle2:
				id = R.drawable.triangle2;
				break;
			case R.integer.commandid_drawingtool_rhombus1:
				id = R.drawable.rhombus1;
				break;
			case R.integer.commandid_drawingtool_rhombus2:
				id = R.drawable.rhombus2;
				break;
			case R.integer.commandid_drawingtool_pentagon1:
				id = R.drawable.pentagon1;
				break;
			case R.integer.commandid_drawingtool_pentagon2:
				id = R.drawable.pentagon2;
				break;
			case R.integer.commandid_drawingtool_pentagram1:
				id = R.drawable.pentagram1;
				break;
			case R.integer.commandid_drawingtool_pentagram2:
				id = R.drawable.pentagram2;
				break;
			case R.integer.commandid_drawingtool_heart1:
				id = R.drawable.heart1;
				break;
			case R.integer.commandid_drawingtool_heart2:
				id = R.drawable.heart2;
				break;
			case R.integer.commandid_drawingtool_clear:
				id = R.drawable.clear;
				break;
			case R.integer.commandid_drawingtool_savetoalbum:
				id = R.drawable.save;
				break;
			case R.integer.commandid_drawingtool_picture:
				id = R.drawable.picture;
				break;
			}
			
			return id;
		}
		
		/**
		 * Covers the same ids as _imageIdByCommandId, mapped to the highlighted image, and also
		 * returns 0 when the id is not listed.
		 */
		int _image2IdByCommandId(int cmdId) {
			
			int id = 0;
			
			switch (cmdId) {
			case R.integer.commandid_drawingtool_pencil:
				id = R.drawable.pencil_;
				break;
			case R.integer.commandid_drawingtool_line:
				id = R.drawable.line_;
				break;
			case R.integer.commandid_drawingtool_rubber:
				id = R.drawable.rubber_;
				break;
			case R.integer.commandid_drawingtool_pattern:
				id = R.drawable.pattern_;
				break;
			case R.integer.commandid_drawingtool_lineargradient:
				id = R.drawable.linear_;
				break;
			case R.integer.commandid_drawingtool_radialgradient:
				id = R.drawable.radial_;
				break;
			case R.integer.commandid_drawingtool_rect1:
				id = R.drawable.rect1_;
				break;
			case R.integer.commandid_drawingtool_rect2:
				id = R.drawable.rect2_;
				break;
			case R.integer.commandid_drawingtool_roundrect1:
				id = R.drawable.roundrect1_;
				break;
			case R.integer.commandid_drawingtool_roundrect2:
				id = R.drawable.roundrect2_;
				break;
			case R.integer.commandid_drawingtool_ellipse1:
				id = R.drawable.ellipse1_;
				break;
			case R.integer.commandid_drawingtool_ellipse2:
				id = R.drawable.ellipse2_;
				break;
			case R.integer.commandid_drawingtool_circle1:
				id = R.drawable.circle1_;
				break;
			case R.integer.commandid_drawingtool_circle2:
				id = R.drawable.circle2_;
				break;
			case R.integer.commandid_drawingtool_text:
				id = R.drawable.text_;
				break;
			case R.integer.commandid_drawingtool_hardness:
				id = R.drawable.hardness_;
				break;
			case R.integer.commandid_drawingtool_linewidth:
				id = R.drawable.linewidth_;
				break;
			case R.integer.commandid_drawingtool_undo:
				id = R.drawable.undo_;
				break;
			case R.integer.commandid_drawingtool_redo:
				id = R.drawable.redo_;
				break;
			case R.integer.commandid_drawingtool_triangle1:
				id = R.drawable.triangle1_;
				break;
			case R.integer.commandid_drawingtool_triangle2:
				id = R.drawable.triangle2_;
				break;
			case R.integer.commandid_drawingtool_rhombus1:
				id = R.drawable.rhombus1_;
				break;
			case R.integer.commandid_drawingtool_rhombus2:
				id = R.drawable.rhombus2_;
				break;
			case R.integer.commandid_drawingtool_pentagon1:
				id = R.drawable.pentagon1_;
				break;
			case R.integer.commandid_drawingtool_pentagon2:
				id = R.drawable.pentagon2_;
				break;
			case R.integer.commandid_drawingtool_pentagram1:
				id = R.drawable.pentagram1_;
				break;
			case R.integer.commandid_drawingtool_pentagram2:
				id = R.drawable.pentagram2_;
				break;
			case R.integer.commandid_drawingtool_heart1:
				id = R.drawable.heart1_;
				break;
			case R.integer.commandid_drawingtool_heart2:
				id = R.drawable.heart2_;
				break;
			case R.integer.commandid_drawingtool_clear:
				id = R.drawable.clear_;
				break;
			case R.integer.commandid_drawingtool_savetoalbum:
				id = R.drawable.save_;
				break;
			case R.integer.commandid_drawingtool_picture:
				id = R.drawable.picture_;
				break;
			}
			
			return id;
		}
		
	/**
	 * Clears the highlight on every TooltipButton child; callers then highlight the button being
	 * selected.
	 */
	void _resetAllButtonsHighlightedState() {
			
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				if (!(child instanceof TooltipButton)) {
					continue;
				}
				TooltipButton button = (TooltipButton)child;
				if (button.isHighlighted()) {
					button.setHighlighted(false);
				}
			}
		}
	/**
	 * One grid row holds the command id, normal image, highlighted image and tip text, in that
	 * order; an unknown id gives zeros in the last three places.
	 */
	int[] _gridByCommandId(int cmdId) {
			
			return new int[] {
				cmdId, 
				_imageIdByCommandId(cmdId), 
				_image2IdByCommandId(cmdId), 
				_tipTextByCommandId(cmdId)
			};
		}
		
	/**
	 * Five brush variants, the same ids as the pencil case group in _onPopup.
	 */
	List<int[]> _buildPencilGridSelectionList() {
			
			List<int[]> gridList = new ArrayList<int[]>();
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_pencil));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_rubber));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_pattern));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_lineargradient));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_radialgradient));
			
			return gridList;
		}
		
	/**
	 * Four rectangle variants, the same ids as the rect case group.
	 */
	List<int[]> _buildRectGridSelectionList() {
			
			List<int[]> gridList = new ArrayList<int[]>();
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_rect1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_rect2));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_roundrect1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_roundrect2));
			
			return gridList;
		}
		
	/**
	 * Four ellipse and circle variants, the same ids as the ellipse case group.
	 */
	List<int[]> _buildEllipseGridSelectionList() {
			
			List<int[]> gridList = new ArrayList<int[]>();
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_ellipse1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_ellipse2));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_circle1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_circle2));
			
			return gridList;
		}
		
	/**
	 * Ten polygon variants, two for each of five shapes, the same ids as the polygon case group.
	 */
	List<int[]> _buildPolygonGridSelectionList() {
			
			List<int[]> gridList = new ArrayList<int[]>();
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_triangle1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_triangle2));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_rhombus1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_rhombus2));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagon1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagon2));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagram1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagram2));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_heart1));
			gridList.add(_gridByCommandId(R.integer.commandid_drawingtool_heart2));
			
			return gridList;
		}
}
