/*
 * Segment models one clip on an editing timeline as a map of string-valued properties: each typed
 * getter parses its key and falls back to a default when the key is absent, and each setter writes
 * the value back as text. Transitions live in the same map as an ordered list of maps, each with
 * nested begin and end state maps, addressed by 1-based ids equal to list position plus one, with
 * start and duration stored as fractions of the range duration. Range edits and state changes are
 * reported to a SegmentListener, which also supplies the manager and the error-drawing colours and
 * sizes. The whole map is written to and read from XML, and copyPropertiesFrom reuses that round
 * trip to make a deep copy. Static fields hold display settings shared by every segment.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.mirelia.android.cutecut.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * In this class the asset-facing members such as ready, isVisual, release, hasAudio and the
 * cover-image methods return false, null or empty defaults, and the trimming hooks do nothing; the
 * persisted data and transition bookkeeping are what this class implements.
 */
public class Segment {
	private final static String LOG_TAG = "CC-Segment";

	/**
	 * State values passed to setState and forwarded to the listener in segmentStateChanged; here
	 * only NONE is assigned, as the initial value.
	 */
	public final static int SEGMENT_STATE_NONE = 0; // brand new
	public final static int SEGMENT_STATE_LOADING = 1; // loading
	public final static int SEGMENT_STATE_LOADING_THUMBNAILS = 2; // loading
	public final static int SEGMENT_STATE_LOAD_OK = 3; // load ok
	public final static int SEGMENT_STATE_LOAD_ASSET_OK = 4; // load ok
	public final static int SEGMENT_STATE_LOAD_ERROR = 5; // error loading

	public final static int SEGMENT_FAIL_REASON_NONE = 0;
	public final static int SEGMENT_FAIL_REASON_GENERAL = 1;
	public final static int SEGMENT_FAIL_REASON_NOT_FOUND = 2;

	/**
	 * Keys of the properties map; savePropertiesToXml writes these same strings as XML attribute
	 * names and loadFromXml reads attribute names back as keys, so renaming one stops older saved
	 * projects from supplying that value.
	 */
	private final static String SEGMENT_RANGE_START_KEY = "RangeStart";
	private final static String SEGMENT_RANGE_DURATION_KEY = "RangeDuration";
	public final static String SEGMENT_TRACKID_KEY = "TrackId";
	public final static String SEGMENT_TIMESTAMP_KEY = "TimeStamp";
	public final static String SEGMENT_UID_KEY = "UId";
	public final static String SEGMENT_TYPE_KEY = "Type";
	
	/**
	 * These user transform keys are also used inside transition begin and end maps, so the
	 * segment's own state and every transition state share one key vocabulary, which
	 * setTransitionAsDefault relies on when it copies values across.
	 */
	private final static String SEGMENT_USER_MIX_VOLUME_KEY = "UserVolume";
	private final static String SEGMENT_USER_TRANSFORM_SCALE_KEY = "UserScale";
	private final static String SEGMENT_USER_TRANSFORM_TRANSLATION_KEY = "UserTranslation";
	private final static String SEGMENT_USER_TRANSPARENCY_KEY = "UserTransparency";
	private final static String SEGMENT_USER_TRANSFORM_ROTATE_KEY = "UserRotation";
	private final static String SEGMENT_USER_TRANSFORM_FLIP_KEY = "UserFlip";
	private final static String SEGMENT_USER_TRANSFORM_ROTATEX_KEY = "UserRotationX";
	private final static String SEGMENT_USER_TRANSFORM_ROTATEY_KEY = "UserRotationY";
	private final static String SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY = "UserAnchorPoint";

	public final static float SEGMENT_DEFAULT_BORDER_SIZE = 0.0f;
	private final static String SEGMENT_BORDER_WIDTH_KEY = "BorderWidth";
	private static final String SEGMENT_BORDER_WIDTH_FRACTION_KEY = "BorderWidthFraction";

	public final static int SEGMENT_DEFAULT_BORDER_COLOR = Color.WHITE;
	private final static String SEGMENT_BORDER_COLOR_KEY = "BorderColor";

	public final static float SEGMENT_DEFAULT_CORNER_RADIUS = 0.0f;
	private final static String SEGMENT_CORNER_RADIUS_KEY = "CornerRadius";
	private final static String SEGMENT_CORNER_RADIUS_FRACTION_KEY = "CornerRadiusFraction";

	/**
	 * Returned as is by shadowPixelOffset when unset, so callers receive this shared static
	 * instance rather than a new object.
	 */
	public static final Util.Size SEGMENT_DEFAULT_SHADOW_OFFSET = new Util.Size(0.0f, 0.0f);
	public final static float SEGMENT_DEFAULT_SHADOW_OPACITY = 0.0f;
	private final static String SEGMENT_SHADOW_OFFSET_KEY = "ShadowOffset";
	private final static String SEGMENT_SHADOW_PIXEL_OFFSET_KEY = "ShadowPixelOffset";
	private final static String SEGMENT_SHADOW_OPACITY_KEY = "ShadowOpacity";
	private final static String SEGMENT_SHADOW_OFFSET_FRACTION_KEY = "ShadowOffsetFraction";


	/**
	 * Returned itself, not copied, by userTransformAnchorPoint and transitionAnchorPoint when no
	 * anchor is stored.
	 */
	public static final Util.Point SEGMENT_DEFAULT_ANCHOR_POINT = new Util.Point(0.5f, 0.5f);

	public final static int SEGMENT_DEFAULT_COLOR_VALUE = 0;
	private final static String SEGMENT_COLOR_SATURATION_KEY = "ClrSaturation";
	private final static String SEGMENT_COLOR_BRIGHTNESS_KEY = "ClrBrightness";
	private final static String SEGMENT_COLOR_CONTRAST_KEY = "ClrContrast";
	private final static String SEGMENT_COLOR_WHITEBALANCE_KEY = "ClrWhiteBalance";
	private final static String SEGMENT_COLOR_EXPOSURE_KEY = "ClrExposure";
	private final static String SEGMENT_COLOR_HUE_KEY = "ClrHue";
	private final static String SEGMENT_COLOR_HIGHLIGHTS_KEY = "ClrHighlights";
	private final static String SEGMENT_COLOR_SHADOWS_KEY = "ClrShadows";
	private final static String SEGMENT_COLOR_RED_KEY = "ClrRed";
	private final static String SEGMENT_COLOR_GREEN_KEY = "ClrGreen";
	private final static String SEGMENT_COLOR_BLUE_KEY = "ClrBlue";

	private final static String SEGMENT_SPEED_KEY = "Speed";

	/**
	 * Returned themselves by the crop getters when unset, so all segments without a stored crop
	 * share these two objects.
	 */
	public static final Util.Point SEGMENT_DEFAULT_CROP_TOP_LEFT = new Util.Point(0.0f, 0.0f);
	public static final Util.Point SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT = new Util.Point(1.0f, 1.0f);
	
	private final static String SEGMENT_CROP_TOP_LEFT_KEY = "CropTopLeft";
	private final static String SEGMENT_CROP_BOTTOM_RIGHT_KEY = "CropBottomRight";

	/**
	 * Static settings shared by all segments; sharedCurrentDuration and sharedCurrentScale feed
	 * coverImageScaleWithSegmentDuration, while the others are only stored and returned by their
	 * static accessors.
	 */
	static private float sharedCurrentDuration = 0.0f;
	static private float sharedCurrentScale = 1.0f;
	static private float sharedImageScale = 1.0f;
	static private boolean sharedCompatibleWith1080P = false;
	static private boolean sharedCompatibleWith2160P = false;
	static private float sharedSegmentHeight = 0.0f;

	/**
	 * Process-wide counter; each constructor pre-increments it and takes the result, so the first
	 * segment created gets avId 1.
	 */
	public static int autoIncreaseAVId = 0;
	/**
	 * avId is kept on the object, not in properties, so it is neither written to XML nor carried
	 * over by copyPropertiesFrom.
	 */
	private int avId; // for local unique ID
	/**
	 * True for segments built empty or copied from another, false for segments wrapping an
	 * existing properties map.
	 */
	private boolean newlyAdded;
	
	/**
	 * Written only by setState, which also reports the new value to the listener when one is set.
	 */
	private int state = SEGMENT_STATE_NONE;
	private int fail = SEGMENT_FAIL_REASON_NONE;
	/**
	 * Edit-time flags live outside properties, so they are not saved to XML and not copied between
	 * segments.
	 */
	private boolean disabled = false; // edit time flag
	private boolean trimming; // edit time flag

	public int getState() { return state; }
	/**
	 * The field is updated before the callback runs, so a listener calling getState inside
	 * segmentStateChanged sees the new value.
	 */
	void setState(int st) { state = st; if (listener != null) listener.segmentStateChanged(this, st); }
	public int getFail() { return fail; }
	public void setFail(int fail) { this.fail = fail; }

	public boolean isDisabled() { return disabled; } // edit time flag
	public void setDisabled(boolean disabled) { this.disabled = disabled; } // edit time flag
	public boolean isTrimming() { return trimming; } // edit time flag
	public void setTrimming(boolean new_trimming) { trimming = new_trimming; } // edit time flag

	public void beginTrimming() { } // edit time flag
	public void endTrimming() { } // edit time flag

	/**
	 * Callbacks through which a segment asks its owner for asset data, thumbnails, drawing values
	 * and the ProjectManager; this class itself calls segmentStateChanged, segmentRangeChanged,
	 * segmentGetManager and the four error-drawing getters.
	 */
	public static interface SegmentListener {
		void segmentStateChanged(Segment segment, int state);
		float segmentGetAVVideoAssetDuration(Segment segment);
		Util.Size segmentGetAVVideoAssetSize(Segment segment);
		float segmentGetAVAudioAssetDuration(Segment segment);
		int segmentGetAVVideoThumbnailNumber(Segment segment);
		Bitmap segmentGetAVVideoThumbnailByIndex(Segment segment, int i);
		ProjectManager segmentGetManager(Segment segment);
		void segmentRangeChanged(Segment segment);
		void segmentDidAudioScaleSpeed(Segment segment); // speed
		void segmentVideoStreamSeekCallback(Segment segment, int seekTimeMs);
		int segmentVideoStreamGetVideoRotation(Segment segment, String vpath);
		void segmentVideoStreamGrabImageCallback(Segment segment, Bitmap videoImage, int status, int callback_id);

