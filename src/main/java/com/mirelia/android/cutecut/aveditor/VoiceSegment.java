/*
 * Represents a timeline audio segment backed by a recorded file, keeping its state in the
 * inherited properties map: the file name, the trim start and duration as strings, and a list of
 * meter levels. Three of the constructors set up the line paint and queue _loadAsset on the shared
 * asset pool, and that step only marks the segment as loading. notifyAVAssetReady then finishes
 * the load: it records a failure, or it reads the asset duration from the listener and fills in
 * any zero range or trim duration. The trim callbacks keep trimStart, trimDuration and the range
 * consistent within the asset bounds. The draw methods turn meter values into vertical bars, and
 * saveToXml writes the properties back out as XML.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class VoiceSegment extends SoundSegment {

    /**
     * Type tag stored through setType by the filename constructor.
     */
    public static final String VOICE_SEGMENT_TYPE_VALUE = "VOICE";

    private static final String VOICE_SEGMENT_FILE_KEY = "File";
    private static final String VOICE_SEGMENT_METER_VALUES_KEY = "MeterValues";
    private static final String VOICE_SEGMENT_TRIM_START_KEY = "TrimStart";
    private static final String VOICE_SEGMENT_TRIM_DURATION_KEY = "TrimDuration";

    /**
     * Shared by both draw methods; its colour comes from the listener at construction, while
     * stroke width and alpha are reset on every draw.
     */
    private Paint linePaint;
    /**
     * Length of the loaded asset, zero until notifyAVAssetReady succeeds; duration() returns it,
     * right trims clamp to it and drawing scales by it.
     */
    private float assetDuration;

    public VoiceSegment(Segment.SegmentListener listener) {
        super(listener);
    }

    /**
     * Builds the segment from an existing property map such as one read from a saved project.
     */
    public VoiceSegment(ArrayMap<String, Object> properties, final Segment.SegmentListener listener, boolean newlyAdded) {
        super(properties, listener);

        this.setNewlyAdded(newlyAdded);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(listener.segmentGetVoiceMeterValuesColor(this));

        // Runs off the calling thread; _loadAsset sets the LOADING state that notifyAVAssetReady
        // checks before it handles a callback.
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    public VoiceSegment(SoundSegment attachedSegment, float timeOffset, Segment.SegmentListener listener) {
        super(attachedSegment, timeOffset, listener);
        this.linePaint = new Paint();
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setColor(listener.segmentGetVoiceMeterValuesColor(this));

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Creates a segment for a new recording placed at offsetInProject; setFile needs the listener,
     * so it must come after super(listener).
     */
    public VoiceSegment(String filename, float offsetInProject, List<Float> meterValues, Segment.SegmentListener listener){
        super(listener);

        this.setType(VOICE_SEGMENT_TYPE_VALUE);
        this.setRangeStart(offsetInProject);

        this.setFile(filename);
        this.setMeterValues(meterValues);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(listener.segmentGetVoiceMeterValuesColor(this));

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    // Methods
    public String file(){
        // The stored value may be a bare name: "a.m4a" with project directory "/p" becomes
        // "/p/a.m4a", while any value containing '/' is returned unchanged.
        String value = (String)this.properties.get(VOICE_SEGMENT_FILE_KEY);
        // if filename without path
        if(value.indexOf('/') == -1){
            // append segment file directory
            String dir = this.listener.segmentGetProjectDirectory(this);
            value = dir + '/' + value;
        }
        return value;
    }

    void setFile(String filepath){
        String projectDirectory = this.listener.segmentGetProjectDirectory(this);

        String filename = filepath;
        // indexOf == 0 means the path starts with the project directory; "/p/a.m4a" is stored as
        // "a.m4a" by also dropping the separator, so file() can rebuild it, and any other path is
        // stored whole.
        if(filepath.indexOf(projectDirectory) == 0) {
            int dirLength = projectDirectory.length();
            filename = filepath.substring(dirLength + 1);
        }

        this.properties.put(VOICE_SEGMENT_FILE_KEY, filename);
    }

    @Override
    String lastPathComponentOfAsset(){
        // Gives null for a missing or empty value, a bare name unchanged, and only the final name
        // component of a path.
        String filePath = (String)this.properties.get(VOICE_SEGMENT_FILE_KEY);
        String fileName = null;
        if(filePath != null && filePath.length() > 0) {
            fileName = filePath;
            if (filePath.indexOf('/') != -1) {
                File file = new File(filePath);
                fileName = file.getName();
            }
        }

        return fileName;
    }

    void setMeterValues(List<Float> meterValues){
        this.properties.put(VOICE_SEGMENT_METER_VALUES_KEY, meterValues);
    }

    @SuppressWarnings("unchecked")
    List<Float> meterValues(){
        // Meter values loaded from XML arrive as a comma-separated string; they are parsed once
        // and replaced by a List, so later calls skip parsing. An empty string gives an empty
        // List.
        Object meterValues = this.properties.get(VOICE_SEGMENT_METER_VALUES_KEY);
        // parse serialized string
        if(meterValues instanceof String){
            // Empty pieces are skipped, so "0.5,,0.7" yields [0.5, 0.7].
            String[] floatStrings = ((String) meterValues).split(",");
            List<Float> floats = new ArrayList<>();
            for(String floatStr : floatStrings){
                if(floatStr.isEmpty()){
                    continue;
                }
                float value = Float.parseFloat(floatStr);
                floats.add(value);
            }
            this.setMeterValues(floats);
        }

        return (List<Float>)this.properties.get(VOICE_SEGMENT_METER_VALUES_KEY);
    }

    @Override
    public float trimStart(){
        // Trim values are stored as strings so saveToXml can write them as attributes directly; an
        // absent key reads as 0.
        String trimStartStr = (String)this.properties.get(VOICE_SEGMENT_TRIM_START_KEY);
        if(trimStartStr == null){
            return 0f;
        }
        return Float.parseFloat(trimStartStr);
    }

    @Override
    public void setTrimStart(float trimStart){
        this.properties.put(VOICE_SEGMENT_TRIM_START_KEY, Float.toString(trimStart));
    }

    @Override
    public float trimDuration(){
        String trimDurationStr = (String)this.properties.get(VOICE_SEGMENT_TRIM_DURATION_KEY);
        if(trimDurationStr == null){
            return 0f;
        }
        return Float.parseFloat(trimDurationStr);
    }

    @Override
    public void setTrimDuration(float trimDuration){
        this.properties.put(VOICE_SEGMENT_TRIM_DURATION_KEY, Float.toString(trimDuration));
    }

    // Override
    @Override
    public float duration(){
        // Full asset length, not the trimmed range.
        return assetDuration;
    }

    @Override
    public boolean acceptLeftTrimToTime(float[] ptime){
        // Example: rangeStart 10, trimStart 2, drag to 11 gives delta 1, so trimStart becomes 3
        // and trimDuration shrinks by 1.
        float deltaDuration = ptime[0] - this.rangeStart();
        float newTrimStart = this.trimStart() + deltaDuration;
        // Dragging to 7 would give trimStart -1, so ptime is pulled back to 10 - 2 = 8, where the
        // asset begins, and false reports the clamp.
        if(newTrimStart < 0.0) {
			// 如果截到 0 之左那就只截到 0
			ptime[0] = this.rangeStart() - this.trimStart();
			// super runs before the trim values change, so deltaTrimStart is computed against the
			// old trimStart.
			super.acceptLeftTrimToTime(ptime);

			newTrimStart = 0f;
			// With old trimStart 2, the delta is -2 and trimDuration grows by 2.
			float deltaTrimStart = newTrimStart - this.trimStart();
			this.setTrimDuration(this.trimDuration() - deltaTrimStart);
			this.setTrimStart(newTrimStart);
			return false;
        } else {
            super.acceptLeftTrimToTime(ptime);

            float deltaTrimStart = newTrimStart - this.trimStart();
            setTrimDuration(this.trimDuration() - deltaTrimStart);
            setTrimStart(newTrimStart);
            return true;
        }
    }

    @Override
    public boolean acceptRightTrimToTime(float[] ptime){
        // Example: rangeStart 10, trimStart 2, asset 8, drag to 17 gives range 7 and trimEnd 9 >
        // 8, so trimDuration and range become 6 and ptime is set to 16.
        float newRangeDuration = ptime[0] - this.rangeStart();
        float newTrimDuration = 0f;

        float trimEnd = newRangeDuration + this.trimStart();
        if(trimEnd > assetDuration){
            // trim to end and calculate new trim duration and range duration
            newTrimDuration = assetDuration - this.trimStart();
            newRangeDuration = newTrimDuration;
            ptime[0] = this.rangeStart() + newRangeDuration;

            this.setRangeDuration(newRangeDuration);
            this.setTrimDuration(newTrimDuration);
            return false;
        }else {
            // Inside the asset, the range and the trimmed length stay equal.
            newTrimDuration = newRangeDuration;

            setRangeDuration(newRangeDuration);
            setTrimDuration(newTrimDuration);
            return true;
        }
    }

    @Override
    public boolean hasAudio() {
        return true;
    }

    @Override
    public boolean frontCoverImageAvailable(){
        // A cover can be drawn once any meter values exist, parsed or set.
        return meterValues() != null;
    }

    @Override
    public void drawFrontCoverImage(Canvas frontCoverImageCanvas, RectF drawRect, int alpha, float scale) {
        // A failed segment draws an error title instead of the waveform; a disabled one draws
        // nothing.
        if(this.getFail() != SEGMENT_FAIL_REASON_NONE){
            String title;
            if(this.getFail() == SEGMENT_FAIL_REASON_NOT_FOUND) {
                title = this.listener.segmentGetNotFoundText(this);
            }else {
                title = this.listener.segmentGetLoadErrorText(this);
            }
            drawErrorFrontCoverImage(frontCoverImageCanvas, drawRect, title);
            return;
        } else if(this.isDisabled()){
            return;
        }

        List<Float> meterValues = meterValues();
        // x walks the trimmed window in 1-pixel columns and maps into the whole asset width: with
        // 100 values, asset 10 and scale 20, width is 200, so x = 50 reads index 25.
        float width = assetDuration * scale;

        float strokeWidth = 1;

        float startX2 = trimStart() * scale;
        float endX2 = startX2 + (this.trimDuration() * scale);
        float xStart = drawRect.left;
        // Bars are centred on the rect height but measured from y = 0, not drawRect.top.
        float rectHeight = drawRect.bottom - drawRect.top;

        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAlpha(alpha);
        int meterIndex;
        for (float x = startX2; x <= endX2; x+=strokeWidth) {
            meterIndex = (int)(x * meterValues.size() / width);
            // Stops once x reaches the full width, which happens when the trim runs to the asset
            // end.
            if(meterIndex >= meterValues.size()){
                break;
            }
            float peak = meterValues.get(meterIndex) * rectHeight;
            // Centres each bar: height 40 and value 0.5 give a bar from 10 to 30.
            float topY = (rectHeight - peak) / 2;
            float botY = (rectHeight + peak) / 2;
            frontCoverImageCanvas.drawLine(xStart, topY, xStart, botY, this.linePaint);
            xStart+=strokeWidth;
        }
    }

    @Override
    public void drawEditingStateBackgroundImage(Canvas backgroundImageCanvas, RectF rect, int alpha, float scale) {
        if(this.getFail() != SEGMENT_FAIL_REASON_NONE || isDisabled()) {
            return;
        }

        List<Float> meterValues = meterValues();

        // Draws the whole asset, not just the trimmed part, with one column per meter value at
        // least 1 pixel wide: width 200 and 50 values give 4-pixel columns.
        float image_width = assetDuration * scale;
        float image_height = rect.bottom - rect.top;
        float xStart = rect.left;
        float xOffset = Math.max(image_width / meterValues.size(), 1);

        linePaint.setStrokeWidth(xOffset);
        linePaint.setAlpha(alpha);
        int meterIndex;
        for (float x = 0.f; x < image_width; x+=xOffset) {
            meterIndex = (int)(x * meterValues.size() / image_width);
            if(meterIndex >= meterValues.size()){
                break;
            }
            float peak = meterValues.get(meterIndex) * image_height;
            float topY = (image_height - peak) / 2;
            float botY = (image_height + peak) / 2;
            backgroundImageCanvas.drawLine(xStart, topY, xStart, botY, linePaint);
            xStart+=xOffset;
        }
    }

    @Override
    public boolean ready(){
        return true;
    }

    // Loading
    private void _loadAsset(){
        // Only marks the state; notifyAVAssetReady does the rest.
        this.setState(SEGMENT_STATE_LOADING);
    }

    // AVAsset callback
    @Override
    public void notifyAVAssetReady(int requestId, int status, int para) {
        super.notifyAVAssetReady(requestId, status, para);

        // Only a callback arriving in LOADING is handled; the state then moves to LOAD_ASSET_OK,
        // so later callbacks return here.
        if(this.getState() != SEGMENT_STATE_LOADING){
            return;
        }
        // A non-zero status is split into a missing file and any other load error; the state still
        // advances below.
        if(status != 0){
            File file = new File(this.file());
            if(!file.exists()){
                this.setFail(SEGMENT_FAIL_REASON_NOT_FOUND);
            }else{
                this.setFail(SEGMENT_FAIL_REASON_GENERAL);
            }
        }else {
            assetDuration = this.listener.segmentGetAVAudioAssetDuration(this);

            // A zero range means no length was set yet, so it takes the whole asset; otherwise the
            // existing range is re-applied.
            if(this.rangeDuration() == 0){
                this.setRangeDuration(assetDuration);
            } else {
                this.setRangeDuration(this.rangeDuration());
            }
            if(this.trimDuration() == 0){
                this.setTrimDuration(assetDuration);
            }
        }
        this.setState(SEGMENT_STATE_LOAD_ASSET_OK);
    }

    // Serializing
    @Override
    @SuppressWarnings("unchecked")
    public void saveToXml(XmlSerializer xmlSerializer) throws IOException{
        // Properties become attributes in map order; "Transition" is held back because
        // XmlSerializer needs every attribute written before a child element starts.
        xmlSerializer.startTag(null, "Segment");

        // extract transitions to last
        List<ArrayMap<String, Object>> transitions = null;
        for(int i =0; i< this.properties.size(); ++i){
            // write attributes
            String key = this.properties.keyAt(i);
            Object value = this.properties.valueAt(i);
            if(key.equals("Transition")){
                transitions = (List<ArrayMap<String, Object>>)value;
            }else{
                // The meter list is not a String, so it is written as its comma-joined form and
                // skipped when there is none.
                if(key.equals(VOICE_SEGMENT_METER_VALUES_KEY)){
                    String meterValuesString = _meterValuesString();
                    if(meterValuesString != null) {
                        xmlSerializer.attribute(null, key, meterValuesString);
                    }
                }else {
                    // Every other property must already be a String or this cast fails.
                    xmlSerializer.attribute(null, key, (String) value);
                }
            }
        }

        // write transitions
        if(transitions != null){
            xmlSerializer.startTag(null, "Transitions");
            for(ArrayMap<String, Object> transition : transitions){
                xmlSerializer.startTag(null, "Transition");

                // t_begin and t_end
                ArrayMap<String, Object> t_begin = null;
                ArrayMap<String, Object> t_end = null;
                // transition attributes
                for(int i =0; i< transition.size(); ++i){
                    String key = transition.keyAt(i);
                    Object value = transition.valueAt(i);
                    // TBegin and TEnd are nested maps, written as child elements only after all
                    // the plain transition attributes.
                    if(key.equals("TBegin")){
                        t_begin = (ArrayMap<String, Object>)value;
                    } else if(key.equals("TEnd")){
                        t_end = (ArrayMap<String, Object>)value;
                    } else {
                        xmlSerializer.attribute(null, key, (String)value);
                    }
                }
                // TBegin
                if(t_begin != null){
                    xmlSerializer.startTag(null, "TBegin");
                    for(int j =0; j< t_begin.size(); ++j){
                        String k = t_begin.keyAt(j);
                        Object v = t_begin.valueAt(j);
                        xmlSerializer.attribute(null, k, (String)v);
                    }
                    xmlSerializer.endTag(null, "TBegin");
                }
                // TEnd
                if(t_end != null){
                    xmlSerializer.startTag(null, "TEnd");
                    for(int j =0; j< t_end.size(); ++j){
                        String k = t_end.keyAt(j);
                        Object v = t_end.valueAt(j);
                        xmlSerializer.attribute(null, k, (String)v);
                    }
                    xmlSerializer.endTag(null, "TEnd");
                }

                xmlSerializer.endTag(null, "Transition");
            }
            xmlSerializer.endTag(null, "Transitions");
        }

        xmlSerializer.endTag(null, "Segment");
    }

    String _meterValuesString(){
        // Joins values with commas, e.g. [0.5, 0.7] gives "0.5,0.7", which meterValues() parses
        // back; an empty list gives "" and a missing one gives null.
        List<Float> meterValues = meterValues();
        if(meterValues != null){
            int i = 0;
            StringBuilder builder = new StringBuilder();
            for(Float v : meterValues){
                if(i != 0){
                    builder.append(',');
                }
                builder.append(v);
                i++;
            }
            return builder.toString();
        }
        return null;
    }
}
