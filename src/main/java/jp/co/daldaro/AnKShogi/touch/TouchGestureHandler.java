package jp.co.daldaro.AnKShogi.touch;

import android.graphics.PointF;

/**
 * Base for the game view's tasks; subclasses report a state, are started when attached, updated
 * every frame and ended when dropped, while tap handling is optional.
 */
public abstract class TouchGestureHandler {
    abstract public int getState();

    public void handleTap(PointF startPos, PointF currentPos) {
    }

    abstract public void endWork();

    abstract public void updateWork();

    abstract public void startWork();
}
