package com.mirelia.android.cutecut;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CommonActicity
        implements MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener,
        Segment.SegmentListener,
        GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener,
        ResizableView.ResizableViewListener,
        ScrollableToolBar.ScrollableToolBarObserver,
        PopupSliderView.PopupSliderViewListener,
        PopupFontListView.PopupFontListViewListener,
        MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener,
        CanvasView.CanvasViewListener,
        MovableFontView.MovableFontViewListener,
        AudioRecordingView.AudioRecordingViewListener,
        PopupColorsView.PopupColorsViewListener,
        PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener,
        CustomTextureView.CustomTextureViewListener,
        RootLayout.OnMeasureListener,
        FullscreenControlView.FullscreenControlViewListener {


    private SoundPool soundPool;
    private int shutterSoundId;

    boolean recording;
    long recordTime;
    AudioRecordingView audioRecordingView;
    MediaRecorder soundRecorder;
    String soundFilePath;
    Handler soundUpdateMeterHandler;
    Runnable soundUpdateMeterRunnable;
    double pointerTimeOnRecord;
    ArrayList<Float> recordMeterValues;
    long updateMeterTick;
    AudioRecord audioRecord;
    String rawFilePath;
    int recordSampleRate;
    int soundBufferSize;
    boolean recordThreadRunning;

    CropView cropView;
    FrameLayout cropViewBackView;
    private TrackView currentTrackView;
    private Button doneButton;
    private EditAreaScrollView editAreaScrollView;
    private GutterAreaScrollView gutterAreaScrollView;
    private TrackView newEmptyTrackView;
    private ImageButton playPauseButton;
    private Button proButton;
    private ProjectManager projectManager;
    private String projectName;
    private RootLayout rootView;
    private float scale;
    private int screenWidth;
    private ImageButton settingsButton;
    private ImageButton shareButton;
    private CustomTextureView textureView;
    private ImageButton undoButton;
    private Util.Size videoSize;


    /**
     * Aligns the crop backdrop with the texture view. It fits the image into that view with its
     * aspect ratio kept, converted into root-layout coordinates.
     */
    void _adjustCropPosition(){
        if(cropView != null){
            cropViewBackView.setLayoutParams(Util.layoutParamsByFrame(Util.convertRect(new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight()), textureView, rootView)));
            Bitmap image = cropView.getImage();
            Util.Rect frame = Util.fitSizeInRect(image.getWidth(), image.getHeight(), new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight()));
            frame = Util.convertRect(frame, textureView, rootView);
            cropView.changeFrame(frame);
        }
    }

    /**
     * Without RECORD_AUDIO this only requests the permission, and recording does not start. When
     * permission is granted, the message view is shown first, and recording starts 200 ms later.
     */
    void _issueVoiceRecording() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            _showRecordingMessage();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _startRecord2();
                }
            }, 200);
        }
    }

    void _startRecord(){
        if(!recording){
            String dir = ProjectManager.projectDirectoryFromName(this, projectName);
            int index = 1;
            File file;
            // Picks the first sound-N file name that does not exist yet, starting at N = 1, so
            // earlier recordings in the project are never overwritten.
            do{
                file = new File(dir, String.format("sound-%d.m4a", index));
                ++index;
            } while (file.exists());

            soundFilePath = file.getAbsolutePath();
            soundRecorder = new MediaRecorder();
            soundRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            soundRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            soundRecorder.setOutputFile(soundFilePath);
            // The AMR-NB encoder is used inside an MPEG-4 container. MediaRecorder requires this
            // setter to be called after setOutputFormat.
            soundRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                soundRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            soundRecorder.start();
            recording = true;
            recordTime = System.currentTimeMillis();
            pointerTimeOnRecord = _newVoiceStartTime();
            recordMeterValues = new ArrayList<>(64);
            updateMeterTick = 0;

            soundUpdateMeterHandler = new Handler();
            soundUpdateMeterRunnable = new Runnable() {
                @Override
                public void run() {
                    _updateMeter();
                }
            };
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 50);
            Util.keepBacklightOn(this, true);
        }
    }

    void _stopRecord(){
        if(recording){
            soundRecorder.stop();
            soundRecorder.reset();
            soundRecorder.release();
            soundRecorder = null;
            recording = false;
            recordTime = 0;
            _hideRecordingMessage();
            if(editAreaScrollView.getEditingSegmentView() == null) {
                _newVoiceSegmentWithFile(soundFilePath, (float) pointerTimeOnRecord, recordMeterValues);
            }
            recordMeterValues = null;
            soundFilePath = null;
            pointerTimeOnRecord = 0;
            soundUpdateMeterRunnable = null;
            soundUpdateMeterHandler = null;
            Util.keepBacklightOn(this, false);
        }
    }

    void _startRecord2(){
        if(!recording){
            String dir = ProjectManager.projectDirectoryFromName(this, projectName);
            int index = 1;
            File file;
            do{
                file = new File(dir, String.format("sound-%d.wav", index));
                ++index;
            } while (file.exists());

            soundFilePath = file.getAbsolutePath();

            // The raw file shares the WAV file's index. index was already incremented past the
            // free slot, so index-1 is the number used for the .wav name.
            rawFilePath = dir+String.format("/sound-%d.pcm", index-1);

            recordSampleRate = 44100;

            // The buffer is the platform minimum for 44100 Hz mono 16-bit. The reader uses the
            // same value as its short-array length.
            soundBufferSize = AudioRecord.getMinBufferSize(recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, soundBufferSize);
            audioRecord.startRecording();
            recording = true;
            recordThreadRunning = true;
            recordTime = System.currentTimeMillis();
            pointerTimeOnRecord = _newVoiceStartTime();
            recordMeterValues = new ArrayList<>(64);
            updateMeterTick = 0;

            // This thread writes the PCM data, converts it to WAV, and then deletes the temporary
            // .pcm file. It clears recordThreadRunning only after all of that is done, and
            // _stopRecord2 waits on that flag.
            Thread recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    _writePCMDataToFile(rawFilePath);
                    _copyWaveFile(rawFilePath, soundFilePath);
                    File file = new File(rawFilePath);
                    if(file.exists()){
                        file.delete();
                    }
                    recordThreadRunning = false;
                }
            });


            recordThread.start();

            soundUpdateMeterHandler = new Handler();
            soundUpdateMeterRunnable = new Runnable() {
                @Override
                public void run() {
                    _updateMeter2();
                }
            };
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 50);
            Util.keepBacklightOn(this, true);
        }
    }

    /**
     * Stops capture and then blocks the calling thread until the writer thread has finished the
     * WAV file. The segment is built only after that, so it always points to a complete file.
     */
    void _stopRecord2(){
        if(recording){
            // recording is set false only after the AudioRecord is stopped and released. Until
            // then the writer loop may still be calling read on it.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            recording = false;
            recordTime = 0;

            // Polls every 50 ms. The meter values and the WAV file are complete only once this
            // loop exits.
            while(recordThreadRunning){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            _hideRecordingMessage();
            // The recording becomes a segment only when no segment is being edited. Otherwise the
            // file stays on disk without a segment.
            if(editAreaScrollView.getEditingSegmentView() == null) {
                _newVoiceSegmentWithFile(soundFilePath, (float) pointerTimeOnRecord, recordMeterValues);
            }
            recordMeterValues = null;
            soundFilePath = null;
            rawFilePath = null;
            pointerTimeOnRecord = 0;
            soundUpdateMeterRunnable = null;
            soundUpdateMeterHandler = null;
            Util.keepBacklightOn(this, false);
        }
    }

    /**
     * Runs on the record thread and loops until recording turns false on the UI thread. Each read
     * produces one meter value, the peak amplitude of that buffer.
     */
    void _writePCMDataToFile(String fileName){
        short[] audiodata = new short[soundBufferSize];
        DataOutputStream dos = null;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }catch(Exception e){
            e.printStackTrace();
        }
        long t = System.currentTimeMillis();
        int readsize = 0;
        double a = 0;
        int count = 0;
        while (recording){
            readsize = audioRecord.read(audiodata, 0, soundBufferSize);
            if (AudioRecord.ERROR_INVALID_OPERATION != readsize){
                for(int i = 0; i < readsize; ++i) {
                    try {
                        a = Math.max(a, Math.abs(audiodata[i]));
                        ++count;
                        // WAV samples are little-endian, but DataOutputStream writes big-endian,
                        // so each sample is byte-swapped first.
                        dos.writeShort(Short.reverseBytes(audiodata[i]));
                    }catch(IOException e){
                        e.printStackTrace();
                        break;
                    }
                }
            }
            t = System.currentTimeMillis();
            Log.d("CC-Main", "Sound amplitude2["+System.currentTimeMillis()+"]: "+a);
            {
                // The peak is scaled to 0..1 against the 16-bit range. A peak of 16384 gives 0.5.
                recordMeterValues.add((float)(a / 32768.0));
            }
            a = 0;
            count = 0;
        }

        try {
            dos.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the raw PCM file in a WAV container. The header is written first, sized from the file
     * length on disk, so the PCM file must be fully closed before this runs.
     */
    void _copyWaveFile(String inFilename, String outFilename) {
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen = 0;
        long totalDataLen = totalAudioLen + 36;
        long longSampleRate = recordSampleRate;
        int channels = 1;
        // For 16-bit mono at 44100 Hz the byte rate is 16 * 44100 * 1 / 8 = 88,200 bytes per
        // second.
        long byteRate = 16 * recordSampleRate * channels / 8;

        byte[] data = new byte[1024];
        int bytesRead;

        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);

            // The length is taken after the writer has closed its stream. Reading it earlier would
            // leave buffered bytes out of the header sizes.
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;
            _writeWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

            while ((bytesRead = in.read(data)) != -1) {
                out.write(data, 0, bytesRead);
            }
            out.flush();
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the 44-byte canonical RIFF/WAVE header for PCM. Every multi-byte field is
     * little-endian, low byte first, which is why each value is split with successive 8-bit
     * shifts.
     */
    void _writeWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate)throws IOException{
        byte[] header = new byte[44];
        header[0] = 'R';    // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';

        // RIFF chunk size counts everything after these 8 bytes: 36 header bytes plus the audio
        // data. For 10,000 data bytes this is 10,036.
        header[4] = (byte) (totalDataLen & 0xff);
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);

        header[8] = 'W';    // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';   // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';

        header[16] = 16;    // fmt chunk size
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;     // PCM
        header[21] = 0;
        header[22] = (byte)channels;
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate>>8) & 0xff);
        header[26] = (byte) ((longSampleRate>>16) & 0xff);
        header[27] = (byte) ((longSampleRate>>24) & 0xff);

        long byteRateLong = byteRate;
        header[28] = (byte) ((byteRateLong) & 0xff);
        header[29] = (byte) ((byteRateLong>>8) & 0xff);
        header[30] = (byte) ((byteRateLong>>16) & 0xff);
        header[31] = (byte) ((byteRateLong>>24) & 0xff);
        // Block align is fixed at 2 bytes, one 16-bit sample per frame. It matches the mono
        // recording, but it would not track a change to the channels argument.
        header[32] = (byte) (2 * 16 / 8);
        header[33] = 0;
        header[34] = 16; // bitsPerSample
        header[35] = 0;

        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Data chunk size is the raw PCM byte count. A 2-second mono take at 44100 Hz is 2 * 44100
        // * 2 = 176,400 bytes.
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    /**
     * Polled about every 25 ms while recording. A meter value is stored on every second tick,
     * roughly every 50 ms, and the elapsed-time label is refreshed every 20th tick, about every
     * 0.5 s.
     */
    void _updateMeter(){
        if(recording){
            int v = soundRecorder.getMaxAmplitude();
            Log.d("CC-Main", "Sound amplitude["+System.currentTimeMillis()+"]: "+v);
            if(updateMeterTick % 2 == 0) {
                // getMaxAmplitude returns the peak since the last call, so dividing by
                // Short.MAX_VALUE maps it to about 0..1.
                recordMeterValues.add(v / (float)(Short.MAX_VALUE));
            }
            if(updateMeterTick % 20 == 0) {
                _showRecordingMessage();
            }
            ++updateMeterTick;
            // Reposts itself only while recording. The chain ends on the first tick after
            // recording turns false.
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 25);
            long currentTime = System.currentTimeMillis();
            double duration = (currentTime - recordTime) / 1000.0;
            // Keeps the edit area scrolled to the point where recorded audio currently ends, which
            // is the start time plus the elapsed time.
            double t = duration + pointerTimeOnRecord;
            _scrollEditAreaToTime((float) t, false);
        }
    }

    void _updateMeter2(){
        if(recording){
            if(updateMeterTick % 20 == 0) {
                _showRecordingMessage();
            }
            ++updateMeterTick;
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 25);
            long currentTime = System.currentTimeMillis();
            double duration = (currentTime - recordTime) / 1000.0;
            double t = duration + pointerTimeOnRecord;
            _scrollEditAreaToTime((float) t, false);
        }
    }

    void _showRecordingMessage(){
        if(audioRecordingView == null){
            audioRecordingView = AudioRecordingView.showAudioRecordingViewInLayout(this, rootView, this);
            audioRecordingView.updateTime(0);
        }
        // recordTime is 0 when no recording is in progress. In that case the view keeps showing 0
        // instead of an elapsed time.
        if(recordTime > 0) {
            long currentTime = System.currentTimeMillis();
            float duration = (currentTime - recordTime) / 1000.0f;
            audioRecordingView.updateTime(duration);
        }
    }

    void _hideRecordingMessage(){
        if(audioRecordingView != null){
            audioRecordingView.dismiss();
            audioRecordingView = null;
        }
    }

    // Start time for a new voice segment: the pointer time, but not before the end of the current track's segments
    float _newVoiceStartTime(){
        // The start is moved past existing segments on an occupied track so the new voice segment
        // does not overlap them. It is then clamped to be no earlier than 0.
        float t = _currentPointerTime();
        if(currentTrackView != newEmptyTrackView){
            float endTime = currentTrackView.startTimeForAddSegment();
            if(t < endTime){
                t = endTime;
            }
            _scrollEditAreaToTime(t, true);
        }
        if(t < 0){
            t = 0;
        }

        return t;
    }

    /**
     * Adds the recorded file as a VOICE segment on the current track. An undo point is pushed
     * before any change.
     */
    void _newVoiceSegmentWithFile(String filePath, float startTime, List<Float> meterValues){
        if (newEmptyTrackView != null) {
            TrackView trackView = currentTrackView;
            _addUndo();
            {
                if(Util.compareTime(startTime, _currentPointerTime(), 0.01f) != 0) {
                    _scrollEditAreaToTime(startTime, true);
                }
                Segment segment = new VoiceSegment(filePath, startTime, meterValues, this);
                segment.setListener(this);
                SegmentView segmentView = trackView.addSegment(segment);
                segmentView.setSegment(segment);
                segment.setTrackId((int)(trackView.getTag()));
                segmentView.updateSegmentWithScale(scale, true);
                trackView.setType("VOICE");
                gutterAreaScrollView.setButtonType((int)(trackView.getTag()), "VOICE");
                if (segment != null) {
                    projectManager.addSegment(segment, segmentView);
                    editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                    // Once a voice segment is placed on the empty track, that track is no longer
                    // empty, so a new empty segment is added to replace it.
                    if(trackView == newEmptyTrackView){
                        _addEmptySegment();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _showTipForSegmentOperation();
                            }
                        }, 50);
                    }
                }
            }
        }
    }

    void _setNavigationRightBarButtonItemAsDone(){
        proButton.setVisibility(View.INVISIBLE);
        undoButton.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        playPauseButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        Util.autoSizeTextInButton(doneButton.getText().toString(), doneButton, doneButton.getMeasuredWidth(), getResources().getDimensionPixelSize(R.dimen.titlebar_button_text_size));
    }

    void _setNavigationRightBarButtonItemAsNormal(){
        _showHideProButton();
        undoButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
    }


    void _playShutterSound(){
        if(soundPool == null){
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC,0);
            shutterSoundId = soundPool.load(this, R.raw.shutter, 1);
        }
        // A load result of 0 means loading failed, so no sound is played. The sound may still be
        // loading on the first call.
        if(shutterSoundId != 0){
            soundPool.play(shutterSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Export size by orientation and resolution mode. Mode 2 is square 640 and mode 1 is 16:9 at
     * 1080p or 720p, depending on Segment.compatibleWith1080P. Any other mode is 4:3 at 640x480.
     */
    Util.Size _videoSizeForExport(){
        boolean big = Segment.compatibleWith1080P();
        Util.Size videoSize;
        if(projectManager.isLandscape()){
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(big){
                    videoSize = new Util.Size(1920, 1080);
                }else {
                    videoSize = new Util.Size(1280, 720);
                }
            }else{
                videoSize = new Util.Size(640, 480);
            }
        }else{
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(big) {
                    videoSize = new Util.Size(1080, 1920);
                }else {
                    videoSize = new Util.Size(720, 1280);
                }
            }else{
                videoSize = new Util.Size(480, 640);
            }
        }

        return videoSize;
    }

    /**
     * Gives the same aspect ratios as the export sizes. Portrait uses the inverse ratio, for
     * example 9/16 instead of 16/9.
     */
    float _videoSizeRatio(){
        float ratio;
        if(projectManager.isLandscape()){
            if(projectManager.getResolution() == 2){
                ratio = 1;
            }else if(projectManager.getResolution() == 1){
                ratio = 16.0f / 9.0f;
            }else{
                ratio = 4.0f / 3.0f;
            }
        }else{
            if(projectManager.getResolution() == 2){
                ratio = 1;
            }else if(projectManager.getResolution() == 1){
                ratio = 9.0f / 16.0f;
            }else{
                ratio = 3.0f / 4.0f;
            }
        }

        return ratio;
    }

    /**
     * Preview size, smaller than the export size. 16:9 uses 960x540 on screens at least 1080 px
     * wide, and 640x360 otherwise.
     */
    void _updateVideoSize(){
        if(projectManager.isLandscape()){
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(screenWidth < 1080) {
                    videoSize = new Util.Size(640, 360);
                }else{
                    videoSize = new Util.Size(960, 540);
                }
            }else{
                videoSize = new Util.Size(640, 480);
            }
        }else{
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(screenWidth < 1080) {
                    videoSize = new Util.Size(360, 640);
                }else{
                    videoSize = new Util.Size(540, 960);
                }
            }else{
                videoSize = new Util.Size(480, 640);
            }

        }
    }

    void _showHowToInstallUserFont(){
        Util.showAlertMessage(this, R.string.main_install_custom_fonts_help_title, R.string.main_install_custom_fonts_help_text);
    }
}
