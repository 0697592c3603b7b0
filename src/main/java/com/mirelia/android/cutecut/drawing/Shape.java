/*
 * Base class for drawable shapes; it holds an id, the shared CanvasContext and a listener.
 * Subclasses override the touch hooks and drawShape, which do nothing here. They call the listener
 * to back up or restore the canvas and to report the area that needs redrawing.
 */
package com.mirelia.android.cutecut.drawing;

public class Shape {
    protected int id;
    protected CanvasContext context;
    protected ShapeListener listener;

    interface ShapeListener {
        void shapeNeedDisplayInRect(Shape shape, float left, float top, float right, float bottom);
        void shapeRequestBackupRestoreCanvasImage(Shape shape, boolean backup);
        void shapeRequestDiscardBackupCanvasImage(Shape shape);
    }

    Shape(int _id, CanvasContext _context, ShapeListener _listener) {
        this.id = _id;
        this.context = _context;
        this.listener = _listener;
    }

    int getId() {
        return this.id;
    }

    public void setListener(ShapeListener listener) {
        this.listener = listener;
    }

    // override interface begin

    void touchBeganAt(float x, float y) {
    }

    void touchMovedAt(float x, float y) {
    }

    void touchEndedAt(float x, float y) {
    }

    void drawShape() {

    }

    // override interface end
}
