package com.mirelia.android.cutecut.drawing;

/**
 * Text tool: the same rubber band selection rectangle as PictureShape. The finished rect is handed to
 * the text listener.
 */
public class TextShape extends PictureShape {
    interface TextShapeListener {
        void textShapeRequestTextInRect(TextShape shape, float left, float top, float right, float bottom);
    }

    TextShape(int shapeId, CanvasContext context, ShapeListener shapeListener, int lineWidth, int dashLength) {
        super(shapeId, context, shapeListener, lineWidth, dashLength);
    }

    /**
     * Routes the finished rubber band rect to textShapeListener, with this TextShape as the shape.
     */
    public void setTextShapeListener(final TextShapeListener textShapeListener) {
        setPictureShapeListener(new PictureShapeListener() {
            @Override
            public void pictureShapeRequestPictureInRect(PictureShape shape, float left, float top, float right, float bottom) {
                textShapeListener.textShapeRequestTextInRect(TextShape.this, left, top, right, bottom);
            }
        });
    }
}