		void segmentDeleteAVVideoThumbnails(Segment segment);
		int segmentGetThumbnailCacheNumber(Segment segment);
		Bitmap segmentGetThumbnailCache(Segment segment, int i);
		VideoThumbnailsCache.VideoThumbnails segmentGetThumbnailsCache(Segment segment);
		void segmentCacheThumbnail(Segment segment, int i, Bitmap bitmap);
		String segmentGetLoadErrorText(Segment segment);
		int segmentGetErrorBackgroundColor(Segment segment);
		int segmentGetErrorTextColor(Segment segment);
		float segmentGetErrorTextSize(Segment segment);
		float segmentGetErrorTextLeftMargin(Segment segment);
		String segmentGetNoMusicName(Segment segment);
		String segmentGetNoTextString(Segment segment);
		int segmentGetDrawShadowColor(Segment segment);
		float segmentGetDrawShadowOffset(Segment segment);
		int segmentGetDrawTextColor(Segment segment);
		float segmentGetDrawTextSize(Segment segment);
		float segmentGetDrawTextLeftMargin(Segment segment);
		int segmentGetVoiceMeterValuesColor(Segment segment);
		void segmentMakeSureEmojisLoaded(Segment segment); 
		String segmentGetNotFoundText(Segment segment);
		String segmentGetProjectDirectory(Segment segment);
	}

	/**
	 * May be null: setState and the range setters check for it, while manager and
	 * drawErrorFrontCoverImage need it to be set.
	 */
	protected SegmentListener listener;
	
	public void setListener(SegmentListener _listener) {
		listener = _listener;
	}

	/**
	 * Backing store for every persisted value; scalars are Strings and the transition list sits
	 * under the "Transition" key as a List of ArrayMap, and savePropertiesToXml casts every other
	 * value to String, so storing any other type fails at save time.
	 */
	protected ArrayMap<String,Object> properties;

	public ArrayMap<String,Object> getProperties() { return properties; }
	/**
	 * Swaps in the given map itself, without copying, notifying the listener or checking that it
	 * holds a uid.
	 */
	public void replaceProperties(ArrayMap<String,Object> _properties) { properties = _properties; }

	public int getAvId() {
		return avId;
	}

	public void setAvId(int _avId) {
		this.avId = _avId;
	}

	public int getAvId2() {
		return 0;
	}

	public void notifyAVAssetReady(final int avId, final int status,
			final int para) {
		
	}

	public boolean ready() {
		return false;
	}
	
	public void setNewlyAdded(boolean newFlag) {
		newlyAdded = newFlag;
	}
	
	public boolean isNewlyAdded() {
		return newlyAdded;
	}

	public boolean isVisual() { return false; } // must override in video/image classes

	public void release() { } // must override in video/image classes

	/**
	 * Builds an empty segment: a new map, a random uid, the next avId and newlyAdded set;
	 * uidGenerated is cleared first so it ends true only because this call generated the uid.
	 */
	Segment(SegmentListener _listener) {
		properties = new ArrayMap<String,Object>();
		listener = _listener;
		uidGenerated = false;
		_generateUid();
		setAvId(++autoIncreaseAVId);
		newlyAdded = true;
	}

	/**
	 * Wraps the given map directly, so edits through this segment also change the caller's map; a
	 * uid is generated only when the map lacks one, and uidGenerated reports whether that
	 * happened.
	 */
	Segment(ArrayMap<String,Object> properties, SegmentListener _listener) {
		this.properties = properties;
		listener = _listener;
		uidGenerated = false;
		_generateUid();
		setAvId(++autoIncreaseAVId);
		newlyAdded = false;
	}
	
	/**
	 * The new start is written into the fresh map first because copyPropertiesFrom reads this
	 * segment's own rangeStart before replacing the map and writes it back afterwards, so the copy
	 * gets the new start and everything else from fromSegment; the listener is still null here, so
	 * no segmentRangeChanged fires.
	 */
	Segment(Segment fromSegment, float rangeStart, SegmentListener _listener) {
		properties = new ArrayMap<String,Object>();
		setRangeStart(rangeStart);
		copyPropertiesFrom(fromSegment);
		listener = _listener;
		setAvId(++autoIncreaseAVId);
		newlyAdded = true;
	}

	/////////////////////////////////////////////////////////////////////////
	// start time of asset
	// @property double rangeStart
	///////////////////////////////////////////////////////
	float _rangeStart(ArrayMap<String,Object> properties) {
		// Takes the map as a parameter so any properties map can be read; a missing key gives 0,
		// and malformed text makes Float.parseFloat throw NumberFormatException.
		String temp = (String)properties.get(SEGMENT_RANGE_START_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}
	public float rangeStart() {
		return _rangeStart(properties);
	}
	/**
	 * Stores the value as text and notifies segmentRangeChanged on every call, even when the start
	 * is unchanged.
	 */
	public void setRangeStart(float new_start) {
		properties.put(SEGMENT_RANGE_START_KEY, Float.toString(new_start));
		if (listener != null) {
			listener.segmentRangeChanged(this);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// duration of asset
	// @property double rangeDuration
	///////////////////////////////////////////////////////
	float _rangeDuration(ArrayMap<String,Object> properties) {
		// The stored value is the duration at normal speed and dividing by speed gives the played
		// length: stored "10.0" returns 5.0 at speed 2 and 20.0 at speed 0.5.
		String temp = (String)properties.get(SEGMENT_RANGE_DURATION_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp) / speed();
	}
	public float rangeDuration() {
		return _rangeDuration(properties);
	}
	/**
	 * Inverse of _rangeDuration: multiplies by the current speed before storing, so
	 * setRangeDuration(5) at speed 2 stores "10.0"; since transition times are stored as fractions
	 * of rangeDuration, changing it rescales every transition proportionally.
	 */
	public void setRangeDuration(float new_duration) {
		float realDuration = new_duration * speed();
		properties.put(SEGMENT_RANGE_DURATION_KEY, Float.toString(realDuration));
		if (listener != null) {
			listener.segmentRangeChanged(this);
		}
	}

	// @property double duration
	public float duration() {
		// Same value as rangeDuration, so it also reflects the current speed.
		return rangeDuration();
	}

	// rangeDuration will be changed by speed, this will not be changed by speed
	/////////////////////////////////////////////////////////
	//
	// @property double rangeDuration
	float _rangeDurationIgnoreSpeed(ArrayMap<String,Object> properties) {
		// Reads the stored value without the speed division, so stored 10 reads as 10 at any
		// speed.
		String temp = (String)properties.get(SEGMENT_RANGE_DURATION_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}
	public float rangeDurationIgnoreSpeed() {
		return _rangeDurationIgnoreSpeed(properties);
	}

	/////////////////////////////////////////////////////////////////////////
	//
	// @property double speed
	///////////////////////////////////////////////////////
	public float speed() {
		// A stored speed outside 0.25 to 4 reads back as 1 rather than as the stored number, e.g.
		// "8" gives 1, keeping the divisor used by rangeDuration within that range.
		float result = 1.0f;
		String temp = (String)properties.get(SEGMENT_SPEED_KEY);
		if (temp == null) {
			result = 1.0f;
		} else {				
			result = Float.parseFloat(temp);
			if (result < 0.25f || result > 4.0f) result = 1.0f;
		}
		return result;
	}

	/**
	 * Clamps instead of rejecting: 0.1 is stored as 0.25 and 10 as 4; no listener callback fires,
	 * yet rangeDuration and every transition time derived from it change at once, since the stored
	 * raw duration stays while its divisor changes (stored 10 reads 10 at speed 1 and 5 after
	 * setSpeed(2)).
	 */
	public void setSpeed(float new_speed) {
		float result = new_speed;
		if (result < 0.25f) result = 0.25f;
		if (result > 4.0f) result = 4.0f;
		properties.put(SEGMENT_SPEED_KEY, Float.toString(result));
	}

	/////////////////////////////////////////////////////////////////////////
	// type of asset
	// @property NSString *type
	///////////////////////////////////////////////////////
	public String type() {
		return (String)properties.get(SEGMENT_TYPE_KEY);
	}

	public void setType(String new_type) {
		properties.put(SEGMENT_TYPE_KEY, new_type);
	}

	/////////////////////////////////////////////////////////////////////////
	// track id
	// @property int trackId
	///////////////////////////////////////////////////////
	public int trackId() {
		// Missing key gives track 0; malformed text makes Integer.parseInt throw.
		String temp = (String)properties.get(SEGMENT_TRACKID_KEY);
		if (temp == null) return 0; else return Integer.parseInt(temp);
	}
	public void setTrackId(int new_tId) {
		properties.put(SEGMENT_TRACKID_KEY, Integer.toString(new_tId));
	}

	/////////////////////////////////////////////////////////////////////////
	// asset unique ID
	// @property NSString* uid
	///////////////////////////////////////////////////////
	public String uid() {
		// Returns null only when no uid has been stored yet.
		if (properties.get(SEGMENT_UID_KEY) == null) return null;
		return (String)properties.get(SEGMENT_UID_KEY);
	}
	/**
	 * Creates a random UUID string only when none exists, so repeated calls keep the first uid;
	 * returns whether it generated one and sets uidGenerated in that case without ever clearing
	 * it.
	 */
	boolean _generateUid() {
		boolean generated = false;
		if (uid() == null) {
			UUID uuid = UUID.randomUUID();
			String uidString = uuid.toString();
			properties.put(SEGMENT_UID_KEY, uidString);
			generated = true;
			uidGenerated = true;
		}
		return generated;
	}
	/**
	 * Set by _generateUid; the copy constructor and copyPropertiesFrom also end with it true
	 * because they regenerate the uid.
	 */
	private boolean uidGenerated;
	public boolean uidGenerated() { return uidGenerated; }

	/////////////////////////////////////////////////////////////////////////
	// asset time stamp
	// @property NSString* timeStamp
	///////////////////////////////////////////////////////
	double timeStamp() {
		// The stored text comes from System.currentTimeMillis, so this returns milliseconds since
		// the epoch, or 0 when generateTimeStamp has never run.
		double result = 0.0f;
		String temp = (String)properties.get(SEGMENT_TIMESTAMP_KEY);
		if (temp != null) result = Double.parseDouble(temp);
		return result;
	}
	void generateTimeStamp() {
		double curTimeStamp = System.currentTimeMillis();
		properties.put(SEGMENT_TIMESTAMP_KEY, Double.toString(curTimeStamp));
	}
	/**
	 * Returns false in this class whether or not a timestamp is stored.
	 */
	public boolean timeStampGenerated() {
		return false;
	}

	/////////////////////////////////////////////////////////////////////////
	//
	// @property float userMixVolume
	///////////////////////////////////////////////////////
	public void setUserMixVolume(float new_value) {
		properties.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(new_value));
	}

	/**
	 * Unset volume reads as 1.
	 */
	public float userMixVolume() {
		String temp = (String)properties.get(SEGMENT_USER_MIX_VOLUME_KEY);
		if (temp == null) return 1.0f; else return Float.parseFloat(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// a composite transformation: scale
	// @property CGPoint userTransformScale
	///////////////////////////////////////////////////////
	public void setUserTransformScale(Util.Point new_value) {
		properties.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, new_value.toString());
	}
	/**
	 * Stored through Util.Point.toString and parsed back with the Util.Point string constructor,
	 * so those two must keep agreeing on the text format; unset scale reads as (1, 1).
	 */
	public Util.Point userTransformScale() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSFORM_SCALE_KEY);
		if (temp == null) return new Util.Point(1.0f, 1.0f); else return new Util.Point(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// a composite transform: translation
	// @property CGPoint userTransformTranslation
	///////////////////////////////////////////////////////
	public void setUserTransformTranslation(Util.Point new_value) {
		properties.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, new_value.toString());
	}
	public Util.Point userTransformTranslation() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY);
		if (temp == null) return new Util.Point(); else return new Util.Point(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// opacity fraction
	// @property float userTransparency
	///////////////////////////////////////////////////////
	public void setUserTransparency(float new_value) {
		properties.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(new_value));
	}
	/**
	 * Unset transparency reads as 0.
	 */
	public float userTransparency() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSPARENCY_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// euler angel transform: rotation, in degree
	// @property float userTransformRotation
	///////////////////////////////////////////////////////
	public void setUserTransformRotation(float new_value) {
		properties.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(new_value));
	}
	public float userTransformRotation() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSFORM_ROTATE_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}
	/**
	 * Truncates the stored angle to whole degrees before adding 90, and % keeps the result below
	 * 360: 270.5 becomes 270 and then 0.
	 */
	public void setUserTransformClockwiseRotation() {
		int angle = (int)userTransformRotation();
		setUserTransformRotation((angle + 90) % 360);
	}
	/**
	 * Java's % keeps the sign of the dividend, so turning from 0 stores -90 and from -270 stores
	 * 0; stored angles can therefore be negative.
	 */
	public void setUserTransformCounterclockwiseRotation() {
		int angle = (int)userTransformRotation();
		setUserTransformRotation((angle - 90) % 360);
	}

