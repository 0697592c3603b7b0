package com.mirelia.android.cutecut;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.compat.views;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.jins.quinn.confix;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.musicpicker.MusicPickerActivity;
import java.io.File;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener, Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener, PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {
    private FrameLayout textureViewContainerLayout;
    private EditAreaScrollView editAreaScrollView;
    private GutterAreaScrollView gutterAreaScrollView;
    private TrackView currentTrackView;
    private TrackView newEmptyTrackView;
    private float scale;
    private CustomTextureView textureView;
    private String projectName;
    private ProjectManager projectManager;
    
    /**
     * Entry point for the Share action. It asks for an export quality and hands the chosen level
     * to _exportMovieWithLevel. The sharing flag stops a second dialog from opening while one is
     * already up.
     */
    void _doShare()
    {
        // A repeat tap while the quality dialog is open does nothing. The flag is cleared only by
        // a list choice or a cancel, in the two listeners below.
        if( sharing )
            return;
        sharing = true;
        String[] qualites;
        String human_high_quality = getString( R.string.main_export_quality_high_quality_text );
        
        // The four-item list (1080P, 720P, medium, low) is offered only when the device handles
        // 1080P and the project is landscape at resolution 1. _doExportMovieWithLevel tests the
        // same three conditions to pick its level table, so both places must change together.
        if( Segment.compatibleWith1080P() )
        {
            if( projectManager.getResolution() == 1 && projectManager.isLandscape() )
            {
                views.af();
				StringBuilder stringBuilder= new StringBuilder();
				stringBuilder.append( human_high_quality );
				stringBuilder.append(" (1080P)");
				
                String human_1080p_high_quality = stringBuilder.toString();
                StringBuilder stringBuilder8 = new StringBuilder();
				stringBuilder8.append( human_high_quality );
				stringBuilder8.append(" (720P)");
				
                String human_720p_high_quality = stringBuilder8.toString();
                String human_medium_quality = getString( R.string.main_export_quality_medium_quality_text );
                String human_low_quality = getString( R.string.main_export_quality_low_quality_text );
                
                // Position in this array plus one becomes the export level. For example, "720P" at
                // index 1 is exported as level 2.
                qualites = new String[] { human_1080p_high_quality, human_720p_high_quality, human_medium_quality, human_low_quality };
            } else {
                String human_medium_quality = getString( R.string.main_export_quality_medium_quality_text );
                String human_low_quality = getString( R.string.main_export_quality_low_quality_text );
				
                // In the three-item list, levels 1..3 mean high, medium and low. This is the
                // second switch in _doExportMovieWithLevel.
                qualites = new String[] { human_high_quality, human_medium_quality, human_low_quality };
            }
        } else {
            String human_medium_quality = getString( R.string.main_export_quality_medium_quality_text );
            String human_low_quality = getString( R.string.main_export_quality_low_quality_text );
			
            qualites = new String[] { human_high_quality, human_medium_quality, human_low_quality };
        }
        
        AlertDialogListAdapter exportQualityAdapter = new AlertDialogListAdapter( this, qualites );
        AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder( this );
		
        dialogBuilder2.setTitle( getString( R.string.main_export_quality_title ) ).setAdapter( exportQualityAdapter, new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which ) {
            // The flag is cleared before exporting so a later Share can open the dialog again. The
            // exporting flag guards against a second export instead.
            sharing = false;
            // Playback is paused before export so the preview renderer is not running during the
            // export session.
            _pauseIfPlaying();
            // which is 0-based and levels are 1-based. Picking the first row gives level 1.
            _exportMovieWithLevel( which + 1 );
        } } );
        // Cancelling the dialog must also clear the flag. Otherwise Share would stay blocked for
        // the rest of the session.
        dialogBuilder2.setOnCancelListener( new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
                sharing = false;
            }
        } );
        setThemeDialogExportiMove( this, dialogBuilder2 );
        views.af();
    }
    
    /**
     * True from the moment the quality dialog opens until a row is picked or the dialog is
     * cancelled.
     */
    boolean sharing;
    int exportLevel;
    private String exportingOutputFile;
    /**
     * Cache of finished export paths, indexed by level - 1. It is created with four slots, enough
     * for levels 1..4, and reset to null by _clearAllExportedMovieFiles.
     */
    String[] exportedOutputFiles;

    /**
     * Shows the saved file again if this level was already exported and the file still exists.
     * Otherwise it starts a new export. The level must be 1..4 or the cache lookup goes out of
     * bounds.
     */
    void _exportMovieWithLevel(final int level)
    {
        confix.loadAndshow(this, "las_export_finish_video");
        // Export cannot start while the renderer is busy. The call re-posts itself every 100 ms
        // until jniIsRenderIdle() reports idle, with no limit on retries.
        if ( !jniIsRenderIdle() )
        {
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() { public void run() {
                _exportMovieWithLevel(level);
            } }, 100 );
            return;
        } else {
            if ( exportedOutputFiles == null )
                exportedOutputFiles = new String[4];
            // exportingOutputFile is set here even for a level never exported, in which case it is
            // null. _doExportMovieWithLevel overwrites it with the real path.
            exportingOutputFile = exportedOutputFiles[ level - 1 ];
            boolean exportFinished = false;
            if ( exportingOutputFile != null )
            {
                File fo = new File( exportingOutputFile );
                // A cached path counts as done only if the file is still on disk. A deleted file
                // falls through to a fresh export.
                exportFinished = fo.exists();
            }
            if ( exportFinished )
            {
            	Log.d("showad", "onSuccess");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
                alertDialog.setTitle( getString( R.string.main_export_saved_to_album_success_title ) );
                String format = getString( R.string.main_export_saved_to_album_success_format_text );
                String message = String.format( format, exportingOutputFile );
                alertDialog.setMessage( message );
                alertDialog.setPositiveButton( R.string.main_export_done_text, null );
                alertDialog.setNegativeButton( R.string.main_export_share_text, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // The listener reads the field when it fires, not the value captured here,
                        // so it shares whatever exportingOutputFile holds at tap time.
                        MainActivity.this._showMovieSharingOptions( exportingOutputFile );
                    }
                } );
                setThemeDialogExportiMove( this, alertDialog );
                Log.d("showad", "onSuccess1");
            } else {
                // Blocks a second concurrent export session. Nothing shown here clears the flag,
                // so that must happen where the session ends.
                if ( !exporting )
                {
                    exporting = true;
                    // The preview surface is detached and dropped before exporting. Code that runs
                    // during export must expect textureView to be null.
                    textureViewContainerLayout.removeView( textureView );
                    textureView = null;
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append( getString( R.string.main_exporting_progress_text ) );
                    sb.append( "\n" );
                    // The remaining-time line starts as the placeholder "__:__", shown grey at 0.8
                    // size below the progress text.
                    String etr = getString( R.string.main_exporting_estimated_time_remaining_text ) + " - __:__";
                    SpannableString stringSpannableString = new SpannableString( etr );
                    stringSpannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, stringSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stringSpannableString.setSpan(new RelativeSizeSpan(0.8f), 0, stringSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append( stringSpannableString );
                    exportingProgressHUD = new SVProgressHUD( this );
                    // The Clear mask type is used for the export HUD, which starts at progress 0.
                    exportingProgressHUD.showWithProgress( sb, SVProgressHUD.SVProgressHUDMaskType.Clear);
                    exportingProgressHUD.getProgressBar().setProgress(0);
                    // Keeps the screen on for the length of the export.
                    Util.keepBacklightOn( this, true );
                    Handler handler = new Handler();
                    handler.postDelayed( new Runnable() { public void run() {
                        // The 200 ms delay lets the HUD appear and the texture view detach before
                        // the session starts.
                        _doExportMovieWithLevel(level);
                    } }, 200 );
				}
            }
        }
    }
    private SVProgressHUD exportingProgressHUD;
    private boolean exporting;
    private long exportingLastUpdateTime;
    private long exportingStartTime;
    GLExportRenderer glExportRenderer;

    /**
     * Picks output size, bitrates and audio format for the level, then starts the native export
     * session into the per-level file. While isRenderable() is true, it retries every 200 ms
     * instead of starting.
     */
    void _doExportMovieWithLevel(final int level)
    {
        if( isRenderable() )
        {
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() { public void run() {
                _doExportMovieWithLevel(level);
            } }, 200 );
            return;
        }
        
        // Saved before the session starts, so the export's later callbacks know which level is
        // being produced.
        exportLevel = level;
		
        exportingStartTime = System.currentTimeMillis();
        // 0 means no progress update has been made yet for this session.
        exportingLastUpdateTime = 0;
        // The file name depends only on the level, so a new export of the same level replaces the
        // previous file at that path.
        exportingOutputFile = _exportMovieFilePathWithLevel( level );
        // Width and height stay 0 if the level matches no case below. The audio and bitrate
        // defaults apply in that case too.
        int outputMovieWidth = 0;
        int outputMovieHeight = 0;
        // Bitrates are in bits per second. 10000 * 1000 is 10,000,000 bps, which is 10 Mbps.
        int outputMovieVideoBitrate = 10000 * 1000;
        int outputMovieSampleRate = 44100;
        int outputMovieAudioBitrate = 256000;
        int outputMovieAudioChannels = 2;
        
        // This is the same condition that built the four-item list in _doShare, so levels 1..4
        // here match 1080P, 720P, medium and low.
        if( Segment.compatibleWith1080P() && projectManager.getResolution() == 1 && projectManager.isLandscape() )
        {
            // 1080P or 720P
            switch ( level )
            {
                // 15000 * 1000 gives 15 Mbps for 1920 x 1080, stereo at 256 kbps.
                case 1:// High quality - 1080P
                    outputMovieWidth   =  1920;
                    outputMovieHeight  =  1080;
                    outputMovieVideoBitrate       = 15000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 256000;
                    outputMovieAudioChannels      = 2;
                    break;
                case 2: // 1280 x 720, high quality
                    outputMovieWidth   =  1280;
                    outputMovieHeight  =  720;
                    outputMovieVideoBitrate       = 10000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 256000;
                    outputMovieAudioChannels      = 2;
                    break;
                case 3: // 768 x 432, medium quality
                    outputMovieWidth   =  768;
                    outputMovieHeight  =  432;
                    outputMovieVideoBitrate       = 5000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 128000;
                    outputMovieAudioChannels      = 1;
                    break;
                case 4: // 640 x 360, low quality
                    outputMovieWidth   =  640;
                    outputMovieHeight  =  360;
                    outputMovieVideoBitrate       = 1000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 64000;
                    outputMovieAudioChannels      = 1;
                    break;
            }
        } else {
            // Three-item list: level 1 high, 2 medium, 3 low. A level 4 from this list matches no
            // case and leaves the size at 0 x 0.
            switch ( level )
            {
                case 1:
                    if ( projectManager.isLandscape() )
                    {
                        // Resolution 2 gives square output. Resolution 1 is a 16:9 shape here, and
                        // any other value falls to the last branch.
                        if( projectManager.getResolution() == 2 )
                        {
                            // On devices that handle 1080P, square high quality is 1280 x 1280.
                            // Otherwise it is limited to 960 x 960.
                            if(Segment.compatibleWith1080P()){
                                outputMovieWidth  = 1280;
                                outputMovieHeight = 1280;
                            } else {
                                outputMovieWidth  = 960;
                                outputMovieHeight = 960;
                            }
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth   = 1280;
                            outputMovieHeight  = 720;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else {
                            // The fallback resolution is 4:3, so 768 x 576 in landscape.
                            outputMovieWidth  =  768;
                            outputMovieHeight =  576;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        }
                    } else {
                        // portrait
                        if ( projectManager.getResolution() == 2 )
                        {
                            if(Segment.compatibleWith1080P()){
                                outputMovieWidth  = 1280;
                                outputMovieHeight = 1280;
                            } else {
                                outputMovieWidth  = 960;
                                outputMovieHeight = 960;
                            }
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else if ( projectManager.getResolution() == 1 ) {
                            // Portrait sizes swap the ratio. For example, 768 x 1366 is about
                            // 9:16.
                            outputMovieWidth   =  768;
                            outputMovieHeight  =  1366;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else {
                            outputMovieWidth   = 640;
                            outputMovieHeight  = 854;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        }
                    }
                    break;
                // Medium quality uses 5 Mbps video and mono audio at 128 kbps for every shape.
                case 2: // medium quality
                    if ( projectManager.isLandscape() )
                    {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth        = 640;
                            outputMovieHeight       = 640;
                            outputMovieVideoBitrate         = 5000 * 1000;
                            outputMovieSampleRate           = 44100;
                            outputMovieAudioBitrate         = 128000;
                            outputMovieAudioChannels        = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth        = 768;
                            outputMovieHeight       = 432;
                            outputMovieVideoBitrate         = 5000 * 1000;
                            outputMovieSampleRate           = 44100;
                            outputMovieAudioBitrate         = 128000;
                            outputMovieAudioChannels        = 1;
                        } else {
                            outputMovieWidth   = 640;
                            outputMovieHeight  = 480;
                            outputMovieVideoBitrate        = 5000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 128000;
                            outputMovieAudioChannels       = 1;
                        }
                    } else {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth  =  640;
                            outputMovieHeight =  640;
                            outputMovieVideoBitrate       = 5000 * 1000;
                            outputMovieSampleRate         = 44100;
                            outputMovieAudioBitrate       = 128000;
                            outputMovieAudioChannels      = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth        =  640;
                            outputMovieHeight       =  1138;
                            outputMovieVideoBitrate =  5000 * 1000;
                            outputMovieSampleRate   =  44100;
                            outputMovieAudioBitrate =  128000;
                            outputMovieAudioChannels = 1;
                        }  else {
                            outputMovieWidth   = 384;
                            outputMovieHeight  = 512;
                            outputMovieVideoBitrate        = 5000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 128000;
                            outputMovieAudioChannels       = 1;
                        }
                    }
                    break;
                // Low quality uses 1 Mbps video and mono audio at 64 kbps for every shape.
                case 3: // low quality
                    if ( projectManager.isLandscape() )
                    {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth  =  320;
                            outputMovieHeight =  320;
                            outputMovieVideoBitrate = 1000 * 1000;
                            outputMovieSampleRate    = 44100;
                            outputMovieAudioBitrate  = 64000;
                            outputMovieAudioChannels = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth   = 640;
                            outputMovieHeight  = 360;
                            outputMovieVideoBitrate        = 1000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 64000;
                            outputMovieAudioChannels       = 1;
                        } else {
                            outputMovieWidth  = 384;
                            outputMovieHeight = 288;
                            outputMovieVideoBitrate       = 1000 * 1000;
                            outputMovieSampleRate         = 44100;
                            outputMovieAudioBitrate       = 64000;
                            outputMovieAudioChannels      = 1;
                        }
                    } else {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth  =  320;
                            outputMovieHeight =  320;
                            outputMovieVideoBitrate       = 1000 * 1000;
                            outputMovieSampleRate         = 44100;
                            outputMovieAudioBitrate       = 64000;
                            outputMovieAudioChannels      = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth   =  384;
                            outputMovieHeight  =  682;
                            outputMovieVideoBitrate        = 1000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 64000;
                            outputMovieAudioChannels       = 1;
                        } else {
                            outputMovieWidth   = 256;
                            outputMovieHeight  = 342;
                            outputMovieVideoBitrate        = 1000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 64000;
                            outputMovieAudioChannels       = 1;
                        }
                    }
                    break;
            }
        }
        
        // The export renderer is sized to the chosen output. With no matching level that size is 0
        // x 0.
        glExportRenderer = new GLExportRenderer( outputMovieWidth, outputMovieHeight );
        jniStartExportingSession(
                                 outputMovieWidth,
                                 outputMovieHeight,
                                 outputMovieVideoBitrate,
                                 (int)projectManager.getFrameRate(),
                                 outputMovieSampleRate,
                                 outputMovieAudioChannels,
                                 outputMovieAudioBitrate,
                                 ( Util.isProPurchased( this ) ? 1:0),
                                 exportingOutputFile
                                 );
    }
    
    
    /**
     * Per-level output path inside the projects directory. For example, level 2 gives
     * <projectsDirectory>/export-2.mp4.
     */
    String _exportMovieFilePathWithLevel( final int level )
    {
        return ProjectManager.projectsDirectory(this) + String.format("/export-%d.mp4", level);
    }
    
    /**
     * Deletes every per-level export, levels 1..4, and drops the cache. After this, the next Share
     * always exports again instead of showing an old file.
     */
    void _clearAllExportedMovieFiles()
    {
        File f = new File( _exportMovieFilePathWithLevel( 1 ) );
        if ( f.exists() )
            f.delete();
        f = new File( _exportMovieFilePathWithLevel( 2 ) );
        if ( f.exists() )
            f.delete();
        f = new File( _exportMovieFilePathWithLevel( 3 ) );
        if ( f.exists() )
            f.delete();
        f = new File( _exportMovieFilePathWithLevel( 4 ) );
        if ( f.exists() )
            f.delete();
        // Without this reset, cached paths would remain. The existence check in
        // _exportMovieWithLevel would still force a re-export, though.
        exportedOutputFiles = null;
    }
    
    /**
     * Adds a picked movie (type 1), image (2) or music (3) at the pointer time. Nothing happens,
     * not even an undo step, unless both the current and the new-empty tracks exist.
     */
    void _openNewMedia(int type, String filePath, int musicID, String musicName, String musicArtist){
        float currentReferenceTime = _currentPointerTime();
        if ( newEmptyTrackView != null && currentTrackView != null )
        {
            SegmentView segmentView = null;
            MovieSegment movieSegment;
            Segment newSegment = null;
            float startTime=currentReferenceTime;
            TrackView addingSegmentToTrackView = currentTrackView;
            
            // The undo snapshot is taken before any track or segment changes, so undo restores the
            // state before the add.
            _addUndo();
            // A movie picked with musicID 1 is added as music. It is placed on the new empty
            // track, which also becomes the current track.
            if ( type == 1 && musicID == 1 )
            {// Add the movie as music on the new empty track
                type = 3;
                currentTrackView =  newEmptyTrackView;
                addingSegmentToTrackView = currentTrackView;
            }
            switch ( type )
            {
                case 1: // movie
                    if ( currentTrackView != newEmptyTrackView )
                    {
                        // On an existing track, the start is the later of the track's own add
                        // position and the pointer, so a new segment is placed no earlier than
                        // either.
                        startTime = currentTrackView.startTimeForAddSegment();
                        if ( currentReferenceTime > startTime )
                        {
                            startTime = currentReferenceTime;
                        }
                        // The 0.01 s nudge puts the view and seek just inside the new segment
                        // rather than on its boundary. A start of 0 is left as is.
                        _scrollEditAreaToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                        _seekToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                    } else {
                        // With two or more movie tracks, a movie picked onto the empty track goes
                        // to the first movie track, at the project's movie insert time.
                        if ( editAreaScrollView.numberOfMovieTrack() >= 2 )
                        {
                            addingSegmentToTrackView = editAreaScrollView.firstMovieTrack();
                            startTime = projectManager.startTimeForAddMovieSegment();
                            _scrollEditAreaToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                            _seekToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                        }
                    }
                    movieSegment = new MovieSegment( filePath, startTime, (MainActivity)this, UserHabits.getInstance(this) );
                    newSegment = movieSegment;
                    segmentView = addingSegmentToTrackView.addSegment( movieSegment );
                    segmentView.setSegment( movieSegment );
                    movieSegment.setTrackId( (Integer)addingSegmentToTrackView.getTag() );
                    segmentView.updateSegmentWithScale( scale, true );
                    addingSegmentToTrackView.setType("MOVIE");
                    gutterAreaScrollView.setButtonType( (Integer)addingSegmentToTrackView.getTag(), "MOVIE" );
                    break;
                case 2: // image
                {
                    if ( currentTrackView != newEmptyTrackView )
                    {
                        startTime = currentTrackView.startTimeForAddSegment();
                        if ( currentReferenceTime > startTime )
                        {
                            startTime = currentReferenceTime;
                        }
                        _scrollEditAreaToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                    }
                    // A new image lasts 2 seconds by default.
                    float defaultRangeDuration = 2;
                    ImageSegment imageSegment = new ImageSegment( filePath, startTime, 2.0f, (MainActivity)this, UserHabits.getInstance(this) );
                    newSegment = imageSegment;
                    imageSegment.setRangeDuration( defaultRangeDuration );
                    segmentView = addingSegmentToTrackView.addSegment( imageSegment );
                    segmentView.setSegment( imageSegment );
                    imageSegment.setTrackId( (Integer)addingSegmentToTrackView.getTag() );
                    segmentView.updateSegmentWithScale( scale, true );
                    addingSegmentToTrackView.setType("IMAGE");
                    gutterAreaScrollView.setButtonType( (Integer)addingSegmentToTrackView.getTag(), "IMAGE" );
                    break;
                }
                case 3: // music
                {
                    if ( currentTrackView != newEmptyTrackView )
                    {
                        startTime = currentTrackView.startTimeForAddSegment();
                        if ( currentReferenceTime > startTime )
                        {
                            startTime = currentReferenceTime;
                        }
                        // Music scrolls to the exact start with no 0.01 s nudge and no seek.
                        _scrollEditAreaToTime( startTime, true );
                    }
                    MusicSegment musicSegment = new MusicSegment( filePath, startTime, musicName, musicArtist, (MainActivity)this );
                    newSegment = musicSegment;
                    segmentView = addingSegmentToTrackView.addSegment( musicSegment );
                    segmentView.setSegment( musicSegment );
                    musicSegment.setTrackId( (Integer)addingSegmentToTrackView.getTag() );
                    segmentView.updateSegmentWithScale( scale, true );
                    addingSegmentToTrackView.setType("MUSIC");
                    gutterAreaScrollView.setButtonType( (Integer)addingSegmentToTrackView.getTag(), "MUSIC" );
                    break;
                }
                default:
                    break;
            }
            if ( newSegment != null )
            {
                projectManager.addSegment( newSegment, segmentView );
                
                editAreaScrollView.registerStateObserverForSegmentView( segmentView
                                                                       );
                // When the segment went onto the empty track, that track is now used. A fresh
                // empty segment keeps an empty track available, and the tip is shown 50 ms later.
                if ( addingSegmentToTrackView == newEmptyTrackView )
                {// the first segment, add one empty segment
                    _addEmptySegment();
                    Handler handler = new Handler();
                    handler.postDelayed( new Runnable() { public void run() {
                        _showTipForSegmentOperation();
                    } }, 50 );
                }
            }
        }
    }
    
    /**
     * Request code 1 is video. Photos use 2 and music uses 3, so the result handler can tell the
     * three pickers apart.
     */
    void _pickVideo()
    {
        MediaOptions.Builder builder = new MediaOptions.Builder();
        MediaOptions options = builder.selectVideo().build();
        
        MediaPickerActivity.open(this, 1, options);
        overridePendingTransition( R.anim.slide_in_bottom, R.anim.stay );
    }

    void _pickPhoto()
    {
        MediaOptions options = MediaOptions.createDefault();
        MediaPickerActivity.open(this, 2, options);
        overridePendingTransition( R.anim.slide_in_bottom, R.anim.stay );
    }

    void _pickMusic()
    {
        Intent i = new Intent( this, MusicPickerActivity.class );
        startActivityForResult( i, 3 );
        overridePendingTransition( R.anim.slide_in_bottom, R.anim.stay );
    }
    
    /**
     * A delay of 0 refreshes at once. Any other value defers jniRefresh by that many milliseconds
     * on this thread's handler.
     */
    void _preparePlay(int delay){
        if ( delay == 0 )
        {
            jniRefresh();
        } else {
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() { public void run() {
                jniRefresh();
            } }, delay );
        }
    }
    
    /**
     * Builds a copy of the segment at startTime, dispatched on its type() string. It returns null
     * for an unknown type or a failed drawing copy, so callers must check for null.
     */
    Segment _duplicateSegment( Segment segment, float startTime )
    {
        Segment newSegment = null;
        if( segment.type().equals( "MOVIE" ) )
        {
            newSegment = new MovieSegment( (MovieSegment)segment, startTime,this );
            
        } else if( segment.type().equals( "IMAGE") ){
            // The image copy is given the same file, so both segments refer to one image.
            newSegment = new ImageSegment( (ImageSegment)segment, ((ImageSegment)segment).file(), startTime, this );
            newSegment.setRangeDuration( segment.rangeDuration() );
            
            
        } else if ( segment.type().equals( "TEXT" ) )
        {
            newSegment = new TextSegment( (TextSegment)segment, startTime, this );
            newSegment.setRangeDuration( segment.rangeDuration() );
            
        } else if ( segment.type().equals( "MUSIC") ) {
            newSegment = new MusicSegment( (MusicSegment)segment, startTime, this );
            
        } else if ( segment.type().equals( "DRAWING" ) ) {
            // A drawing gets its own copy of the canvas file, so editing one drawing does not
            // change its duplicate.
            String newCanvasFile =  DrawingSegment.nextSavedFile( ProjectManager.projectDirectoryFromName( this, projectName ) );
            // If the file copy fails, no segment is created and null is returned.
            if ( Util.copyFilesToPath( this, ((ImageSegment)segment).file(), newCanvasFile ) )
            {
                newSegment = new DrawingSegment( (DrawingSegment)segment, newCanvasFile, startTime, this );
                newSegment.setRangeDuration( segment.rangeDuration() );
            }
        } else if( segment.type().equals( "VOICE" ) ) {
            newSegment = new VoiceSegment( (VoiceSegment)segment, startTime, this );
        }
        
        return newSegment;
    }
    
    /**
     * Saves an undo snapshot. On failure the user only sees a message and the caller goes on with
     * its change anyway.
     */
    void _addUndo()
    {
        if ( !projectManager.addUndo( this, projectName ) )
        {
            Util.showTextMessage( this, R.string.main_fail_to_add_undo_error_text );
        }
    }
}
