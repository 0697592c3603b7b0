/*
 * A FrameLayout that draws into an offscreen ARGB bitmap of the requested canvas size and, in
 * onDraw, shows that bitmap stretched over the view. The bitmap's canvas is scaled by bitmap size
 * over frame size, so shapes work in view coordinates. Touches are made view-local and passed to
 * the selected Shape, which draws through the shared CanvasContext and calls back to invalidate,
 * restore or discard the backup. One backup bitmap is taken on each touch-down and before
 * clearing; it gives one undo step and lets a shape restore the canvas. Text and picture tools
 * defer to a dialog or to the listener before drawing.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.fontmanager.FontManager;

public class CanvasView extends FrameLayout
        implements Shape.ShapeListener, TextShape.TextShapeListener, PictureShape.PictureShapeListener {


    public interface CanvasViewListener {
        public void canvasViewNeedSoftKeyboard(final CanvasView view, final EditText etInput);
        public void canvasViewRequestAPicture(final CanvasView view, int width, int height);
    }

    //
    // CanvasView's definition of frame has two levels:
    // - the frame it was created with (here named defaultFrame)
    // - prefix scaling: xScale and yScale are used for scaling X and Y-axis
    //      between the view's frame and the drawing bitmap.
    //

    private Util.Rect defaultFrame;
    /**
     * Bitmap size in pixels; xScale and yScale are bitmap size over view frame size, so a
     * 1080-pixel canvas in a 540-wide frame gives 2.
     */
    private int width;
    private int height;
    private float xScale;
    private float yScale;

    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    private CanvasContext context;
    /**
     * Single-level snapshot of drawBitmap; null until the first backup and again after a discard.
     */
    private Bitmap backupBitmap;

    private String fontName;

    // Shapes

    PencilShape pencilShape;
    LineShape lineShape;
    RectShape rectShape;
    RoundRectShape roundRectShape;
    RubberShape rubberShape;
    PentagramShape pentagramShape;
    PolygonShape triangleShape;
    PolygonShape rhombusShape;
    PolygonShape pentagonShape;
    EllipseShape ellipseShape;
    EllipseShape circleShape;
    HeartShape heartShape;
    TextShape textShape;
    PictureShape pictureShape;

    Shape currentShape;

    Util.Rect textRect;
    Util.Rect pictureRect;

    private Paint bitmapPaint;  // for drawing drawBitmap onto the view
    private Rect srcRect;
    private Rect dstRect;

    /**
     * Screen position of the view, read on ACTION_DOWN and reused for the move and up events of
     * the same gesture.
     */
    private int[] coord;

    CanvasViewListener listener;

    public CanvasView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CanvasView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CanvasView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Only this constructor creates the bitmap, canvas, context and shapes; the other constructors
     * leave them null, and the methods below assume they exist.
     */
    public CanvasView(Context context, Util.Rect frame, Util.Size canvasSize) {
        super(context);
        init(context);

        this.setLayoutParams(Util.layoutParamsByFrame(frame));
        this.setWillNotDraw(false);

        // For example, a canvas 1080 wide in a frame 540 wide gives xScale 2.
        xScale = canvasSize.width / frame.width;
        yScale = canvasSize.height / frame.height;
        defaultFrame = new Util.Rect(frame);
        width = (int)canvasSize.width;
        height = (int)canvasSize.height;

        drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        // With this scale, a point drawn at view coordinate (100, 50) lands on bitmap pixel (200,
        // 100) when both scales are 2.
        drawCanvas.scale(xScale, yScale);

        this.context = new CanvasContext(drawCanvas);
        this.context.setClear(false);


        pencilShape = new PencilShape(R.integer.commandid_drawingtool_pencil, this.context, this);
        lineShape = new LineShape(R.integer.commandid_drawingtool_line, this.context, this);

        rectShape = new RectShape(R.integer.commandid_drawingtool_rect1, this.context, this);
        // Every shape shares the same CanvasContext, so colour, width, style and clear mode set on
        // the view apply to whichever shape is current.
        roundRectShape = new RoundRectShape(R.integer.commandid_drawingtool_roundrect1, this.context, this, Util.dip2px(context, 20));
        rubberShape = new RubberShape(R.integer.commandid_drawingtool_rubber, this.context, this);
        pentagramShape = new PentagramShape(R.integer.commandid_drawingtool_pentagram1, this.context, this);
        triangleShape = new PolygonShape(R.integer.commandid_drawingtool_triangle1, this.context, this, 3, 0);
        rhombusShape = new PolygonShape(R.integer.commandid_drawingtool_rhombus1, this.context, this, 4, 1);
        pentagonShape = new PolygonShape(R.integer.commandid_drawingtool_pentagon1, this.context, this, 5, 0);
        ellipseShape = new EllipseShape(R.integer.commandid_drawingtool_ellipse1, this.context, this, false);
        circleShape = new EllipseShape(R.integer.commandid_drawingtool_circle1, this.context, this, true);
        heartShape = new HeartShape(R.integer.commandid_drawingtool_heart1, this.context, this);

        textShape = new TextShape(R.integer.commandid_drawingtool_text, this.context, this,
                Util.dip2px(context, 1.0f), Util.dip2px(context, 5));
        textShape.setTextShapeListener(this);

        pictureShape = new PictureShape(R.integer.commandid_drawingtool_picture, this.context, this,
                Util.dip2px(context, 1.0f), Util.dip2px(context, 5));
        pictureShape.setPictureShapeListener(this);

        currentShape = pencilShape;

        // setColor reads hardness() from the colour already in context, which CanvasContext set to
        // opaque green, so the alpha stays 255 here.
        setLineWidth(10.0f);
        setColor(Color.argb(255, 0, 255, 0));
        setStyle(1);

        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        // The source is always the whole bitmap; the destination is refreshed to the measured size
        // in each onDraw.
        srcRect = new Rect(0, 0, width, height);
        dstRect = new Rect(0, 0, 0, 0);
        coord = new int[2];
    }

    /**
     * Does nothing.
     */
    void init(Context context) {


    }


    // ********************************************************
    // Context Operations:
    // ********************************************************

    public void setLineWidth(float in_lineWidth) {
        context.lineWidth = in_lineWidth;
        // Dividing by the average scale cancels the canvas scale, so the width is kept in bitmap
        // pixels: width 10 with both scales 2 gives a stroke of 5 canvas units, drawn 10 pixels
        // wide.
        context.paint.setStrokeWidth((float) (in_lineWidth / ((xScale + yScale ) / 2.0)));
    }

    public float lineWidth() {
        return context.lineWidth;
    }

    public void setColor(int in_color) {
        // Keeps the current alpha (hardness) and takes only red, green and blue from in_color; at
        // hardness 0.5 any colour gets alpha 127.
        context.color = Color.argb((int)(hardness() * 255), Color.red(in_color), Color.green(in_color), Color.blue(in_color));
        context.paint.setColor(context.color);
    }

    public int color() {
        return context.color;
    }

    public void setStyle(int in_style) {
        context.setStyle(in_style);
    }

    public int style() {
        return context.style;
    }

    // ********************************************************
    //  Operations
    // ********************************************************

    public void setCurrentShapeById(int shapeId) {
        // Variant 1 ids select stroke style and variant 2 ids fill; text and picture always fill;
        // the pattern and gradient ids fall back to the pencil; unknown ids leave the shape and
        // style as they were.
        switch (shapeId) {
            case R.integer.commandid_drawingtool_pencil:
                currentShape = pencilShape;
                setStyle(1);

                break;
            case R.integer.commandid_drawingtool_rubber:
                currentShape = rubberShape;
                setStyle(1);
                break;

            case R.integer.commandid_drawingtool_line:
                currentShape = lineShape;
                setStyle(1);
                break;

            case R.integer.commandid_drawingtool_rect1:
            case R.integer.commandid_drawingtool_rect2:
                currentShape = rectShape;
                setStyle( shapeId == R.integer.commandid_drawingtool_rect2 ? 2 : 1);
                break;

            case R.integer.commandid_drawingtool_roundrect1:
            case R.integer.commandid_drawingtool_roundrect2:
                currentShape = roundRectShape;
                setStyle(shapeId == R.integer.commandid_drawingtool_roundrect2 ? 2 : 1);
                break;
            case R.integer.commandid_drawingtool_circle1:
            case R.integer.commandid_drawingtool_circle2:
                currentShape = circleShape;
                setStyle( shapeId == R.integer.commandid_drawingtool_circle2 ? 2 : 1);
                break;
            case R.integer.commandid_drawingtool_ellipse1:
            case R.integer.commandid_drawingtool_ellipse2:
                currentShape = ellipseShape;
                setStyle(shapeId == R.integer.commandid_drawingtool_ellipse2 ? 2 : 1);
                break;

            case R.integer.commandid_drawingtool_triangle1:
            case R.integer.commandid_drawingtool_triangle2:
                currentShape = triangleShape;
                setStyle(shapeId == R.integer.commandid_drawingtool_triangle2 ? 2 : 1);
                break;

            case R.integer.commandid_drawingtool_rhombus1:
            case R.integer.commandid_drawingtool_rhombus2:
                currentShape = rhombusShape;
                setStyle( shapeId == R.integer.commandid_drawingtool_rhombus2 ? 2 : 1);
                break;

            case R.integer.commandid_drawingtool_pentagon1:
            case R.integer.commandid_drawingtool_pentagon2:
                currentShape = pentagonShape;
                setStyle( shapeId == R.integer.commandid_drawingtool_pentagon2 ? 2 : 1);
                break;

            case R.integer.commandid_drawingtool_pentagram1:
            case R.integer.commandid_drawingtool_pentagram2:
                currentShape = pentagramShape;
                setStyle( shapeId == R.integer.commandid_drawingtool_pentagram2 ? 2 : 1);
                break;

            case R.integer.commandid_drawingtool_heart1:
            case R.integer.commandid_drawingtool_heart2:
                currentShape = heartShape;
                setStyle( shapeId == R.integer.commandid_drawingtool_heart2 ? 2 : 1);
                break;

            case R.integer.commandid_drawingtool_text:
                currentShape = textShape;
                setStyle(2);
                break;

            case R.integer.commandid_drawingtool_picture:
                currentShape = pictureShape;
                setStyle(2);
                break;

            case R.integer.commandid_drawingtool_pattern:
                currentShape = pencilShape;
                setStyle(1);
                break;

            case R.integer.commandid_drawingtool_lineargradient:
            case R.integer.commandid_drawingtool_radialgradient:
                currentShape = pencilShape;
                setStyle(1);
                break;

            default:
                break;
        }
        // Only the rubber paints with the CLEAR transfer mode, so erasing makes pixels transparent;
        // every other tool draws colour.
        context.setClear(currentShape == rubberShape);
    }

    public void clearCanvas() {
        // Backing up first lets undo bring the cleared image back.
        _backupCanvasImage();
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void undo() {
        if (backupBitmap == null)
            return;

        // A copy is needed because _backupCanvasImage recycles the old backup; swapping current
        // and backup means a second undo brings back the state that the first undo removed.
        Bitmap temp = Bitmap.createBitmap(backupBitmap);
        _backupCanvasImage();

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // The destination uses the layout size in canvas units, which the canvas scale stretches
        // over the whole bitmap: a 540-wide layout at scale 2 fills 1080 pixels.
        Rect rc1 = new Rect(0, 0, lp.width, lp.height);
        Rect rc2 = new Rect(0,0, temp.getWidth(), temp.getHeight());

        // Clearing first keeps transparent areas of the backup from leaving current pixels behind.
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        drawCanvas.drawBitmap(temp, rc2, rc1, bitmapPaint);

        invalidate();
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float hardness() {
        int color = color();
        // Alpha over 255, so alpha 255 gives 1.0 and alpha 0 gives 0.
        return (float) Color.alpha(color) / 255.0f;
    }

    public void setHardness(float hardness) {
        int color = color();
        // The cast truncates, so 0.5 gives alpha 127, not 128.
        context.color = Color.argb((int) (255 * hardness), Color.red(color), Color.green(color), Color.blue(color));
        context.paint.setColor(context.color);
    }

    public void setPatternImage(Bitmap image) {
        if (image != null) {
            // The image is tiled in both directions; scaling its local matrix by 1 over the canvas
            // scale cancels that scale, so tiles keep their size in bitmap pixels.
            BitmapShader shader = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix matrix = new Matrix();
            matrix.setScale(1.0f / xScale, 1.0f / yScale);
            shader.setLocalMatrix(matrix);
            context.paint.setShader(shader);
        } else {
            context.paint.setShader(null);
        }
    }

    /**
     * Draws the image stretched over the whole bitmap, on top of the current content, without
     * clearing it and without taking a backup.
     */
    public void setCanvasImage(Bitmap image) {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        Rect rc1 = new Rect(0, 0, lp.width, lp.height);
        Rect rc2 = new Rect(0,0, image.getWidth(), image.getHeight());
        drawCanvas.drawBitmap(image, rc2, rc1, bitmapPaint);
        invalidate();
    }

    public Bitmap canvasImage() {
        // Returns the live drawing bitmap itself, which later drawing keeps changing.
        return drawBitmap;
    }

    public void setFrame(Util.Rect rect) {
        setLayoutParams(Util.layoutParamsByFrame(rect));
        // Canvas.scale multiplies the current matrix, so the old scale is undone before the new
        // one is applied; resizing a 1080-pixel bitmap's frame from 540 to 1080 changes the scale
        // from 2 to 1.
        drawCanvas.scale(1.0f / xScale, 1.0f / yScale);
        xScale = width / rect.width;
        yScale = height / rect.height;
        drawCanvas.scale(xScale, yScale);

        // Reapplies the stored width so the stroke is recalculated for the new scale.
        setLineWidth(lineWidth());

        // The pattern shader's matrix depends on the scale too, so it is recalculated the same way
        // as in setPatternImage.
        if (context.paint.getShader() != null) {
            Matrix matrix = new Matrix();
            matrix.setScale(1.0f / xScale, 1.0f / yScale);
            context.paint.getShader().setLocalMatrix(matrix);
        }

        invalidate();
    }

    // ****************************************************************************
    // Event Listening (Overridden Functions)
    // ****************************************************************************

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stretches the whole bitmap over the view's measured size.
        dstRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight() );
        canvas.drawBitmap(drawBitmap, srcRect, dstRect, bitmapPaint );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture begins with a snapshot, so undo reverts the last stroke and a shape
                // can restore the canvas to its state at touch-down.
                _backupCanvasImage();

                this.getLocationOnScreen(coord);
                // Raw screen coordinates minus the view's screen position give view-local
                // coordinates, which the canvas scale then maps into the bitmap.
                x = event.getRawX() - coord[0];
                y = event.getRawY() - coord[1];
                currentShape.touchBeganAt(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getRawX() - coord[0];
                y = event.getRawY() - coord[1];
                currentShape.touchMovedAt(x, y);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                x = event.getRawX() - coord[0];
                y = event.getRawY() - coord[1];
                currentShape.touchEndedAt(x, y);

                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    // ShapeListener

    @Override
    public void shapeNeedDisplayInRect(Shape shape, float l, float t, float r, float b) {
        // Edges are truncated to whole pixels before the region is invalidated.
        this.invalidate((int)l, (int)t, (int)r, (int)b);
    }

    @Override
    public void shapeRequestBackupRestoreCanvasImage(Shape shape, boolean bBackup) {
        // Backup requests are ignored because the snapshot is already taken on ACTION_DOWN; only
        // restore requests act.
        if (!bBackup)
            _restoreCanvasImage();
    }

    @Override
    public void shapeRequestDiscardBackupCanvasImage(Shape shape) {
        // Recycling frees the pixel memory; until the next touch-down or clear, undo and restore
        // do nothing.
        if (backupBitmap != null) {
            backupBitmap.recycle();
            backupBitmap = null;
        }
    }

    // TextShapeListener
    @Override
    public void textShapeRequestTextInRect(TextShape textShape, float l, float t, float r, float b) {

        // Converts edges to left, top, width and height; a rectangle under 2 tall, as from a tap,
        // gets 20% of the view height, for example 160 in an 800-tall view.
        textRect = new Util.Rect(l, t, r - l, b - t);
        if (textRect.height < 2)
            textRect.height = (float) this.getMeasuredHeight() * 0.2f;

        // The Handler binds to the calling thread's looper, and the dialog is built and shown 100
        // ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final EditText editText = new EditText(getContext());
                editText.setText("");

                AlertDialog.Builder inputDialog = new AlertDialog.Builder(getContext());
                inputDialog.setTitle(R.string.main_drawingtool_add_text_dialog_title_text);
                inputDialog.setView(editText);
                inputDialog.setPositiveButton(R.string.main_drawingtool_add_text_dialog_add_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Restore the canvas from its backup before drawing the text
                                _restoreCanvasImage();

                                String text = editText.getText().toString();
                                // The text size is the rectangle height, so the line's font height
                                // fills it.
                                context.paint.setTextSize(textRect.height);

                                // A user font of that name is preferred, then a bundled one; if
                                // neither is found, the default sans-serif face is used.
                                String ttfFile = FontManager.findUserFont(fontName);
                                if (ttfFile == null)
                                    ttfFile = FontManager.findFont(fontName);

                                if (ttfFile != null) {
                                    Typeface typeface = Typeface.createFromFile(ttfFile);
                                    context.paint.setTypeface(typeface);
                                }
                                else {
                                    Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                                    context.paint.setTypeface(typeface);
                                }

                                Rect bounds = new Rect();
                                context.paint.getTextBounds(text, 0, text.length(), bounds);

                                Paint.FontMetricsInt fm = context.paint.getFontMetricsInt();
                                // Baseline offset that centres the font's top-to-bottom extent in
                                // the rectangle: with height 100, top -80 and bottom 20, (100 - 20
                                // - 80) / 2 + 80 gives 80.
                                int offset = ((int)textRect.height - fm.bottom + fm.top) / 2 - fm.top;

                                // context.canvas is drawCanvas, so the text is placed in view
                                // coordinates and scaled into the bitmap.
                                context.canvas.drawText(text, textRect.left, offset + textRect.top, context.paint);
                                invalidate();
                            }
                        });

                inputDialog.setNegativeButton( R.string.cancel_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling puts back the canvas as it was at touch-down,
                                // dropping whatever the shape drew during the gesture.
                                _restoreCanvasImage();
                                invalidate();
                            }
                        });

                inputDialog.show();

                // The listener gets the input field so it can bring up the soft keyboard for it.
                if (listener != null)
                    listener.canvasViewNeedSoftKeyboard( CanvasView.this, editText);

            }
        }, 100);
    }

    // PictureShapeListener
    @Override
    public void pictureShapeRequestPictureInRect(PictureShape pictureShape, float l, float t, float r, float b) {

        // Taps under 2 in either size get 20% of the view's measured height or width, as with the
        // text rectangle.
        pictureRect = new Util.Rect(l, t, r - l, b - t);
        if (pictureRect.height < 2)
            pictureRect.height = (float) this.getMeasuredHeight() * 0.2f;
        if (pictureRect.width < 2)
            pictureRect.width = (float) this.getMeasuredWidth() * 0.2f;

        if (listener != null)
            listener.canvasViewRequestAPicture(this, width, height);
    }

    public void setListener(CanvasViewListener listener) {
        this.listener = listener;
    }

    /**
     * Needs pictureRect from an earlier pictureShapeRequestPictureInRect call; a null image only
     * restores the canvas. The image is drawn with the shared paint, so its alpha and transfer
     * mode apply.
     */
    public void insertPicture(@Nullable Bitmap image) {

        _restoreCanvasImage();
        if (image != null) {
            context.canvas.drawBitmap(image,
                    new Rect(0, 0, image.getWidth(), image.getHeight()),
                    new Rect((int) pictureRect.left, (int) pictureRect.top,
                            (int) (pictureRect.left + pictureRect.width),
                            (int) (pictureRect.top + pictureRect.height)),
                    context.paint);
        }

        invalidate();
    }

    // ******************************************************************
    //  Internals
    // ******************************************************************

    void _backupCanvasImage() {
        if (backupBitmap != null)
        {
            backupBitmap.recycle();
            backupBitmap = null;
        }

        backupBitmap = Bitmap.createBitmap(drawBitmap);
    }

    /**
     * Draws the backup without consuming it, so the canvas can be restored again and again during
     * one gesture.
     */
    void _restoreCanvasImage() {
        if (backupBitmap == null)
            return;

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // Same stretch as in undo: the layout-sized destination is scaled up to fill the whole
        // bitmap.
        Rect rc1 = new Rect(0, 0, lp.width, lp.height);
        Rect rc2 = new Rect(0,0, backupBitmap.getWidth(), backupBitmap.getHeight());

        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        drawCanvas.drawBitmap(backupBitmap, rc2, rc1, bitmapPaint);
    }

}
