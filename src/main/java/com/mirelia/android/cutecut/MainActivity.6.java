package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.TextureView;
import android.widget.ImageButton;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;

public class MainActivity extends CommonActicity
        implements MainLayout.OnMeasureListener
        , TextureView.SurfaceTextureListener
        , Segment.SegmentListener
        , GutterAreaScrollView.GutterAreaScrollViewListener
        , EditAreaScrollView.EditAreaScrollViewListener
        , ResizableView.ResizableViewListener
        , ScrollableToolBar.ScrollableToolBarObserver
        , PopupSliderView.PopupSliderViewListener
        , PopupFontListView.PopupFontListViewListener
        , MovableView.MovableViewListener
        , MovableDrawingToolsView.MovableDrawingToolsViewListener
        , MovableColorView.MovableColorViewListener
        , CanvasView.CanvasViewListener
        , MovableFontView.MovableFontViewListener
        , AudioRecordingView.AudioRecordingViewListener
        , PopupColorsView.PopupColorsViewListener
        , PopupTransitionListView.PopupTransitionListViewListener
        , PopupEasingFunctionsView.PopupEasingFunctionsViewListener
        , CustomTextureView.CustomTextureViewListener
        , RootLayout.OnMeasureListener
        , FullscreenControlView.FullscreenControlViewListener{

    private boolean playing = false;
    private boolean temporarilyDisableSeekToTime = false;

    private EditAreaScrollView editAreaScrollView;

    private ImageButton playPauseButton;

    private float pointerOffset;
    private float scale;

    private ProjectManager projectManager;
    private Util.Size videoSize;

    private VideoThumbnailsCache thumbnailsCache;

    // A negative position scrolls to 0 and then moves the pointer to the matching time instead.
    void _scrollEditAreaToNewXPosition(int newScrollX, boolean animated) {
        int currentScrollX = editAreaScrollView.getScrollX();
        // Scrolling to the current position does nothing, even if the pointer is elsewhere.
        if (currentScrollX != newScrollX) {
            boolean needMovePointerTemp = false;
            float scrollTimeTemp = 0.0f;
            if (newScrollX < 0) {
                needMovePointerTemp = true;
                // Converts the unreachable scroll offset into a time. Example: with pointerOffset
                // 100, scale 1 and a ruler size R per second, newScrollX -40 gives 60 / R seconds.
                scrollTimeTemp = (float)(newScrollX + pointerOffset) / (RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale);
                newScrollX = 0;
            }
            // Copied into finals so the animator callbacks can capture them.
            final boolean needMovePointer = needMovePointerTemp;
            final float scrollTime = scrollTimeTemp;

            if (animated && Util.isAnimationEnabled()) {
                ValueAnimator animator = ValueAnimator.ofInt(currentScrollX, newScrollX);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int animatorValue = (int)valueAnimator.getAnimatedValue();
                        editAreaScrollView
                                .scrollTo(animatorValue, editAreaScrollView.getScrollY())
                        ;
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Scrolling drives the pointer position, so seeking is suppressed while
                        // the scroll animates and restored on both end and cancel.
                        temporarilyDisableSeekToTime = true;
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        temporarilyDisableSeekToTime = false;
                        if (needMovePointer) {
                            // The pointer is moved only after the scroll settles at 0, so the two
                            // motions do not overlap.
                            _movePointerToTime(scrollTime, animated);
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                        temporarilyDisableSeekToTime = false;
                        if (needMovePointer) {
                            _movePointerToTime(scrollTime, animated);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.setDuration(250);
                animator.setTarget(editAreaScrollView);

                animator.start();
            }
            else {
                editAreaScrollView.scrollTo(newScrollX, editAreaScrollView.getScrollY());

                if (needMovePointer) {
                    _movePointerToTime(scrollTime, /*animated:*/false);
                }
            }
        }
    }

    void _scrollEditAreaToTime(float time, boolean animated) {
        // Inverse of the calculation above, so that the given time lands under the pointer. The +
        // 0.5 rounds to the nearest pixel for non-negative values, while the int cast truncates
        // negative values toward zero.
        int newScrollX = (int)(RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * time * scale - pointerOffset + 0.5);
        _scrollEditAreaToNewXPosition(newScrollX, animated);
    }

    void _updatPlayPause() {
        if (playing) {
            playPauseButton.setImageResource(R.drawable.navi_pause_icon);
        }
        else {
            playPauseButton.setImageResource(R.drawable.navi_play_icon);
        }
    }

    void _addSegmentAVSegment(Segment segment) {
        int avId = segment.getAvId();
        String type = segment.type();

        if (type.equals( "MOVIE" )) {
            MovieSegment movieSegment = (MovieSegment)segment;
            // When thumbnails are already cached, 0 is passed as the thumbnail height instead of
            // the segment height.
            boolean thumbnailCached = thumbnailsCache.thumbnailsExist(movieSegment.file());
            jniAddVideoSegment(avId, movieSegment.file()
                    , movieSegment.rangeStart()
                    , movieSegment.trimStartIgnoreSpeed()
                    , movieSegment.trimDurationIgnoreSpeed()
                    , (int)((thumbnailCached)? 0 : Segment.segmentHeight())
                    , !projectManager.isHardwareAcceleration()
            );
            // A movie is registered twice: its video on avId and its audio on avId2, with the same
            // range and trim. Both then get the range duration, which includes speed, while the
            // trims ignore speed.
            jniSetSegmentRangeDuration(avId, segment.rangeDuration());

            int avId2 = segment.getAvId2();
            jniAddAudioSegment(avId2, movieSegment.file()
                    , movieSegment.rangeStart()
                    , movieSegment.trimStartIgnoreSpeed()
                    , movieSegment.trimDurationIgnoreSpeed()
            );
            jniSetSegmentRangeDuration(avId2, segment.rangeDuration());
        }
        else if (type.equals( "IMAGE" )) {
            ImageSegment imageSegment = ((ImageSegment) segment);
            jniAddImageSegment(avId, imageSegment.file(), imageSegment.isAnimatable(), segment.rangeStart(), segment.rangeDuration());
        }
        else if (type.equals( "DRAWING" )) {
            DrawingSegment drawingSegment = ((DrawingSegment) segment);
            // A drawing is sent as a still image and is never animatable.
            jniAddImageSegment(avId, drawingSegment.file(), false, segment.rangeStart(), segment.rangeDuration());
        }
        else if (type.equals( "MUSIC" )) {
            jniAddAudioSegment(avId, ((MusicSegment) segment).file()
                    , segment.rangeStart()
                    , ((MusicSegment) segment).trimStart()
                    , ((MusicSegment) segment).trimDuration()
            );
        }
        else if (type.equals( "TEXT" )) {
            jniAddTextSegment(avId, ((TextSegment) segment).text(), segment.rangeStart(), segment.rangeDuration());
        }
        else if (type.equals( "VOICE" )) {
            jniAddAudioSegment(avId, ((VoiceSegment) segment).file()
                    , segment.rangeStart()
                    , ((VoiceSegment) segment).trimStart()
                    , ((VoiceSegment) segment).trimDuration()
            );
        }
    }
    /**
     * Pushes every visual and audio property of the segment to the native side. Visual types get
     * transform, crop, colour, border, corner and shadow values, while audio types get only the
     * mix volume. Transitions are then rebuilt on both ids.
     */
    void _setSegmentAVProperties(Segment segment) {
        int avId = segment.getAvId();
        int avId2 = segment.getAvId2();

        String type = segment.type();

        if (type.equals( "IMAGE" ) || type.equals( "DRAWING" ) || type.equals( "TEXT" ) || type.equals( "MOVIE" )) {
            jniSetSegmentProperty(avId, 1,
                    segment.userTransparency(), 0.0f, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 2,
                    segment.userTransformTranslation().x, segment.userTransformTranslation().y, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 3,
                    segment.userTransformScale().x, segment.userTransformScale().y, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 4,
                    segment.userTransformRotation(), 0.0f, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 5,
                    segment.userTransformRotationX(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 6,
                    segment.userTransformRotationY(), 0.0f, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 7,
                    segment.userTransformAnchorPoint().x, segment.userTransformAnchorPoint().y, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 8,
                    segment.cropTopLeft().x, segment.cropTopLeft().y, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 9,
                    segment.cropBottomRight().x, segment.cropBottomRight().y, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 20,
                    segment.colorSaturation(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 21,
                    segment.colorBrightness(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 22,
                    segment.colorContrast(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 23,
                    segment.colorWhiteBalance(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 24,
                    segment.colorExposure(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 25,
                    segment.colorHue(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 26,
                    segment.colorRed(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 27,
                    segment.colorGreen(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 28,
                    segment.colorBlue(), 0.0f, 0.0f, 0.0f);

            if (!type.equals( "TEXT" )) {
                float borderWidth = 0.0f;
                float borderWidthFraction = segment.borderWidthFraction();
                if (borderWidthFraction > 0.0) {
                    // A stored fraction of the video width takes precedence over the pixel value.
                    borderWidth = (float)borderWidthFraction * videoSize.width;
                }
                else {
                    // Fall back to the pixel value, taken relative to a width of 1280
                    float borderWidthPixel = segment.borderWidth();
                    if (borderWidthPixel > 0.0) {
                        // Example: 8 px on a 1280-wide video is 8 px, and on a 1920-wide video it
                        // is 12 px.
                        borderWidth = (float)borderWidthPixel / 1280.0f * videoSize.width;
                    }
                }
                // Sent as a fraction of the video width, so after the rescale above this equals
                // borderWidth / 1280 in the pixel case. Zero means no border.
                jniSetSegmentProperty(avId, 10, borderWidth / videoSize.width, 0.0f, 0.0f, 0.0f);
                if (borderWidth > 0.0) {
                    int clr = segment.borderColor();
                    // The border colour is sent only for a non-zero width, with alpha always 1.
                    jniSetSegmentProperty(avId, 11,
                            (float)Color.red(clr) / 255.0f, (float)Color.green(clr) / 255.0f, (float)Color.blue(clr) / 255.0f, 1.0f);
                }
            }
            else {
                // Text borders are passed through unscaled, unlike the other visual types.
                float borderWidth = segment.borderWidth();
                jniSetSegmentProperty(avId, 10, borderWidth, 0.0f, 0.0f, 0.0f);
                if (borderWidth > 0.0) {
                    int clr = segment.borderColor();
                    jniSetSegmentProperty(avId, 11,
                            (float)Color.red(clr) / 255.0f, (float)Color.green(clr) / 255.0f, (float)Color.blue(clr) / 255.0f, 1.0f);
                }
            }

            if (!type.equals( "TEXT" )) {
                float cornerRadius = 0.0f;
                float cornerRadiusFraction = segment.cornerRadiusFraction();
                if (cornerRadiusFraction > 0.0) {
                    cornerRadius = (float)cornerRadiusFraction * videoSize.width;
                }
                else {
                    // Fall back to the pixel value, taken relative to a width of 1280
                    float conerRadoisPixel = segment.cornerRadius();
                    if (conerRadoisPixel > 0.0) {
                        cornerRadius = conerRadoisPixel / 1280.0f * videoSize.width;
                    }
                }
                // Like the border, this is normalized to the video width, and zero means square
                // corners.
                jniSetSegmentProperty(avId, 12, cornerRadius / videoSize.width, 0.0f, 0.0f, 0.0f);
            }

            else {
                TextSegment textSegment = (TextSegment) segment;
                jniSetSegmentProperty(avId, 16,
                        textSegment.fontSizeInVideoSize(videoSize) / videoSize.width, 0.0f, 0.0f, 0.0f);
                int clr = textSegment.color();
                jniSetSegmentProperty(avId, 17,
                        (float)Color.red(clr) / 255.0f, (float)Color.green(clr) / 255.0f, (float)Color.blue(clr) / 255.0f, 1.0f);

                jniSetTextSegmentFontName(avId, textSegment.fontName());

                jniSetSegmentProperty(avId, 19,
                        textSegment.alignment(), 0.0f, 0.0f, 0.0f);
            }

            float shadowOpacity = (float)segment.shadowOpacity();
            jniSetSegmentProperty(avId, 13, shadowOpacity, 0.0f, 0.0f, 0.0f);
            Util.Size shadowOffsetFraction = segment.shadowOffsetFraction();
            float shadowOffsetX;
            float shadowOffsetY;
            // An all-zero fraction counts as unset and falls back to the pixel offset, then to the
            // older plain offset. Example: a 10 px offset at 1280 gives 10 / 1280 ≈ 0.0078.
            if (!shadowOffsetFraction.equalsToSize(new Util.Size())) {
                shadowOffsetX = shadowOffsetFraction.width * videoSize.width;
                // The vertical offset is also scaled by the width, so both axes use the same unit.
                shadowOffsetY = shadowOffsetFraction.height * videoSize.width;

            }
            else {
                Util.Size shadowOffsetPixel = segment.shadowPixelOffset();
                if (shadowOffsetPixel.width != 0.0 || shadowOffsetPixel.height != 0.0) {
                    shadowOffsetX = shadowOffsetPixel.width / 1280.0f * videoSize.width;
                    shadowOffsetY = shadowOffsetPixel.height / 1280.0f * videoSize.width;
                }
                else {
                    Util.Size offset = segment.shadowOffset();
                    shadowOffsetX = (float)offset.width * videoSize.width;
                    shadowOffsetY = (float)offset.height * videoSize.width;
                }
            }
            jniSetSegmentProperty(avId, 14,
                    shadowOffsetX / videoSize.width, shadowOffsetY / videoSize.width, 0.0f, 0.0f);

            if (type.equals( "MOVIE" )) {
                // For movies the volume goes to avId2, the audio half.
                jniSetSegmentProperty(avId2, 15,
                        segment.userMixVolume(), 0.0f, 0.0f, 0.0f);
            }
        }
        // Audio-only segments carry the mix volume on their main id.
        if (type.equals( "MUSIC" ) || type.equals( "VOICE" )) {
            jniSetSegmentProperty(avId, 15,
                    segment.userMixVolume(), 0.0f, 0.0f, 0.0f);
        }

        // Transitions are rebuilt from scratch each time, so a transition removed from the segment
        // also disappears natively. Only the main id is cleared here, while the loop below adds to
        // both ids.
        jniRemoveAllSegmentTransitions(avId);
        for (int i = 0; i < segment.transitionCount(); ++i) {
            final int tId = segment.transitionIdAtIndex(i);

            // Start and duration are passed as fractions of the segment's range duration. Example:
            // a transition starting at 1 s lasting 0.5 s on a 4 s range gives 0.25 and 0.125. A
            // zero range duration would give infinity or NaN.
            jniAddSegmentTransition(avId, tId,
                    segment.transitionStart(tId) / segment.rangeDuration(),
                    segment.transitionDuration(tId) / segment.rangeDuration(),
                    segment.transitionEasingFunction(tId));

            jniAddSegmentTransition(avId2, tId,
                    segment.transitionStart(tId) / segment.rangeDuration(),
                    segment.transitionDuration(tId) / segment.rangeDuration(),
                    segment.transitionEasingFunction(tId));

            // Transition properties are set after the transition is added to both ids.
            _setSegmentTransitionAVProperties(segment, tId);
        }
    }
    void _setSegmentTransitionAVProperties(Segment segment, int tId) {
        int avId = segment.getAvId();
        int avId2 = segment.getAvId2();

        String type = segment.type();

        if (type.equals( "IMAGE" ) || type.equals( "DRAWING" ) || type.equals( "TEXT" ) || type.equals( "MOVIE" )) {
            jniSetSegmentTransitionProperty(avId, tId, true, 1,
                    segment.transitionTransparency(tId, true), 0.0f, 0.0f, 0.0f);
            // Each transition property is set twice, once for true and once for false, and each
            // value comes from the segment with the same flag.
            jniSetSegmentTransitionProperty(avId, tId, false, 1,
                    segment.transitionTransparency(tId, false), 0.0f, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 2,
                    segment.transitionTranslation(tId, true).x, segment.transitionTranslation(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 2,
                    segment.transitionTranslation(tId, false).x, segment.transitionTranslation(tId, false).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 3,
                    segment.transitionScale(tId, true).x, segment.transitionScale(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 3,
                    segment.transitionScale(tId, false).x, segment.transitionScale(tId, false).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 4,
                    segment.transitionRotation(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 4,
                    segment.transitionRotation(tId, false), 0.0f, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 5,
                    segment.transitionRotationX(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 5,
                    segment.transitionRotationX(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 6,
                    segment.transitionRotationY(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 6,
                    segment.transitionRotationY(tId, false), 0.0f, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 7,
                    segment.transitionAnchorPoint(tId, true).x, segment.transitionAnchorPoint(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 7,
                    segment.transitionAnchorPoint(tId, false).x, segment.transitionAnchorPoint(tId, false).y, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 8,
                    segment.transitionCropTopLeft(tId, true).x, segment.transitionCropTopLeft(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 8,
                    segment.transitionCropTopLeft(tId, false).x, segment.transitionCropTopLeft(tId, false).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 9,
                    segment.transitionCropBottomRight(tId, true).x, segment.transitionCropBottomRight(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 9,
                    segment.transitionCropBottomRight(tId, false).x, segment.transitionCropBottomRight(tId, false).y, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 20,
                    segment.transitionColorSaturation(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 20,
                    segment.transitionColorSaturation(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 21,
                    segment.transitionColorBrightness(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 21,
                    segment.transitionColorBrightness(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 22,
                    segment.transitionColorContrast(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 22,
                    segment.transitionColorContrast(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 23,
                    segment.transitionColorWhiteBalance(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 23,
                    segment.transitionColorWhiteBalance(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 24,
                    segment.transitionColorExposure(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 24,
                    segment.transitionColorExposure(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 25,
                    segment.transitionColorHue(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 25,
                    segment.transitionColorHue(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 26,
                    segment.transitionColorRed(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 26,
                    segment.transitionColorRed(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 27,
                    segment.transitionColorGreen(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 27,
                    segment.transitionColorGreen(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 28,
                    segment.transitionColorBlue(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 28,
                    segment.transitionColorBlue(tId, false), 0.0f, 0.0f, 0.0f);

            if (type.equals( "MOVIE" )) {
                // As with the static properties, movie volume transitions target the audio id.
                jniSetSegmentTransitionProperty(avId2, tId, true, 15,
                        segment.transitionMixVolume(tId, true), 0.0f, 0.0f, 0.0f);
                jniSetSegmentTransitionProperty(avId2, tId, false, 15,
                        segment.transitionMixVolume(tId, false), 0.0f, 0.0f, 0.0f);
            }
        }

        if (type.equals( "MUSIC" ) || type.equals( "VOICE" )) {
            jniSetSegmentTransitionProperty(avId, tId, true, 15,
                    segment.transitionMixVolume(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 15,
                    segment.transitionMixVolume(tId, false), 0.0f, 0.0f, 0.0f);
        }
    }
    /**
     * Shifts native transition ids up by one for every id above tId, after the segment itself has
     * already shifted them. It walks from the last index down so each id moves into a slot that
     * its higher neighbour has already left; going upward would rename an id onto one that is
     * still in use. Example: ids 3,4,5 with tId 2 become 4,5,6 by renaming 5→6, then 4→5, then
     * 3→4.
     */
    void _increaseSegmentAVTransitionIdsAfterId(Segment segment, int tId) {
        for (int i = segment.transitionCount() - 1; i >= 0; --i) {
            int newId = segment.transitionIdAtIndex(i);
            if (newId > tId) {
                // newId is the segment's current id, so newId - 1 is the id the native side still
                // holds for this transition.
                jniChangeSegmentTransitionId(segment.getAvId(), newId - 1, newId);
                // The second id gets the same renaming so its transitions stay in step with the
                // main id.
                jniChangeSegmentTransitionId(segment.getAvId2(), newId - 1, newId);
            }
        }
    }


}