	/////////////////////////////////////////////////////////////////////////
	// euler angel transform: flip
	// bit 0: horizontal flip, bit 1: vertical flip
	// @property UInt32 ui_userTransformFlip
	///////////////////////////////////////////////////////
	public void setUserTransformFlip(int flip) {
		// Replaces the whole bit mask; the two setters below change one bit at a time through it.
		properties.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(flip));
	}
	int userTransformFlip() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSFORM_FLIP_KEY);
		if (temp == null) return 0; else return Integer.parseInt(temp);
	}

	/**
	 * Sets or clears bit 0 only, keeping the vertical bit: mask 2 with hflip true becomes 3, mask
	 * 3 with false becomes 2.
	 */
	public void setUserTransformHorizontalFlip(boolean hflip) {
		if (hflip) {
			setUserTransformFlip(userTransformFlip() | 0x01); 
		} else {
			setUserTransformFlip((userTransformFlip() & (~0x01))); 
		}
	}
	public boolean userTransformHorizontalFlip() {
		return ((userTransformFlip() & 0x01) != 0);
	}

	/**
	 * Same for bit 1: mask 1 with vflip true becomes 3, mask 3 with false becomes 1.
	 */
	public void setUserTransformVerticalFlip(boolean vflip) {
		if (vflip) {
			setUserTransformFlip(userTransformFlip() | 0x02); 
		} else {
			setUserTransformFlip((userTransformFlip() & (~0x02))); 
		}
	}
	public boolean userTransformVerticalFlip() {
		return ((userTransformFlip() & 0x02) != 0);
	}

	/////////////////////////////////////////////////////////////////////////
	// euler angel transform: rotation x, in degree
	// @property float userTransformRotationX
	///////////////////////////////////////////////////////
	public void setUserTransformRotationX(float new_value) {
		properties.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(new_value));
	}
	public float userTransformRotationX() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSFORM_ROTATEX_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// euler angel transform: rotation y, in degree
	// @property float userTransformRotationY
	///////////////////////////////////////////////////////
	public void setUserTransformRotationY(float new_value) {
		properties.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(new_value));
	}
	public float userTransformRotationY() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSFORM_ROTATEY_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// anchor point of the user transform
	// @property CGPoint userTransformAnchorPoint
	///////////////////////////////////////////////////////
	public void setUserTransformAnchorPoint(Util.Point new_value) {
		properties.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, new_value.toString());
	}
	public Util.Point userTransformAnchorPoint() {
		String temp = (String)properties.get(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY);
		if (temp == null) return SEGMENT_DEFAULT_ANCHOR_POINT; else return new Util.Point(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// border width
	// @property float borderWidth
	///////////////////////////////////////////////////////
	public void setBorderWidth(float new_value) {
		properties.put(SEGMENT_BORDER_WIDTH_KEY, Float.toString(new_value));
	}
	public float borderWidth() {
		String temp = (String)properties.get(SEGMENT_BORDER_WIDTH_KEY);
		if (temp == null) return SEGMENT_DEFAULT_BORDER_SIZE; else return Float.parseFloat(temp);
	}

	public void setBorderWidthFraction(float new_value) {
		properties.put(SEGMENT_BORDER_WIDTH_FRACTION_KEY, Float.toString(new_value));
	}
	public float borderWidthFraction() {
		String temp = (String)properties.get(SEGMENT_BORDER_WIDTH_FRACTION_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// border color
	// @property UIColor* borderColor
	///////////////////////////////////////////////////////
	public void setBorderColor(int new_value) {
		// Stores eight hex digits in AARRGGBB order, e.g. Color.WHITE becomes "#ffffffff", a form
		// Color.parseColor reads back in borderColor.
		properties.put(SEGMENT_BORDER_COLOR_KEY, String.format("#%08x", new_value));
	}
	/**
	 * Accepts two stored forms, the hex text written by setBorderColor and a brace form of four
	 * fractions; a missing or empty value gives white.
	 */
	public int borderColor() {
		int result = SEGMENT_DEFAULT_BORDER_COLOR;
		String temp = (String)properties.get(SEGMENT_BORDER_COLOR_KEY);
		if (temp != null && temp.length() > 0) {
			if (temp.charAt(0) == '{') {
				// Brace form "{{r, g}, {b, a}}" of channel fractions, each multiplied by 255 and
				// truncated, so "{{1, 0}, {0, 0.5}}" becomes argb(127, 255, 0, 0); text starting
				// with '{' that does not match keeps the white default.
				Pattern pat = Pattern.compile("\\{\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\},[ ]*\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\}\\}");
				Matcher m = pat.matcher(temp);
				if (m.matches() && m.groupCount() >= 4) {
					float r = Float.parseFloat(m.group(1));
					float g = Float.parseFloat(m.group(2));
					float b = Float.parseFloat(m.group(3));
					float a = Float.parseFloat(m.group(4));
					result = Color.argb((int)(a * 255.0f), (int)(r * 255.0f), (int)(g * 255.0f), (int)(b * 255.0f));
				}
			} else {
				// Color.parseColor throws IllegalArgumentException for text it cannot parse, and
				// that exception reaches the caller.
				result = Color.parseColor(temp);
			}
		}
		return result;			
	}

	/////////////////////////////////////////////////////////////////////////
	// corner radius
	// @property float cornerRadius
	///////////////////////////////////////////////////////
	public void setCornerRadius(float new_value) {
		properties.put(SEGMENT_CORNER_RADIUS_KEY, Float.toString(new_value));
	}
	
	public float cornerRadius() {
		String temp = (String)properties.get(SEGMENT_CORNER_RADIUS_KEY);
		if (temp == null) return SEGMENT_DEFAULT_CORNER_RADIUS; else return Float.parseFloat(temp);
	}
	
	public void setCornerRadiusFraction(float new_value) {
		properties.put(SEGMENT_CORNER_RADIUS_FRACTION_KEY, Float.toString(new_value));
	}
	
	public float cornerRadiusFraction() {
		String temp = (String)properties.get(SEGMENT_CORNER_RADIUS_FRACTION_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// layer shadow offset (x, y) from layer
	// @property CGSize shadowOffset
	///////////////////////////////////////////////////////
	public void setShadowOffset(Util.Size new_value) {
		properties.put(SEGMENT_SHADOW_OFFSET_KEY, new_value.toString());
	}
	
	public Util.Size shadowOffset() {
		String temp = (String)properties.get(SEGMENT_SHADOW_OFFSET_KEY);
		if (temp == null) return new Util.Size(); else return new Util.Size(temp);
	}
	
	public void setShadowPixelOffset(Util.Size new_value) {
		properties.put(SEGMENT_SHADOW_PIXEL_OFFSET_KEY, new_value.toString());
	}
	public Util.Size shadowPixelOffset() {
		String temp = (String)properties.get(SEGMENT_SHADOW_PIXEL_OFFSET_KEY);
		// Unlike shadowOffset and shadowOffsetFraction, which return a new zero Size when unset,
		// this returns the shared default constant.
		if (temp == null) return SEGMENT_DEFAULT_SHADOW_OFFSET; else return new Util.Size(temp);
	}

	public void setShadowOffsetFraction(Util.Size new_value) {
		properties.put(SEGMENT_SHADOW_OFFSET_FRACTION_KEY, new_value.toString());
	}
	
	public Util.Size shadowOffsetFraction() {
		String temp = (String)properties.get(SEGMENT_SHADOW_OFFSET_FRACTION_KEY);
		if (temp == null) return new Util.Size(); else return new Util.Size(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// layer shadow opacity
	// @property float shadowOpacity
	///////////////////////////////////////////////////////
	public void setShadowOpacity(float new_value) {
		properties.put(SEGMENT_SHADOW_OPACITY_KEY, Float.toString(new_value));
	}
	
	public float shadowOpacity() {
		String temp = (String)properties.get(SEGMENT_SHADOW_OPACITY_KEY);
		if (temp == null) return SEGMENT_DEFAULT_SHADOW_OPACITY; else return Float.parseFloat(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// top left point
	// @property CGPoint crop_top_left
	///////////////////////////////////////////////////////
	public void setCropTopLeft(Util.Point topLeft) {
		properties.put(SEGMENT_CROP_TOP_LEFT_KEY, topLeft.toString());
	}
	

	public Util.Point cropTopLeft() {
		String temp = (String)properties.get(SEGMENT_CROP_TOP_LEFT_KEY);
		// Unset crop corners read as the shared constants (0, 0) and (1, 1).
		if (temp == null) return SEGMENT_DEFAULT_CROP_TOP_LEFT; else return new Util.Point(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property CGPoint cropBottomRight
	///////////////////////////////////////////////////////
	public void setCropBottomRight(Util.Point bottomRight) {
		properties.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, bottomRight.toString());
	}
	
	public Util.Point cropBottomRight() {
		String temp = (String)properties.get(SEGMENT_CROP_BOTTOM_RIGHT_KEY);
		if (temp == null) return SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT; else return new Util.Point(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int saturation
	///////////////////////////////////////////////////////
	public void setColorSaturation(int saturation) {
		properties.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(saturation));
	}
	
	public int colorSaturation() {
		String temp = (String)properties.get(SEGMENT_COLOR_SATURATION_KEY);
		// Each colour adjustment is an int stored as decimal text and reads 0 when unset.
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int brightness
	///////////////////////////////////////////////////////
	public void setColorBrightness(int brightness) {
		properties.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(brightness));
	}
	public int colorBrightness() {
		String temp = (String)properties.get(SEGMENT_COLOR_BRIGHTNESS_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int contrast
	///////////////////////////////////////////////////////
	public void setColorContrast(int contrast) {
		properties.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(contrast));
	}
	public int colorContrast() {
		String temp = (String)properties.get(SEGMENT_COLOR_CONTRAST_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int whiteBalance
	///////////////////////////////////////////////////////
	public void setColorWhiteBalance(int whiteBalance) {
		properties.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(whiteBalance));
	}
	public int colorWhiteBalance() {
		String temp = (String)properties.get(SEGMENT_COLOR_WHITEBALANCE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int exposure
	///////////////////////////////////////////////////////
	public void setColorExposure(int exposure) {
		properties.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(exposure));
	}
	public int colorExposure() {
		String temp = (String)properties.get(SEGMENT_COLOR_EXPOSURE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int hue
	///////////////////////////////////////////////////////
	public void setColorHue(int hue) {
		properties.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(hue));
	}
	public int colorHue() {
		String temp = (String)properties.get(SEGMENT_COLOR_HUE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int highlights
	///////////////////////////////////////////////////////
	public void setColorHighlights(int highlights) {
		properties.put(SEGMENT_COLOR_HIGHLIGHTS_KEY, Integer.toString(highlights));
	}
	public int colorHighlights() {
		String temp = (String)properties.get(SEGMENT_COLOR_HIGHLIGHTS_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int shadows
	///////////////////////////////////////////////////////
	public void setColorShadows(int shadows) {
		properties.put(SEGMENT_COLOR_SHADOWS_KEY, Integer.toString(shadows));
	}
	public int colorShadows() {
		String temp = (String)properties.get(SEGMENT_COLOR_SHADOWS_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}

	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int red
	///////////////////////////////////////////////////////
	public void setColorRed(int red) {
		properties.put(SEGMENT_COLOR_RED_KEY, Integer.toString(red));
	}
	public int colorRed() {
		String temp = (String)properties.get(SEGMENT_COLOR_RED_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int green
	///////////////////////////////////////////////////////
	public void setColorGreen(int green) {
		properties.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(green));
	}
	public int colorGreen() {
		String temp = (String)properties.get(SEGMENT_COLOR_GREEN_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property int blue
	///////////////////////////////////////////////////////
	public void setColorBlue(int blue) {
		properties.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(blue));
	}
	public int colorBlue() {
		String temp = (String)properties.get(SEGMENT_COLOR_BLUE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	
	/*-----------------------------------------------------------------------------------
	*
	* TRANSITION RELATED METHODS
	*
	-----------------------------------------------------------------------------------*/	
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_UNKNOWN = 0;
	/**
	 * Easing ids are stored as decimal text by setTransitionEasingFunction; an unset easing reads
	 * as INOUT_DEFAULT.
	 */
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_LINEAR = 1;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_IN_DEFAULT = 2;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_DEFAULT = 3;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_DEFAULT = 4;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_IN_CIRCULAR = 5;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_CIRCULAR = 6;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_CIRCULAR = 7;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_IN_BACK = 8;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BACK = 9;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BACK = 10;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_IN_ELASTIC = 11;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_ELASTIC = 12;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_ELASTIC = 13;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_IN_BOUNCE = 14;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BOUNCE = 15;
	public final static int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BOUNCE = 16;
		
	/**
	 * Keys inside one transition map: TStart and TDuration hold fractions of rangeDuration, TBegin
	 * and TEnd hold nested state maps; loadFromXml and savePropertiesToXml spell "Transition",
	 * "TBegin" and "TEnd" as literals, so these values must stay equal to them.
	 */
	protected final static String SEGMENT_TRANSITION_KEY = "Transition";
	protected final static String SEGMENT_TRANSITION_START_KEY = "TStart";
	protected final static String SEGMENT_TRANSITION_DURATION_KEY = "TDuration";
	protected final static String SEGMENT_TRANSITION_EASING_FUNCTION_KEY = "TEasingFunction";
	protected final static String SEGMENT_TRANSITION_BEGIN_KEY = "TBegin";
	protected final static String SEGMENT_TRANSITION_END_KEY = "TEnd";
		
	/////////////////////////////////////////////////////////////////////////
	// simply return transition array in dictionary
	// @property NSMutableArray transition
	///////////////////////////////////////////////////////
	ArrayMap<String,Object> _transitionById(int tId) {
		// tId is 1-based, so id 1 is list index 0; id 0, a negative or past-the-end id, or a
		// missing list yields null.
		ArrayMap<String,Object> transition = null;
		@SuppressWarnings("unchecked")
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		if (transitions != null && tId - 1 >= 0 && tId - 1 < transitions.size()) transition = transitions.get(tId - 1);
		return transition;
	}

	/**
	 * Returns the begin or end state map of transition tId, or null for an invalid id or when that
	 * nested map is absent.
	 */
	@SuppressWarnings("unchecked")
	ArrayMap<String,Object> _transitionById(int tId, boolean isBegin) {
		ArrayMap<String,Object> returnMap = null;
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		if (transitions != null && tId - 1 >= 0 && tId - 1 < transitions.size()) {
			ArrayMap<String,Object>transition = transitions.get(tId - 1);
			if (isBegin) returnMap = (ArrayMap<String,Object>)transition.get(SEGMENT_TRANSITION_BEGIN_KEY); else returnMap = (ArrayMap<String,Object>)transition.get(SEGMENT_TRANSITION_END_KEY);
		}
		return returnMap;
	}

	/////////////////////////////////////////////////////////////////////////
	//
	// @property int transitionCount
	///////////////////////////////////////////////////////
	int _transitionCount(ArrayMap<String,Object> properties) {
		// A missing transition list counts as zero transitions.
		int result = 0;
		@SuppressWarnings("unchecked")
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		if (transitions == null) {
			result = 0;
		} else {
			result = transitions.size();
		}
		return result;
	}
	public int transitionCount() {
		return _transitionCount(properties);
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	// @property int transitionIdAtIndex
	///////////////////////////////////////////////////////
	int _transitionIdAtIndex(int index, ArrayMap<String,Object> properties) {
		// Ids are positional: a valid index maps to index + 1 and an invalid one to 0, which no
		// transition uses; inserting or removing a transition therefore renumbers every one after
		// it.
		int result = 0;
		@SuppressWarnings("unchecked")
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		if (transitions != null && index >= 0 && index < transitions.size()) {
			result = index + 1; // tId: index + 1
		}
		return result;		
	}
	
	public int transitionIdAtIndex(int index) {
		return _transitionIdAtIndex(index, properties);		
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property float effectMixVolume
	///////////////////////////////////////////////////////
	public void setTransitionMixVolume(int tId, boolean isBegin, float mix) {
		// This and the transition accessors below read or write the begin state (isBegin true) or
		// end state of transition tId, with the same defaults as the segment-level getters; they
		// need a valid tId whose transition has both maps, otherwise the lookup returns null and
		// the call throws NullPointerException.
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(mix));
	}
	public float transitionMixVolume(int tId, boolean isBegin) {
		float value = 1.0f;
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_MIX_VOLUME_KEY);
		if (temp == null) value = 1.0f; else value = Float.parseFloat(temp);
		return value;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property CGPoint effectScale
	///////////////////////////////////////////////////////
	public void setTransitionScale(int tId, boolean isBegin, Util.Point new_value) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, new_value.toString());
	}
	public Util.Point transitionScale(int tId, boolean isBegin) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSFORM_SCALE_KEY);
		if (temp == null) return new Util.Point(1.0f, 1.0f); else return new Util.Point(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property CGPoint effectTranslation
	///////////////////////////////////////////////////////
	public void setTransitionTranslation(int tId, boolean isBegin, Util.Point new_value) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, new_value.toString());		
	}
	public Util.Point transitionTranslation(int tId, boolean isBegin) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY);
		if (temp == null) return new Util.Point(); else return new Util.Point(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property float effectTransparency
	///////////////////////////////////////////////////////
	public void setTransitionTransparency(int tId, boolean isBegin, float new_value) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(new_value));		
	}
	public float transitionTransparency(int tId, boolean isBegin) {
		float result = 0.0f;
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSPARENCY_KEY);
		if (temp == null) result = 0.0f; else result = Float.parseFloat(temp);
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property float effectRotation
	///////////////////////////////////////////////////////
	public void setTransitionRotation(int tId, boolean isBegin, float new_value) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(new_value));		
	}
	public float transitionRotation(int tId, boolean isBegin) {
		float result = 0.0f;
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSFORM_ROTATE_KEY);
		if (temp == null) result = 0.0f; else result = Float.parseFloat(temp);
		return result;
	}
	/**
	 * Same truncate-and-wrap arithmetic as the segment-level rotation, so turning anticlockwise
	 * from 0 stores -90.
	 */
	public void setTransitionClockwiseRotation(int tId, boolean isBegin) {
		int angle = (int)transitionRotation(tId, isBegin);
		setTransitionRotation(tId, isBegin, (angle + 90) % 360);
	}
	public void setTransitionCounterclockwiseRotation(int tId, boolean isBegin) {
		int angle = (int)transitionRotation(tId, isBegin);
		setTransitionRotation(tId, isBegin, (angle - 90) % 360);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// euler angel transform: flip
	// bit 0: horizontal flip, bit 1: vertical flip
	// @property UInt32 effectFlip
	///////////////////////////////////////////////////////
	void setTransitionFlip(int tId, boolean isBegin, int flip) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(flip));		
	}
	int transitionFlip(int tId, boolean isBegin) {
		int result = 0;
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSFORM_FLIP_KEY);
		if (temp == null) result = 0; else result = Integer.parseInt(temp);
		return result;
	}

	/**
	 * Bit 0 is the horizontal flip and bit 1 the vertical one, as in the segment's own flip mask.
	 */
	public void setTransitionHorizontalFlip(int tId, boolean isBegin, boolean hflip) {
		if (hflip) {
			setTransitionFlip(tId, isBegin, transitionFlip(tId, isBegin) | 0x01); 
		} else {
			setTransitionFlip(tId, isBegin, (transitionFlip(tId, isBegin) & (~0x01))); 
		}
	}
	public boolean transitionHorizontalFlip(int tId, boolean isBegin) {
		return ((transitionFlip(tId, isBegin) & 0x01) != 0);
	}

	public void setTransitionVerticalFlip(int tId, boolean isBegin, boolean vflip) {
		if (vflip) {
			setTransitionFlip(tId, isBegin, (transitionFlip(tId, isBegin) | 0x02)); 
		} else {
			setTransitionFlip(tId, isBegin, (transitionFlip(tId, isBegin) & (~0x02))); 
		}
	}
	public boolean transitionVerticalFlip(int tId, boolean isBegin) {
		return ((transitionFlip(tId, isBegin) & 0x02) != 0);
	}

	/////////////////////////////////////////////////////////////////////////
	// euler angel transform: rotation x
	// @property float effectRotationX
	///////////////////////////////////////////////////////
	public void setTransitionRotationX(int tId, boolean isBegin, float new_value) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(new_value));		
	}
	public float transitionRotationX(int tId, boolean isBegin) {
		float result = 0.0f;
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSFORM_ROTATEX_KEY);
		if (temp == null) result = 0.0f; else result = Float.parseFloat(temp);
		return result;
	}

	/////////////////////////////////////////////////////////////////////////
	// euler angel transform: rotation y
	// @property float effectRotationY
	///////////////////////////////////////////////////////
	public void setTransitionRotationY(int tId, boolean isBegin, float new_value) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(new_value));		
	}
	public float transitionRotationY(int tId, boolean isBegin) {
		float result = 0.0f;
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSFORM_ROTATEY_KEY);
		if (temp == null) result = 0.0f; else result = Float.parseFloat(temp);
		return result;
	}

	/////////////////////////////////////////////////////////////////////////
	// anchor point of the transition transform
	// @property CGPoint effectAnchorPoint
	///////////////////////////////////////////////////////
	public void setTransitionAnchorPoint(int tId, boolean isBegin, Util.Point new_value) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, new_value.toString());
	}
	public Util.Point transitionAnchorPoint(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY);
		if (temp == null) return SEGMENT_DEFAULT_ANCHOR_POINT; else return new Util.Point(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property CGPoint effectCropTopLeft
	///////////////////////////////////////////////////////
	public void setTransitionCropTopLeft(int tId, boolean isBegin, Util.Point topLeft) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_CROP_TOP_LEFT_KEY, topLeft.toString());
	}
	public Util.Point transitionCropTopLeft(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_CROP_TOP_LEFT_KEY);
		if (temp == null) return SEGMENT_DEFAULT_CROP_TOP_LEFT; else return new Util.Point(temp);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	// @property CGPoint effectCropBottomRight
	///////////////////////////////////////////////////////
	public void setTransitionCropBottomRight(int tId, boolean isBegin, Util.Point bottomRight) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, bottomRight.toString());
	}
	public Util.Point transitionCropBottomRight(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_CROP_BOTTOM_RIGHT_KEY);
		if (temp == null) return SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT; else return new Util.Point(temp);
	}
	
	//////////////////////////////////////////////////////
	public void setTransitionColorSaturation(int tId, boolean isBegin, int saturation) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(saturation));
	}
	public int transitionColorSaturation(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_SATURATION_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}
	public void setTransitionColorBrightness(int tId, boolean isBegin, int brightness) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(brightness));
	}
	public int transitionColorBrightness(int tId, boolean isBegin) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_BRIGHTNESS_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorContrast(int tId, boolean isBegin, int contrast) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(contrast));
	}
	public int transitionColorContrast(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_CONTRAST_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorWhiteBalance(int tId, boolean isBegin, int whiteBalance) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(whiteBalance));
	}
	public int transitionColorWhiteBalance(int tId, boolean isBegin) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_WHITEBALANCE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorExposure(int tId, boolean isBegin, int exposure) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(exposure));
	}
	public int transitionColorExposure(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_EXPOSURE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorHue(int tId, boolean isBegin, int hue) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(hue));
	}
	public int transitionColorHue(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_HUE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorHighlights(int tId, boolean isBegin, int highlights) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_HIGHLIGHTS_KEY, Integer.toString(highlights));
	}
	public int transitionColorHighlights(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_HIGHLIGHTS_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorShadows(int tId, boolean isBegin, int shadows) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_SHADOWS_KEY, Integer.toString(shadows));
	}
	public int transitionColorShadows(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_SHADOWS_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorRed(int tId, boolean isBegin, int red) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_RED_KEY, Integer.toString(red));
	}
	public int transitionColorRed(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_RED_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorGreen(int tId, boolean isBegin, int green) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(green));
	}
	public int transitionColorGreen(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_GREEN_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	
	public void setTransitionColorBlue(int tId, boolean isBegin, int blue) {
		ArrayMap<String,Object> dict = _transitionById(tId, isBegin);
		dict.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(blue));
	}
	public int transitionColorBlue(int tId, boolean isBegin) {
		ArrayMap<String, Object> dict = _transitionById(tId, isBegin);
		String temp = (String)dict.get(SEGMENT_COLOR_BLUE_KEY);
		if (temp == null) return SEGMENT_DEFAULT_COLOR_VALUE; else return Integer.parseInt(temp);
	}	

	/////////////////////////////////////////////////////////////////////////
	// stored relative to rangeDuration, returned in seconds
	// @property float transitionStart
	///////////////////////////////////////////////////////
	public float transitionStart(int _id) {
		// Stored as a fraction of rangeDuration and scaled back here: stored "0.25" with
		// rangeDuration 8 gives 2; the result is relative to the segment start, so the find
		// methods add rangeStart for timeline time.
		ArrayMap<String, Object> dict = _transitionById(_id);
		String temp = (String)dict.get(SEGMENT_TRANSITION_START_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp) * rangeDuration();		
	}
	public void setTransitionStart(int _id, float new_start) {
		ArrayMap<String, Object> dict = _transitionById(_id);
		// Divides by the current rangeDuration, so start 2 in a segment of 8 stores "0.25"; with
		// rangeDuration 0 the float division gives Infinity or NaN text.
		dict.put(SEGMENT_TRANSITION_START_KEY, Float.toString(new_start / rangeDuration()));				
	}
	/////////////////////////////////////////////////////////////////////////
	// 
	// @property float transitionDuration
	///////////////////////////////////////////////////////
	public float transitionDuration(int _id) {
		// Scaled the same way as the start: stored "0.125" with rangeDuration 8 gives 1.
		ArrayMap<String, Object> dict = _transitionById(_id);
		String temp = (String)dict.get(SEGMENT_TRANSITION_DURATION_KEY);
		if (temp == null) return 0.0f; else return Float.parseFloat(temp) * rangeDuration();		
	}
	public void setTransitionDuration(int _id, float new_duration) {
		ArrayMap<String, Object> dict = _transitionById(_id);
		dict.put(SEGMENT_TRANSITION_DURATION_KEY, Float.toString(new_duration / rangeDuration()));				
	}
	/////////////////////////////////////////////////////////////////////////
	// 
	// @property int transitionEasingFunction
	///////////////////////////////////////////////////////
	public int transitionEasingFunction(int _id) {
		ArrayMap<String, Object> dict = _transitionById(_id);
		String temp = (String)dict.get(SEGMENT_TRANSITION_EASING_FUNCTION_KEY);
		// Unset easing reads as INOUT_DEFAULT (4).
		if (temp == null) return SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_DEFAULT; else return Integer.parseInt(temp);
	}
	public void setTransitionEasingFunction(int _id, int new_easing) {
		ArrayMap<String, Object> dict = _transitionById(_id);
		dict.put(SEGMENT_TRANSITION_EASING_FUNCTION_KEY, Integer.toString(new_easing));				
	}

	/**
	 * Fills one state map of transition _id with a full set of volume, transform, crop and colour
	 * values; when transition _id - 1 exists, values come from its end state, and for the first
	 * transition _id - 1 is 0, which never resolves, so the segment's own values are copied
	 * instead.
	 */
	public void setTransitionAsDefault(int _id, boolean isBegin) {
		int prev_id = _id - 1;
		ArrayMap<String,Object> dict = _transitionById(_id, isBegin);
		ArrayMap<String,Object> prevDict = _transitionById(prev_id);

		// Each value is read through its getter, so unset values become their defaults written out
		// explicitly.
		if (prevDict != null) {
			dict.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(transitionMixVolume(prev_id, false)));
			dict.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, transitionScale(prev_id, false).toString());
			dict.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, transitionTranslation(prev_id, false).toString());
			dict.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(transitionTransparency(prev_id, false)));
			dict.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(transitionRotation(prev_id, false)));
			dict.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(transitionFlip(prev_id, false)));
			dict.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(transitionRotationX(prev_id, false)));
			dict.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(transitionRotationY(prev_id, false)));
			dict.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, transitionAnchorPoint(prev_id, false).toString());
			dict.put(SEGMENT_CROP_TOP_LEFT_KEY, transitionCropTopLeft(prev_id, false).toString());
			dict.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, transitionCropBottomRight(prev_id, false).toString());
			dict.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(transitionColorSaturation(prev_id, false)));
			dict.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(transitionColorBrightness(prev_id, false)));
			dict.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(transitionColorContrast(prev_id, false)));
			dict.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(transitionColorWhiteBalance(prev_id, false)));
			dict.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(transitionColorExposure(prev_id, false)));
			dict.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(transitionColorHue(prev_id, false)));
			dict.put(SEGMENT_COLOR_RED_KEY, Integer.toString(transitionColorRed(prev_id, false)));
			dict.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(transitionColorGreen(prev_id, false)));
			dict.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(transitionColorBlue(prev_id, false)));
		} else {
			dict.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(userMixVolume()));
			dict.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, userTransformScale().toString());
			dict.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, userTransformTranslation().toString());
			dict.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(userTransparency()));
			dict.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(userTransformRotation()));
			dict.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(userTransformFlip()));
			dict.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(userTransformRotationX()));
			dict.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(userTransformRotationY()));
			dict.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, userTransformAnchorPoint().toString());
			dict.put(SEGMENT_CROP_TOP_LEFT_KEY, cropTopLeft().toString());
			dict.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, cropBottomRight().toString());
			dict.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(colorSaturation()));
			dict.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(colorBrightness()));
			dict.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(colorContrast()));
			dict.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(colorWhiteBalance()));
			dict.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(colorExposure()));
			dict.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(colorHue()));
			dict.put(SEGMENT_COLOR_RED_KEY, Integer.toString(colorRed()));
			dict.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(colorGreen()));
			dict.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(colorBlue()));

		}
	}

	// collects the gaps between transitions as (start, length) points
	void _createEmptySpaceListForTransition(ArrayList<Util.Point> genList) {
		// Builds (start, length) gaps in segment-relative time, relying on transitions being
		// sorted by start as insertTransitionOfStartTime keeps them; rangeDuration 10 with
		// transitions at 2..3 and 5..6 gives (0, 2), (3, 2), (6, 4).
		float curTime = 0.0f;
		int count = transitionCount();
		for (int i = 0; i < count; i++) {
			int tId = transitionIdAtIndex(i);
			float start = transitionStart(tId);
			float end = start + transitionDuration(tId);
			// A transition starting at or before curTime, touching or overlapping the previous
			// one, adds no gap.
			if (start > curTime) {
				Util.Point range = new Util.Point(curTime, start - curTime);
				genList.add(range);
			}
			// curTime follows the end of the latest transition in list order, even if an earlier
			// one ended later.
			curTime = end;
		}
		// Adds a tail gap from the last end to the segment end, none when the last transition
		// reaches or passes it.
		if (curTime < rangeDuration()) {
			Util.Point range = new Util.Point(curTime, rangeDuration() - curTime);
			genList.add(range);
		}
	}

	// return -1 if not found
	public float findNextStartForTransitionAfterTime(float duration, float afterTime) {
		// Returns the earliest segment-relative start at or after afterTime whose gap fits
		// duration, or -1; with gaps (0, 2), (3, 2), (6, 4), duration 1 and afterTime 3.5, the
		// first gap is skipped, the second gives contentStart 0.5 and room 1.5 > 1.04, so the
		// result is 3.5 + 0.04 = 3.54.
		float result = -1;
		ArrayList<Util.Point> listOfRange = new ArrayList<Util.Point>();
		_createEmptySpaceListForTransition(listOfRange);
		for (Iterator<Util.Point> i = listOfRange.iterator(); i.hasNext(); ) {
			Util.Point range = i.next();

			// Gaps ending before afterTime are skipped; a gap ending exactly at afterTime is kept
			// and, with contentStart left at 0, searched from its own start.
			if ((range.x + range.y) < afterTime) continue;

			float contentStart = 0.0f;
			// Only when afterTime lies strictly inside the gap does the search begin part way in;
			// a gap starting after afterTime is used from its start.
			if (range.x < afterTime && (range.x + range.y) > afterTime) {
				contentStart = afterTime - range.x;
			}
			float afterDuration = range.y - contentStart;
			// With more than 0.04 to spare, the start is moved 0.04 later unless it is 0, leaving
			// a small space after the previous transition's end or after afterTime.
			if (afterDuration > duration + 0.04) {
				// you still have time after the transition, move it a little bit
				result = range.x + contentStart;
				if (result > 0) result += 0.04;
				break;
			} else {
				// Otherwise the gap is accepted only when Util.compareTime with a 0.01 tolerance
				// gives at least 0 for room against duration, and no 0.04 nudge is added.
				if (Util.compareTime(afterDuration, duration, 0.01f) >= 0) {
					result = range.x + contentStart;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Inserts before the first transition whose start is later than startTime, so an equal start
	 * goes after the existing ones and the list stays sorted: starts 1, 4, 7 with startTime 4 give
	 * index 2; the transitions list must already exist.
	 */
	@SuppressWarnings("unchecked")
	void insertTransitionOfStartTime(ArrayMap<String,Object> dict, float startTime) {
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		
		int count = transitionCount();
		int index = 0;
		for (int i = 0; i < count; i++) {
			int tId = transitionIdAtIndex(i);
			float start = transitionStart(tId);
			if (start > startTime) break;
			index += 1;
		}
		if (index == count) {
			transitions.add(dict);
		} else {
			transitions.add(index, dict);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// 
	// return tId
	///////////////////////////////////////////////////////
	public int addTransitionAfterTime(float duration, float absoluteAfterTime) {
		// absoluteAfterTime is timeline time and becomes segment-relative by subtracting
		// rangeStart; returns the new transition's 1-based id, or 0 when no gap fits.
		int tId = 0;
		@SuppressWarnings("unchecked")
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		// Creates and stores the list on first use, so insertTransitionOfStartTime and the id
		// lookups below can find it.
		if (transitions == null) {
			transitions = new ArrayList<ArrayMap<String,Object>>();
			properties.put(SEGMENT_TRANSITION_KEY, transitions);
		}
		float startTime = findNextStartForTransitionAfterTime(duration, absoluteAfterTime - rangeStart());
		if (startTime < 0) {
			// When nothing fits after the requested time, the search restarts from the segment
			// start, so a transition can land earlier than asked.
			startTime = findNextStartForTransitionAfterTime(duration, 0);
		}
		if (startTime < 0) { // not found
		} else {
			ArrayMap<String,Object> dict = new ArrayMap<String,Object>();
			// The empty map is inserted before it is filled and its id is found afterwards by
			// position, because the setters below look the transition up by that id.
			insertTransitionOfStartTime(dict, startTime);
			// insert in order
			tId = transitions.indexOf(dict) + 1; // tId: index + 1
			
			// Begin and end maps are attached before setTransitionAsDefault, which writes into
			// them and would otherwise receive null.
			ArrayMap<String,Object> begin_dict = new ArrayMap<String,Object>();
			ArrayMap<String,Object> end_dict = new ArrayMap<String,Object>();
			dict.put(SEGMENT_TRANSITION_BEGIN_KEY, begin_dict);
			dict.put(SEGMENT_TRANSITION_END_KEY, end_dict);
			
			// Start and duration go through the setters so they are stored as fractions of the
			// current rangeDuration.
			setTransitionStart(tId, startTime);
			setTransitionDuration(tId, duration);
			// Both states receive the same values: the previous transition's end state, or the
			// segment's own values for the first transition.
			setTransitionAsDefault(tId, true);
			setTransitionAsDefault(tId, false);
		}
	    return tId;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// 
	// return tId
	///////////////////////////////////////////////////////
	@SuppressWarnings("unchecked")
	public int duplicateTransition(int _id) {
		// Places a copy of transition _id in the first gap at or after its end, keeping its
		// duration, easing and states; a transition at 2 lasting 1 is searched from 3, so a free
		// 3..5 gap gives 3.04; returns the new id or 0.
		int tId = 0;
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		float duration = transitionDuration(_id);
		float start = transitionStart(_id);
		float new_start = start + duration;
		float startTime = findNextStartForTransitionAfterTime(duration, new_start);
		if (startTime < 0) { // not found
		} else {
			ArrayMap<String,Object> dict = _transitionById(_id);
			// The ArrayMap copy constructor copies entries only, so begin and end still refer to
			// the original's maps until replaced below.
			ArrayMap<String,Object> newDict = new ArrayMap<String,Object>(dict);
			newDict.put(SEGMENT_TRANSITION_START_KEY, Float.toString(startTime/rangeDuration()));
			
			// TStart is written first as a fraction of the current rangeDuration, so the new map
			// carries its own start and not the source's.
			insertTransitionOfStartTime(newDict, startTime);
			// insert in order
			
			tId = transitions.indexOf(newDict) + 1; // tId: index + 1
			
			// Replacing the nested maps with copies keeps edits to one transition's states from
			// changing the other's; shallow copies suffice here because the values are strings.
			ArrayMap<String,Object> begin_dict = new ArrayMap<String,Object>((ArrayMap<String,Object>)newDict.get(SEGMENT_TRANSITION_BEGIN_KEY));
			ArrayMap<String,Object> end_dict = new ArrayMap<String,Object>((ArrayMap<String,Object>)newDict.get(SEGMENT_TRANSITION_END_KEY));
			newDict.put(SEGMENT_TRANSITION_BEGIN_KEY, begin_dict);
			newDict.put(SEGMENT_TRANSITION_END_KEY, end_dict);
		}
	    return tId;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// info
	///////////////////////////////////////////////////////
	public void removeTransition(int _id) {
		// Removes by equality; every later transition's id drops by one; the transitions list must
		// exist.
		@SuppressWarnings("unchecked")
		List<ArrayMap<String,Object>> transitions = (List<ArrayMap<String,Object>>)properties.get(SEGMENT_TRANSITION_KEY);
		ArrayMap<String,Object> dict = _transitionById(_id);
		transitions.remove(dict);
	}

	/**
	 * Returns the id of the last transition that ends at or before timeline time, stopping at the
	 * first one starting at or after it; with rangeStart 10, transitions at 1..2 and 4..5 and time
	 * 14.5, the first ends at 12 so the result is 1, and the second, ending at 15, leaves it at 1.
	 */
	int findTransitionBeforeTime(float time) {
		int result = 0;

		int count = transitionCount();
		for (int i = 0; i < count; i++) {
			int tId = transitionIdAtIndex(i);
			float start = transitionStart(tId) + rangeStart();
			float end = start + transitionDuration(tId);
			if (start >= time) {
				break; // nothing for now
			}
			if (end <= time) {
				result = tId;
			}
		}
		return result;
	}

	/**
	 * Returns the id of the last transition whose timeline start is at or before time, whether or
	 * not it has ended; with the transitions above, 14.5 gives 2, 12.5 gives 1 and 10.5 gives 0.
	 */
	int findTransitionBeforeOrContainTime(float time) {
		int result = 0;
		
		int count = transitionCount();
		for (int i = 0; i < count; i++) {
			int tId = transitionIdAtIndex(i);
			float start = transitionStart(tId) + rangeStart();
			if (start > time) {
				break; // nothing for now
			} else if (start <= time) {
				result = tId;
			}
		}
		return result;
	}

	/*-----------------------------------------------------------------------------------
	 *
	 * Whether an asset is available inside segment
	 *
	 -----------------------------------------------------------------------------------*/	
	/////////////////////////////////////////////////////////////////////////
	// info - the time is inside leftTrim, rightTrim, and not inside any existing transition
	///////////////////////////////////////////////////////
	public boolean inSegmentEditableArea(float time) {
		// time is timeline time and the range is half-open: rangeStart itself passes, rangeStart +
		// rangeDuration does not; past that, any transition starting at or before time makes the
		// result false.
		boolean ret = true;
		if (time < rangeStart()) {
			ret = false;
		} else if (time >= rangeStart() + rangeDuration()) {
			ret = false;
		} else {
			int tId = findTransitionBeforeOrContainTime(time);
			if (tId != 0) {
				ret = false; // inside a transition
			}
		}
		return ret;
	}

	/////////////////////////////////////////////////////////////////////////
	// info - return next tId, or 0 for end
	//
	// NOTE: tId is 1 based
	///////////////////////////////////////////////////////
	public int nextTransitionId(int _id) {
		// Subtracting and adding 1 leaves next_id equal to _id, the 0-based index of the following
		// transition; with three transitions, id 1 gives 2 and id 3 gives 0.
		int next_id = _id - 1;
		next_id += 1;
		if (next_id < transitionCount()) {
			return (next_id + 1);
		} else {
			return 0;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// image with size
	///////////////////////////////////////////////////////
	Bitmap frontCoverImageWithSize(Util.Size thumbnailSize, Util.Size fullSize, float alignment) { return null; }

	/////////////////////////////////////////////////////////////////////////
	// front cover image availability
	///////////////////////////////////////////////////////
	public boolean frontCoverImageAvailable() {
		return false;
	}
	
	public void drawFrontCoverImage(Canvas context, RectF outRect, int alpha, float granularity) { }

	public void drawEditingStateBackgroundImage(Canvas context, RectF outRect, int alpha, float granularity) { }

	/**
	 * trimTo[0] is the new timeline start and the end stays fixed: start 4, duration 10, trim to 6
	 * gives offset 2, duration 8, start 6, end 14; the duration is set first because the offset
	 * needs the old start, the listener is notified twice, and true is always returned.
	 */
	public boolean acceptLeftTrimToTime(float[] trimTo) {
		float offset = trimTo[0] - this.rangeStart();
		this.setRangeDuration(this.rangeDuration() - offset);
		this.setRangeStart(trimTo[0]);
		return true;
	}
	
	/**
	 * trimTo[0] is the new timeline end with the start fixed: start 4 trimmed to 9 gives duration
	 * 5; always returns true.
	 */
	public boolean acceptRightTrimToTime(float[] trimTo) {
		this.setRangeDuration(trimTo[0] - this.rangeStart());
		return true;
	}

	/////////////////////////////////////////////////////////////////////////
	// layer properties for composition
	///////////////////////////////////////////////////////
	public LayerProperties defaultLayerPropertiesWithDestinationSize(Util.Size destSize) {
		// The layer property methods here return a new default LayerProperties and ignore their
		// arguments.
		return new LayerProperties();
	}

	public LayerProperties layerPropertiesWithDestinationSize(
			Util.Size destinationSize) {
		return new LayerProperties();
	}
	
	public LayerProperties transitionLayerProperties(final int tId, final boolean isBegin, Util.Size destSize) {
		return new LayerProperties();
	}

	/////////////////////////////////////////////////////////////////////////
	// copy paramters
	///////////////////////////////////////////////////////
	public void copyPropertiesFrom(Segment fromSegment) {
		// round trip through XML to get a deep copy
		float myRangeStart = this.rangeStart();
		// Writes the source segment into an in-memory XML document wrapped in a Project element,
		// then parses it back so the nested transition maps become new objects rather than shared
		// references.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		try {
			serializer.setOutput(arrayOutputStream, "utf-8");
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "Project");
			fromSegment.saveToXml(serializer);
			serializer.endTag(null, "Project");
			serializer.endDocument();
		
			ByteArrayInputStream bais = new ByteArrayInputStream(arrayOutputStream.toByteArray());
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
		    parser.setInput(bais, "utf-8"); //设置输入流 并指明编码方式  
		    int eventType = parser.getEventType();  
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	switch (eventType) {  
		    	case XmlPullParser.START_TAG:
		    		if (parser.getName().equals("Segment")) {
						// loadFromXml reads up to the matching Segment end tag and its map
						// replaces this segment's map; the outer loop then continues from there to
						// the end of the document.
						this.properties = Segment.loadFromXml(parser);
		    		}
		    		break;
	    		default:
	    			break;
		    	}//end switch
		    	eventType = parser.next();
		    }//end while
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// Restores this segment's own start, so the copy keeps its timeline position; if
		// serialization or parsing threw, the stack trace was printed, the earlier map is kept and
		// these steps still run.
		this.properties.put(SEGMENT_RANGE_START_KEY,  Float.toString(myRangeStart));
		// Removing the uid forces _generateUid to create a new one, so the copy does not share the
		// source's uid; a new timestamp is stored as well.
		properties.remove(SEGMENT_UID_KEY);
		_generateUid();
		generateTimeStamp();
	}
    
    public boolean hasAudio() {
    	return false;
    }
   
	/**
	 * Created on first use and reused; the background colour is read from the listener only once,
	 * whereas the text size is reset from it on every draw because the fitting loops shrink it.
	 */
	private Paint errorBgPaint;
	private TextPaint errorTextPaint;

	/**
	 * Fills outRect with the error background, then fits errorText into it, shrinking on one line
	 * first and wrapping only if that fails.
	 */
	void drawErrorFrontCoverImage(Canvas context, RectF outRect, String errorText) {
		if (this.errorBgPaint == null) {
			this.errorBgPaint = new Paint();
			this.errorBgPaint.setColor(listener.segmentGetErrorBackgroundColor(this));
			this.errorBgPaint.setStyle(Paint.Style.FILL);
		}
		context.drawRect(outRect, errorBgPaint);

		if (this.errorTextPaint == null) {
			this.errorTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			this.errorTextPaint.setColor(listener.segmentGetErrorTextColor(this));
			this.errorTextPaint.setTextSize(listener.segmentGetErrorTextSize(this));
			this.errorTextPaint.setStyle(Paint.Style.FILL);
		}
		this.errorTextPaint.setTextSize(listener.segmentGetErrorTextSize(this));
		float layoutLeftRightMargin = listener.segmentGetErrorTextLeftMargin(this);
		// Example: a rect 300 wide and 60 high with margin 10 gives line width 280 and a one-line
		// floor of 20, and wrapped text is drawn only if its size stays at least 12.
		float layoutMaxLineWidth = outRect.width() - layoutLeftRightMargin * 2;
		float layoutMaxHeight = outRect.height();
		float layoutMinTextSize = layoutMaxHeight / 3;

		boolean needsWrapping = false;
		// Margins wider than the rect leave only the already drawn background.
		if (layoutMaxLineWidth < 0) return;
        // Shrinks by 1 per step until the text fits one line; reaching a third of the height
        // switches to wrapping.
        while (this.errorTextPaint.measureText(errorText) > layoutMaxLineWidth) {
        	this.errorTextPaint.setTextSize(this.errorTextPaint.getTextSize() - 1);
        	if (this.errorTextPaint.getTextSize() <= layoutMinTextSize) {
        		needsWrapping = true;
        		break;
			}
		}
        if (!needsWrapping) {
    	    // The baseline sits half the text size below the rect's vertical centre; x is the
    	    // margin alone, not offset by outRect.left.
    	    context.drawText(errorText, layoutLeftRightMargin, outRect.top + outRect.height() / 2 + this.errorTextPaint.getTextSize() / 2, this.errorTextPaint); 	    	
	    	return;
		}

		// Wraps at the line width with normal alignment, a line spacing multiplier of 1 and no
		// extra spacing.
		StaticLayout drawLayout = new StaticLayout(errorText, this.errorTextPaint, (int)layoutMaxLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        // Shrinks by 2 and rebuilds the layout until all lines fit the rect height.
        while (drawLayout.getHeight() > layoutMaxHeight) {
        	this.errorTextPaint.setTextSize(this.errorTextPaint.getTextSize() - 2);
        	drawLayout = new StaticLayout(errorText, this.errorTextPaint, (int)layoutMaxLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		}
        // Wrapped text that ended smaller than a fifth of the height is not drawn; otherwise the
        // block is centred vertically.
        if (this.errorTextPaint.getTextSize() >= layoutMaxHeight / 5) {
        	context.save();
			context.translate(layoutLeftRightMargin, outRect.top + outRect.height() / 2 - drawLayout.getHeight() / 2);
			drawLayout.draw(context);
			context.restore();
        }
	}
	
	void removeAssetInProjectPath(final String projectDir) { }
	
	String lastPathComponentOfAsset() { return null; }
	
	/**
	 * Needs a listener and throws AssertionError without one rather than returning null.
	 */
	ProjectManager manager() {
		if (listener == null) {
			throw new AssertionError();
		}
		return listener.segmentGetManager(this);
	}

	//////////////////////////////////////////////////////////////
	//
	//
	public static void setCurrentDuration(float duration) {
		// These two settings feed coverImageScaleWithSegmentDuration for every segment at once.
		sharedCurrentDuration = duration;
	}

	public static void setCurrentScale(float scale) {
		sharedCurrentScale = scale;
	}

	/**
	 * Starts from the display density and scales it down first by the shared duration times scale,
	 * then by this duration; density 2 with shared 30 × 5 = 150 gives 1.6, and duration 200 then
	 * gives 1.12.
	 */
	public static float coverImageScaleWithSegmentDuration(Context context, float duration) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float result = metrics.density;
		float imageScale = sharedCurrentDuration * sharedCurrentScale;
		if (imageScale > 60.0f) {
			// At density exactly 1 the steps end at 300, from which 0.5 is used outright; higher
			// densities go on to 600 with factors down to 0.25.
			if (result == 1) {
				if (imageScale >= 300.0f) {
					result = 0.5f;
				} else if (imageScale < 120.0f) {
					result *= 0.9f;
				} else if (imageScale < 180.0f) {
					result *= 0.8f;
				} else if (imageScale < 240.0f) {
					result *= 0.7f;
				} else {
					result *= 0.6f;
				}
			} else { // higher densities
				if (imageScale >= 600.0f) {
					result = 0.5f;
				} else if (imageScale < 120.0f) {
					result *= 0.9;
				} else if (imageScale < 180.0f) {
					result *= 0.8;
				} else if (imageScale < 240.0f) {
					result *= 0.7;
				} else if (imageScale < 300.0f) {
					result *= 0.6;
				} else if (imageScale < 360.0f) {
					result *= 0.5;
				} else if (imageScale < 420.0f) {
					result *= 0.4;
				} else if (imageScale < 480.0f) {
					result *= 0.3;
				} else {
					result *= 0.25;
				}
			}
		}

		// Multiplies the first step's result, except that a duration of 600 or more replaces it
		// with 0.5.
		if (duration > 60.0f) {
			if (duration >= 600.0f) {
				result = 0.5f;
			} else if (duration < 120.0f) {
				result *= 0.9;
			} else if (duration < 180.0f) {
				result *= 0.8;
			} else if (duration < 240.0f) {
				result *= 0.7;
			} else if (duration < 300.0f) {
				result *= 0.6;
			} else if (duration < 360.0f) {
				result *= 0.5;
			} else if (duration < 420.0f) {
				result *= 0.4;
			} else if (duration < 480.0f) {
				result *= 0.3;
			} else {
				result *= 0.25;
			}
		}

		Log.d(LOG_TAG, "Cover scale: " + result);

		return result;
	}

	public static void setImageScale(float imageScale) {
		sharedImageScale = imageScale;
	}

	public static float imageScale() {
		return sharedImageScale;
	}

	public static void setCompatibleWith1080P(boolean b) {
		sharedCompatibleWith1080P = b;
	}

	public static boolean compatibleWith1080P() {
		return sharedCompatibleWith1080P;
	}

	public static void setCompatibleWith2160P(boolean b) {
		sharedCompatibleWith2160P = b;
	}

	public static boolean compatibleWith2160P() {
		return sharedCompatibleWith2160P;
	}
	
	/**
	 * Expects the parser on a Segment start tag, whose attributes become string entries; it then
	 * reads forward, creating the list for Transitions, under the "Transition" key, and maps for
	 * Transition, TBegin and TEnd filled from their attributes.
	 */
	public static ArrayMap<String,Object> loadFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
		ArrayMap<String ,Object> dict = new ArrayMap<String, Object>(8);
        for(int i = 0; i < parser.getAttributeCount(); i++)
        {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            dict.put(key, value);
        }

        List<ArrayMap<String ,Object>> currentTransitions = null;
        ArrayMap<String ,Object> currentTransition = null;
        ArrayMap<String ,Object> currentBegin = null;
        ArrayMap<String ,Object> currentEnd = null;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
            	// Child tags must come in the order savePropertiesToXml writes them; a Transition
            	// before any Transitions tag, or a TBegin or TEnd before any Transition, reaches a
            	// null reference and throws NullPointerException.
            	if (parser.getName().equals("Transitions")) {
                    currentTransitions = new ArrayList<ArrayMap<String ,Object>>();
                    dict.put("Transition", currentTransitions);
                } else if (parser.getName().equals("Transition")) {
                    // Each Transition map joins the list in document order, which is the order the
                    // 1-based ids follow.
                    currentTransition = new ArrayMap<String ,Object>(2);
                    currentTransitions.add(currentTransition);
                	// atrributes for currentTransition
                    for(int i = 0; i < parser.getAttributeCount(); i++)	 {
                        String key = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        currentTransition.put(key, value);
                    }
                } else if (parser.getName().equals("TBegin")) {
                    currentBegin = new ArrayMap<String ,Object>(8);
		    		currentTransition.put("TBegin", currentBegin);
                	// atrributes for currentBegin
                    for(int i = 0; i < parser.getAttributeCount(); i++)	 {
                        String key = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        currentBegin.put(key, value);
                    }
                } else if (parser.getName().equals("TEnd")) {
                    currentEnd = new ArrayMap<String ,Object>(8);
		    		currentTransition.put("TEnd", currentEnd);
                	// atrributes for currentEnd
                    for(int i = 0; i < parser.getAttributeCount(); i++)	 {
                        String key = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        currentEnd.put(key, value);
                    }
                }
            	break;
            case XmlPullParser.END_TAG:
                // Returns at the first Segment end tag and ignores other end tags; without one it
                // reads to the end of the document.
                if ("Segment".equals(parser.getName()))    {
	                return dict;
                }
                break;
            }
            eventType = parser.next();
        }
        return dict;
	}

	/**
	 * Writes this segment's map as one Segment element.
	 */
	public void saveToXml(XmlSerializer serializer) throws IOException {
		Segment.savePropertiesToXml(this.properties, serializer);
	}
	
	/**
	 * Writes a Segment element with every string entry as an attribute, then a Transitions element
	 * with one Transition element per entry; transitions are held back in the first loop because
	 * XmlSerializer accepts attributes only right after startTag, before any child.
	 */
	@SuppressWarnings("unchecked")
	public static void savePropertiesToXml(ArrayMap<String ,Object> dict, XmlSerializer serializer) throws IOException {
		String key, value;
		
		serializer.startTag(null, "Segment");
		
		List<ArrayMap<String ,Object>> transitions = null;
		for (int i = 0; i < dict.size(); i++) {
			key = dict.keyAt(i);
			Object tObj = dict.valueAt(i);
			if (!key.equals("Transition")) {
				value = (String)tObj;
				serializer.attribute(null, key, value);
			} else {
				transitions = (List<ArrayMap<String,Object>>)tObj;
			}
		}
		
		if (transitions != null) {
			serializer.startTag(null, "Transitions");

			Iterator<ArrayMap<String,Object>> t = transitions.iterator();
			while (t.hasNext()) {
				ArrayMap<String ,Object> transition = t.next();
				
				serializer.startTag(null, "Transition");
				
				ArrayMap<String ,Object> begin = null; 
				ArrayMap<String ,Object> end = null;   
				// Same split inside each transition: string entries become attributes first, and
				// the nested state maps are written afterwards as TBegin and TEnd children.
				for (int j = 0; j < transition.size(); j++) {
					key = transition.keyAt(j);
					Object tObj = transition.valueAt(j);
					if (key.equals("TBegin")) {
						begin = (ArrayMap<String, Object>) tObj;
					} else if (key.equals("TEnd")) {
						end = (ArrayMap<String, Object>) tObj;
					} else {
						value = (String)tObj;
						serializer.attribute(null, key, value);
					}
				}

				if (begin != null) {
					serializer.startTag(null, "TBegin");
					for (int j = 0; j < begin.size(); j++) {
						key = begin.keyAt(j);
						Object tObj = begin.valueAt(j);
						value = (String)tObj;
						serializer.attribute(null, key, value);
					}
					serializer.endTag(null, "TBegin");
				}				
				if (end != null) {
					serializer.startTag(null, "TEnd");
					for (int j = 0; j < end.size(); j++) {
						key = end.keyAt(j);
						Object tObj = end.valueAt(j);
						value = (String)tObj;
						serializer.attribute(null, key, value);
					}
					serializer.endTag(null, "TEnd");
				}				
				
				serializer.endTag(null, "Transition");
			}
			
			serializer.endTag(null, "Transitions");
		}
		
		serializer.endTag(null, "Segment");
		
	}

	/**
	 * Shared across all segments and only stored and returned here.
	 */
	public static void setSegmentHeight(float segment_height) {
		sharedSegmentHeight = segment_height;
	}
	
	public static float segmentHeight() {
		return sharedSegmentHeight;
	}
}
