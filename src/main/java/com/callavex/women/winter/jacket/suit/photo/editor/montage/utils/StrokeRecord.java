/*
 * Holds one painted stroke for replay. The constructor copies the path, matrix and paint, so later
 * changes to the live objects in the drawing view do not alter stored strokes.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class StrokeRecord {
    Matrix matrix;
    Paint paint;
    Path path;


    public StrokeRecord(Path path, Matrix matrix, Paint paint) {
        this.path = new Path(path);
        this.matrix = new Matrix(matrix);
        this.paint = new Paint(paint);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Paint getPaint() {
        return paint;
    }

    public Path getPath() {
        return path;
    }
}
