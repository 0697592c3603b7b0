/*
 * Holds one video project in memory and on disk: an ordered list of segments with a parallel list
 * of their views, plus project-wide properties. The segment methods keep a segment and its view at
 * the same index in the two lists. Static helpers build the folder layout: a product folder
 * holding Projects/<name>/ with project.xml, properties.xml and a history folder. Segments
 * round-trip through XML, and loading returns one map per segment for the caller to rebuild from.
 * Undo writes snapshots into history files registered with an UndoManager, and undo() reads back
 * and deletes the file the manager hands back.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.Xml;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProjectManager {

    private static final String LOG_TAG = "CC-ProjectManager";

    private static final String PRODUCT_DIR_NAME = "MovieVideoEditor";
    private static final String PROJECTS_DIR_NAME = "Projects";
    /**
     * %03d pads to at least three digits: 7 gives project007.xml, 1234 gives project1234.xml.
     */
    private static final String PROJECT_HISTORY_FILENAME_FORMAT = "project%03d.xml";
    private static final String EXPORT_DIR_NAME = "Videos";
    public static final String PROJECT_FILENAME = "project.xml";
    public static final String PROPERTIES_FILENAME = "properties.xml";
    public static final String APPLE_PROJECT_FILENAME = "project.plist";
    public static final String APPLE_PROPERTIES_FILENAME = "properties.plist";
    public static final String ARCHIVE_PROJECT_FILE_EXTENSION = "cutecutproject";
    /**
     * Default version set by the constructor; loadProperties replaces it with the stored value
     * when present.
     */
    public static final float MAX_SUPPORT_PROJECT_VERSION_NUMBER = 3.0f;

    /**
     * The methods here pair index i of this list with index i of views; addSegment keeps it
     * ordered by trackId, then range start.
     */
    private List<Segment> segments;
    private List<SegmentView> views;
    private String currentName;
    private float version;
    private int resolution;
    private boolean landscape;
    private float frameRate;
    private float duration;
    private float scale;
    private boolean fixCoverImage;
    private float imageScale;
    private int backgroundColor;
    private boolean hardwareAcceleration;
    private boolean edit;
    /**
     * The segment-list methods below set this to true directly, bypassing setModified, so those
     * changes alone do not raise everModified.
     */
    private boolean modified;
    /**
     * Becomes true on the first setModified(true) and no method here resets it.
     */
    private boolean everModified;
    private UndoManager undoManager;

    public ProjectManager()
    {
        segments = Collections.synchronizedList(new ArrayList<Segment>());
        views = Collections.synchronizedList(new ArrayList<SegmentView>());
        undoManager = new UndoManager();

        // Defaults go through the setters rather than the fields so duration, scale and image
        // scale also reach Segment's static setters.
        setVersion(MAX_SUPPORT_PROJECT_VERSION_NUMBER);
        setResolution(1);
        setLandscape(true);
        setFrameRate(30.0f);
        setDuration(0.0f);
        setScale(1.0f);
        setFixCoverImage(false);
        setImageScale(1.0f);
        setEdit(false);
        // ARGB int: alpha 0xff is fully opaque and zero RGB is black; saveProperties writes it
        // back as #ff000000.
        setBackgroundColor(0xff000000);
        setHardwareAcceleration(true);
        // Called with false, so everModified stays false for a fresh project.
        setModified(false);
    }

    /**
     * Returns the internal list itself, so changes made through it skip the paired views list and
     * the modified flag.
     */
    public List<Segment> getSegments() {
        return segments;
    }

    public String getCurrentName() {
        return currentName;
    }
    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public float getVersion() {
        return version;
    }
    public void setVersion(float version) {
        this.version = version;
    }

    public int getResolution() {
        return resolution;
    }
    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public boolean isLandscape() {
        return landscape;
    }
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public float getFrameRate() {
        return frameRate;
    }
    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public float getDuration() {
        return duration;
    }
    public void setDuration(float duration) {
        this.duration = duration;
        // Also passed to Segment's static setter, so the value is held at class level rather than
        // per segment; updateDuration assigns the field without this call.
        Segment.setCurrentDuration(duration);
    }

    public float getScale() {
        return scale;
    }
    public void setScale(float scale) {
        this.scale = scale;
        // Scale likewise goes to Segment's static setter.
        Segment.setCurrentScale(scale);
    }

    public boolean isFixCoverImage() {
        return fixCoverImage;
    }
    public void setFixCoverImage(boolean fixCoverImage) {
        this.fixCoverImage = fixCoverImage;
    }

    public float getImageScale() {
        return imageScale;
    }
    public void setImageScale(float imageScale) {
        this.imageScale = imageScale;
        // Also pushed to Segment; doubleImageScale and halfImageScale change the field directly
        // instead.
        Segment.setImageScale(imageScale);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }
    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public boolean isEdit() {
        return edit;
    }
    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isModified() {
        return modified;
    }
    /**
     * Logs only when the flag actually flips; true also latches everModified, while false leaves
     * everModified untouched.
     */
    public void setModified(boolean modified) {
        if (this.modified != modified) {
            Log.d(LOG_TAG, "modified = " + modified);
        }
        this.modified = modified;
        if (modified) {
            this.everModified = true;
        }
    }

    public boolean isEverModified() {
        return everModified;
    }

    /**
     * Uses MovieVideoEditor under external storage when it is writable, otherwise the app's
     * private files folder. mkdir creates only the last level. An empty string means the folder
     * couldn't be made, and the two subfolder helpers pass that empty result on.
     */
    public static String productDirectory(Context context)
    {
        File mediaStorageDir;
        if (Util.isExternalStorageWritable()) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory(), PRODUCT_DIR_NAME);
        } else {
            mediaStorageDir = context.getFilesDir();
        }
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                Log.e(LOG_TAG, "Cannot create product directory: " + mediaStorageDir.getAbsolutePath());
                return "";
            }
        }
        return mediaStorageDir.getAbsolutePath();
    }

    /**
     * Videos subfolder of the product folder, created on demand; an empty string if either level
     * is missing and can't be created.
     */
    public static String exportDirectory(Context context)
    {
        String directory = productDirectory(context);
        if (directory.length() <= 0) {
            return "";
        }
        File mediaStorageDir = new File(directory, EXPORT_DIR_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                Log.e(LOG_TAG, "Cannot create export directory: " + mediaStorageDir.getAbsolutePath());
                return "";
            }
        }
        return mediaStorageDir.getAbsolutePath();
    }

    /**
     * Same pattern with the Projects subfolder; every per-project path below is built on this
     * result.
     */
    public static String projectsDirectory(Context context)
    {
        String directory = productDirectory(context);
        if (directory.length() <= 0) {
            return "";
        }
        File mediaStorageDir = new File(directory, PROJECTS_DIR_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                Log.e(LOG_TAG, "Cannot create project directory: " + mediaStorageDir.getAbsolutePath());
                return "";
            }
        }
        return mediaStorageDir.getAbsolutePath();
    }

    /**
     * Only builds a path string; nothing is created here, which is why saveSegments and addUndo
     * call mkdirs themselves.
     */
    public static String projectDirectoryFromName(Context context, String projectName)
    {
        return projectsDirectory(context) + "/" + projectName;
    }

    public static String projectFileFromName(Context context, String projectName)
    {
        return projectDirectoryFromName(context, projectName) + "/" + ProjectManager.PROJECT_FILENAME;
    }

    public static String projectAppleFileFromName(Context context, String projectName)
    {
        return projectDirectoryFromName(context, projectName) + "/" + ProjectManager.APPLE_PROJECT_FILENAME;
    }

    public static String propertiesFileFromName(Context context, String projectName)
    {
        return projectDirectoryFromName(context, projectName) + "/" + ProjectManager.PROPERTIES_FILENAME;
    }

    public static String propertiesAppleFileFromName(Context context, String projectName)
    {
        return projectDirectoryFromName(context, projectName) + "/" + ProjectManager.APPLE_PROPERTIES_FILENAME;
    }

    /**
     * Undo snapshots go in a history folder inside the project folder; resetUndo removes this
     * whole folder.
     */
    public static String projectHistoryDirectoryFromName(Context context, String projectName)
    {
        return projectsDirectory(context) + "/" + projectName + "/history";
    }

    /**
     * For number 3 this yields .../<name>/history/project003.xml.
     */
    public static String projectHistoryFileFromName(Context context, String projectName, int number)
    {
        return projectHistoryDirectoryFromName(context, projectName) + "/" + String.format(PROJECT_HISTORY_FILENAME_FORMAT, number);
    }

    /**
     * Inserts so the list stays ordered by trackId, then rangeStart, putting the view at the same
     * index. The first loop finds pos, the index of the first segment on a higher track; if one
     * exists, the inner scan inserts before the first same-track segment starting later, else at
     * pos. Example: [(0,0),(0,5),(1,2)] as (track,start) plus (0,3) gives pos 2, and the scan
     * stops at (0,5), inserting at index 1.
     */
    public void addSegment(Segment segment, SegmentView view)
    {
        int trackId = segment.trackId();
        float start = segment.rangeStart();
        int pos = 0;
        int i = 0;

        // sort segments: order by trackId first, then by start
        for (Segment seg : segments) {
            if (trackId < seg.trackId()) {
                for (Segment seg2 : segments) {
                    if (trackId == seg2.trackId() && start < seg2.rangeStart()) {
                        // Each insertion returns at once, so the for-each iterator is never
                        // advanced over the list it just changed.
                        segments.add(i, segment);
                        views.add(i, view);
                        modified = true;
                        return;
                    }
                    ++i;
                }
                segments.add(pos, segment);
                views.add(pos, view);
                modified = true;
                return;
            }
            ++pos;
        }
        // Reached only when no segment is on a higher track; i is still 0 because the inner scan
        // never ran. Adding (1,1) to the example list stops at (1,2) and inserts at index 2.
        for (Segment seg : segments) {
            if (trackId == seg.trackId() && start < seg.rangeStart()) {
                segments.add(i, segment);
                views.add(i, view);
                modified = true;
                return;
            }
            ++i;
        }

        // No later same-track segment and no higher track, so the pair goes at the end; this also
        // covers an empty list.
        segments.add(segment);
        views.add(view);
        modified = true;
    }

    /**
     * Appends without any ordering check; the caller must supply segments already in track/start
     * order if that order matters.
     */
    public void addSegmentInSort(Segment segment, SegmentView view)
    {
        segments.add(segment);
        views.add(view);
        modified = true;
    }

    /**
     * Matches by reference to find the index i the paired view occupies, then removes both; a
     * segment not in the list changes nothing and leaves modified as it was.
     */
    public void removeSegment(Segment segment)
    {
        int i = 0;
        for (Segment seg : segments) {
            if (seg == segment) {
                segments.remove(segment);
                views.remove(i);
                modified = true;
                // Breaking right after the removal keeps the loop from advancing its iterator over
                // the changed list.
                break;
            }
            ++i;
        }
    }

    public void removeSegmentAtIndex(int idx)
    {
        // Out-of-range indices are ignored.
        if (idx >= 0 && idx < segments.size()) {
            segments.remove(idx);
            views.remove(idx);
            modified = true;
        }
    }

    /**
     * Marks modified even when the lists were already empty.
     */
    public void removeAllSegments()
    {
        segments.clear();
        views.clear();
        modified = true;
    }

    /**
     * Moves every segment to track 0 without re-sorting or setting modified, so the list keeps its
     * old track order.
     */
    public void resetAllSegmentsTrack()
    {
        for (Segment segment : segments) {
            segment.setTrackId(0);
        }
    }

    /**
     * Renumbers a track in place; the list is not re-sorted, so any order change the new id
     * implies is left to the caller.
     */
    void changeAllSegmentsWithTrack(int oldTrackId, int newTrackId)
    {
        for (Segment segment : segments) {
            if (segment.trackId() == oldTrackId) {
                segment.setTrackId(newTrackId);
            }
        }
    }

    /**
     * Counts ready segments; if infoArray is given it must hold at least two ints and receives
     * {ready, total}. With three segments of which two are ready it gets {2, 3} and false is
     * returned; an empty project returns true.
     */
    public boolean allReady(int[]infoArray)
    {
        int i = 0;
        int j = 0;
        int cnt = segments.size();
        for (Segment segment : segments) {
            if (segment.ready()) {
                ++i;
            }
            ++j;
        }
        if (infoArray != null) {
            infoArray[0] = i;
            infoArray[1] = j;
        }
        if (i < cnt) {
            return false;
        }
        return true;
    }

    public int count()
    { // segment count
        return segments.size();
    }

    public Segment segmentAtIndex(int idx)
    {
        // Returns null rather than throwing for an index outside the list.
        if (idx >= 0 && idx < segments.size()) {
            return segments.get(idx);
        }
        return null;
    }

    /**
     * Linear search comparing each uid() with equals, so every segment's uid must be non-null; -1
     * when none matches.
     */
    public int segmentIndexByUid(String uid)
    {
        for (int i = 0; i < segments.size(); ++i) {
            Segment segment = segments.get(i);
            if (segment.uid().equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A segment matches on either of its two AV ids; the first match in list order wins, -1 if
     * none.
     */
    public int segmentIndexByAVId(int avid)
    {
        for (int i = 0; i < segments.size(); ++i) {
            Segment segment = segments.get(i);
            if (segment.getAvId() == avid || segment.getAvId2() == avid) {
                return i;
            }
        }
        return -1;
    }

    public SegmentView segmentViewAtIndex(int idx)
    {
        if (idx >= 0 && idx < views.size()) {
            return views.get(idx);
        }
        return null;
    }

    public SegmentView segmentViewBySegment(Segment segment)
    {
        // indexOf gives -1 for a segment not in the list, which segmentViewAtIndex turns into
        // null.
        int idx = segments.indexOf(segment);
        return segmentViewAtIndex(idx);
    }

    /**
     * Replaces only the view; the segment at that index stays, so keeping the pair consistent is
     * up to the caller. Out-of-range indices are ignored.
     */
    public void replaceSegmentViewAtIndex(SegmentView segmentView, int idx)
    {
        if (idx >= 0 && idx < views.size()) {
            views.set(idx, segmentView);
        }
    }

    /**
     * Counterpart that replaces only the segment; the view at that index stays in place.
     */
    void replaceSegmentAtIndex(Segment segment, int idx)
    {
        if (idx >= 0 && idx < segments.size()) {
            segments.set(idx, segment);
        }
    }

    /**
     * Only segments whose type is "MOVIE" count. Movies over 0-4 s and 6-8 s give 8; with none it
     * returns 0.
     */
    public float startTimeForAddMovieSegment()
    {
        // get largest end time of all MOVIE segments
        float time = 0.0f;
        for (Segment segment : segments) {
            if (segment.type().equals("MOVIE")) {
                float endTime = segment.rangeStart() + segment.rangeDuration();
                if (endTime > time) {
                    time = endTime;
                }
            }
        }
        return time;
    }

    /**
     * Writes the first AV id of each visual segment into avIndies in list order and returns how
     * many were written; the array must be at least that long or the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getAllVisualSegmentsAVIndex(int[]avIndies)
    {
        int i = 0;
        for (Segment segment : segments) {
            if (segment.isVisual()) {
                avIndies[i] = segment.getAvId();
                ++i;
            }
        }
        return i;
    }

    /**
     * Duration becomes the latest end among segments with positive length; zero-length segments
     * are skipped even when they start later. Ends at 5 and 9 give 9; an empty list gives 0.
     */
    public void updateDuration()
    {
        float time = 0;
        for (Segment segment : segments) {
            if (segment.rangeStart() + segment.rangeDuration() > time) {
                if (segment.rangeDuration() > 0.0) {
                    time = segment.rangeStart() + segment.rangeDuration();
                }
            }
        }
        duration = time;
    }

    /**
     * Doubles the image scale within 0.125 to 1 and saves properties at once: 0.375 becomes 0.75,
     * while 0.75 would become 1.5 and is clamped to 1. At 1 or above nothing changes and nothing
     * is saved.
     */
    void doubleImageScale(Context context, String projectName)
    {
        if (imageScale >= 1.0) {
            return;
        }

        imageScale = imageScale * 2.0f;
        if (imageScale > 1.0) {
            imageScale = 1.0f;
        }

        saveProperties(context, projectName);
    }

    /**
     * Halves with the same bounds: 0.25 becomes 0.125, 0.2 would become 0.1 and is clamped to
     * 0.125; at 0.125 or below nothing is saved.
     */
    void halfImageScale(Context context, String projectName)
    {
        if (imageScale <= 0.125) {
            return;
        }

        imageScale = imageScale / 2.0f;
        if (imageScale < 0.125) {
            imageScale = 0.125f;
        }

        saveProperties(context, projectName);
    }

    /**
     * The edit flag is written to properties.xml straight away together with all other properties.
     */
    void enterEdit(Context context, String projectName)
    {
        edit = true;
        saveProperties(context, projectName);
    }

    void exitEdit(Context context, String projectName)
    {
        edit = false;
        saveProperties(context, projectName);
    }

    public int segmentNumberAtTrack(int trackId)
    {
        int nb = 0;
        for (Segment seg : segments) {
            if (seg.trackId() == trackId) {
                ++nb;
            }
        }
        return nb;
    }

    /**
     * Returns the view of the first segment on the track whose range, start inclusive and end
     * exclusive, contains time: for start 2 and duration 3, time 2 matches and time 5 doesn't. i
     * follows the segment index so the paired view is picked; null if nothing matches.
     */
    public SegmentView segmentViewContainsTime(float time, int trackId)
    {
        SegmentView result = null;
        int i = 0;
        for (Segment seg : segments) {
            if (seg.trackId() == trackId) {
                if (time >= seg.rangeStart() && time < seg.rangeStart() + seg.rangeDuration()) {
                    result = views.get(i);
                    break;
                }
            }
            ++i;
        }
        return result;
    }

    /**
     * Sets activation to enabled on every view except the one whose segment is exceptSegment; a
     * null exceptSegment affects each view with a non-null segment.
     */
    public void enableDisableSegmentViews(boolean enabled, Segment exceptSegment, boolean doAnimation)
    {
        for (SegmentView view : views) {
            if (view.getSegment() != exceptSegment) {
                view.setActivatedWithAnimation(enabled, false);
            }
        }
    }

    /**
     * Parses project.xml with a pull parser and hands each Segment start tag to
     * Segment.loadFromXml, collecting one map per segment in file order; other tags are passed
     * over. Any exception, a missing file included, is logged and null returned, while a file with
     * no segments gives an empty list.
     */
    public List<ArrayMap<String, Object> > loadSegments(Context context, String projectName)
    {
        String filename = projectFileFromName(context, projectName);
        List<ArrayMap<String, Object>> array = new ArrayList<ArrayMap<String, Object>>();
        FileInputStream fis;

        try {
            fis = new FileInputStream(filename);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "utf-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("Segment")) {
                            ArrayMap<String, Object> dict = Segment.loadFromXml(parser);
                            array.add(dict);
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Project segments load exception: " + e.getMessage());
            array = null;
        }

        return array;
    }

    /**
     * Ensures the project folder exists, then writes the segments under a Project root in list
     * order, so reloading keeps that order. Returns 0 only when the folder can't be created;
     * errors while writing are logged and 1 is still returned.
     */
    public int saveSegments(Context context, String projectName)
    {
        File mediaStorageDir = new File(projectDirectoryFromName(context, projectName));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return 0;
            }
        }
        String filename = projectFileFromName(context, projectName);
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filename);
            serializer.setOutput(out, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Project");
            for (Segment segment : segments) {
                segment.saveToXml(serializer);
            }
            serializer.endTag(null, "Project");
            serializer.endDocument();
            serializer.flush();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Project segments save exception: " + e.getMessage());
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 1;
    }

    /**
     * Reads the attributes of the Properties element through the setters, so duration and scales
     * also reach Segment. Absent attributes keep their current values and unknown names are
     * ignored. Returns false for a missing file, a parse error or an I/O error; a number or colour
     * that can't be parsed throws an unchecked exception that none of these catches handle, so it
     * reaches the caller.
     */
    public boolean loadProperties(Context context, String projectName)
    {
        String filename = propertiesFileFromName(context, projectName);
        FileInputStream fis;
        int error = 0;

        try {
            fis = new FileInputStream(filename);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "utf-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("Properties")) {
                            for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);

                                if (attributeName.equals("version")) {
                                    setVersion(Float.parseFloat(attributeValue));
                                }
                                else if (attributeName.equals("direction")) {
                                    // Stored as 1 for landscape; any other integer sets landscape
                                    // to false.
                                    setLandscape(Integer.parseInt(attributeValue) == 1);
                                }
                                else if (attributeName.equals("resolution")) {
                                    setResolution(Integer.parseInt(attributeValue));
                                }
                                else if (attributeName.equals("frameRate")) {
                                    setFrameRate(Float.parseFloat(attributeValue));
                                }
                                else if (attributeName.equals("fixCoverImage")) {
                                    setFixCoverImage(Integer.parseInt(attributeValue) == 1);
                                }
                                else if (attributeName.equals("duration")) {
                                    setDuration(Float.parseFloat(attributeValue));
                                }
                                else if (attributeName.equals("imageScale")) {
                                    // Clamped to the same 0.125 to 1 range: 2.0 becomes 1.0 and
                                    // 0.05 becomes 0.125.
                                    setImageScale(Float.parseFloat(attributeValue));
                                    if (imageScale > 1.0) {
                                        setImageScale(1.0f);
                                    }
                                    if (imageScale < 0.125) {
                                        setImageScale(0.125f);
                                    }
                                }
                                else if (attributeName.equals("edit")) {
                                    setEdit(Integer.parseInt(attributeValue) == 1);
                                }
                                else if (attributeName.equals("backgroundColor")) {
                                    // A value starting with '{' is read as {{r, g}, {b, a}} with
                                    // components from 0 to 1, each scaled by 255 and truncated:
                                    // {{1, 0.5}, {0, 1}} gives alpha 255, red 255, green 127, blue
                                    // 0. A braced value that doesn't match the pattern leaves the
                                    // colour unchanged; an empty value is ignored.
                                    if (attributeValue.length() > 0 && attributeValue.charAt(0) == '{') {
                                        Pattern pat = Pattern.compile("\\{\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\},[ ]*\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\}\\}");
                                        Matcher m = pat.matcher(attributeValue);
                                        if (m.matches() && m.groupCount() >= 4) {
                                            float r = Float.parseFloat(m.group(1));
                                            float g = Float.parseFloat(m.group(2));
                                            float b = Float.parseFloat(m.group(3));
                                            float a = Float.parseFloat(m.group(4));
                                            setBackgroundColor(Color.argb((int)(255.0f * a), (int)(255.0f * r), (int)(255.0f * g), (int)(255.0f * b)));
                                        }
                                    }
                                    else if (attributeValue.length() > 0) {
                                        // Handles the #AARRGGBB form that saveProperties writes,
                                        // as well as other strings Color.parseColor accepts.
                                        setBackgroundColor(Color.parseColor(attributeValue));
                                    }
                                }
                                else if (attributeName.equals("hw")) {
                                    setHardwareAcceleration(Integer.parseInt(attributeValue) == 1);
                                }
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }

            fis.close();
        }
        catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Project properties not found");
            error = 1;
        }
        catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "Project properties parse exception: " + e.getMessage());
            error = 2;
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Project properties load exception: " + e.getMessage());
            error = 3;
        }

        return error == 0;
    }

    /**
     * Writes all properties as attributes of one Properties element. The project folder isn't
     * created here, so it must already exist; if opening fails the error is logged and 1 is
     * returned regardless.
     */
    public int saveProperties(Context context, String projectName)
    {
        String filename = propertiesFileFromName(context, projectName);
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filename);
            serializer.setOutput(out, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Properties");
            serializer.attribute(null, "version", Float.toString(version));
            // Booleans go out as 1 or 0, matching the == 1 tests in loadProperties.
            serializer.attribute(null, "direction", Integer.toString(landscape ? 1 : 0));
            serializer.attribute(null, "resolution", Integer.toString(resolution));
            serializer.attribute(null, "frameRate", Float.toString(frameRate));
            serializer.attribute(null, "duration", Float.toString(duration));
            serializer.attribute(null, "fixCoverImage", Integer.toString(fixCoverImage ? 1 : 0));
            serializer.attribute(null, "imageScale", Float.toString(imageScale));
            serializer.attribute(null, "edit", Integer.toString(edit ? 1 : 0));
            // %08x prints the int as eight unsigned hex digits, so 0xff000000 becomes #ff000000
            // and reads back unchanged through Color.parseColor.
            serializer.attribute(null, "backgroundColor", String.format("#%08x", backgroundColor));
            serializer.attribute(null, "hw", Integer.toString(hardwareAcceleration ? 1 : 0));
            serializer.endTag(null, "Properties");
            serializer.endDocument();

        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Project properties save exception: " + e.getMessage());
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 1;
    }

    /**
     * True if any segment other than segmentToExclude has an asset whose last path component
     * equals assetPath; assetPath must be non-null, and a null segmentToExclude checks every
     * segment.
     */
    public boolean checkAssetRetainedInSegment(String assetPath, Segment segmentToExclude)
    {
        for (Segment segment : segments) {
            if (segment != segmentToExclude) {
                if (assetPath.equals(segment.lastPathComponentOfAsset())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only segments on the same track, with strict comparisons: equal starts or touching
     * edges are not overlaps. With the segment at 2-5, one at 4-6 overlaps (2 < 4 < 5) but one at
     * 5-7 doesn't; the segment itself, if in the list, has an equal start and never counts.
     */
    public boolean checkSegmentOverlappedInSameTrack(Segment segmentToCompare)
    {
        int trackId = segmentToCompare.trackId();
        float start = segmentToCompare.rangeStart();
        float end = segmentToCompare.rangeStart() + segmentToCompare.rangeDuration();
        for (Segment segment : segments) {
            if (trackId != segment.trackId()) {
                continue;
            }

            float start2 = segment.rangeStart();
            float end2 = segment.rangeStart() + segment.rangeDuration();

            if (start2 < start && start < end2) {
                return true;
            }
            if (start < start2 && start2 < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current segments to history/projectNNN.xml, NNN being the manager's current undo
     * count, then registers that file. Registration runs in finally once the stream closes,
     * whenever the file could be opened, so a snapshot is registered even when serialising failed
     * and false is returned. Returns false without writing if the history folder can't be made.
     */
    public boolean addUndo(Context context, String projectName)
    {
        String directory = projectHistoryDirectoryFromName(context, projectName);
        File mediaStorageDir = new File(directory);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return false;
            }
        }
        String filename = projectHistoryFileFromName(context, projectName, undoManager.undoCount());
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream out = null;
        boolean ret = true;

        try {
            out = new FileOutputStream(filename);
            serializer.setOutput(out, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Project");
            for (Segment segment : segments) {
                segment.saveToXml(serializer);
            }
            serializer.endTag(null, "Project");
            serializer.endDocument();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Undo project segments save exception: " + e.getMessage());
            ret = false;
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                    undoManager.addUndo(filename);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Same as addUndo but serialises the caller's list, so a state other than the current one can
     * be recorded.
     */
    boolean addUndoWithSegments(Context context, String projectName, List<Segment> mySegments) {
        String directory = projectHistoryDirectoryFromName(context, projectName);
        File mediaStorageDir = new File(directory);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return false;
            }
        }
        String filename = projectHistoryFileFromName(context, projectName, undoManager.undoCount());
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream out = null;
        boolean ret = true;

        try {
            out = new FileOutputStream(filename);
            serializer.setOutput(out, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Project");
            for (Segment segment : mySegments) {
                segment.saveToXml(serializer);
            }
            serializer.endTag(null, "Project");
            serializer.endDocument();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Undo project segments save exception: " + e.getMessage());
            ret = false;
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                    undoManager.addUndo(filename);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Asks the undo manager for a snapshot file, null meaning there is none, parses it like
     * loadSegments, then deletes it. The delete runs whether or not parsing succeeded, so a failed
     * read returns null after the file is removed.
     */
    public List<ArrayMap<String, Object> > undo()
    {
        String filename = undoManager.undo();
        if (filename == null) {
            return null;
        }
        List<ArrayMap<String, Object>> array = new ArrayList<ArrayMap<String, Object>>();
        FileInputStream fis;

        try {
            fis = new FileInputStream(filename);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "utf-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("Segment")) {
                            ArrayMap<String, Object> dict = Segment.loadFromXml(parser);
                            array.add(dict);
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Project segments load exception: " + e.getMessage());
            array = null;
        }

        File file = new File(filename);
        file.delete();

        return array;
    }

    /**
     * Deletes the whole history folder first, then resets the undo manager's record of files.
     */
    public void resetUndo(Context context, String projectName) {
        String directory = projectHistoryDirectoryFromName(context, projectName);
        Util.delete(new File(directory));
        undoManager.resetUndo();
    }

    String lastUndoFile(Context context, String projectName)
    {
        return null;
    }

    void loadUndos(Context context, String projectName)
    {
    }
}
