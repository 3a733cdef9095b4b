package jp.co.daldaro.AnKShogi.touch;

import android.graphics.PointF;

/**
 * Base for touch gestures; subclasses report a state and react to touch begin, end and cancel,
 * while drag handling is optional.
 */
public abstract class TouchGestureHandler {
    abstract public int getState();

    public void onDrag(PointF startPos, PointF currentPos) {
    }

    abstract public void onTouchBegin();

    abstract public void onTouchEnd();

    abstract public void onCancel();
}
