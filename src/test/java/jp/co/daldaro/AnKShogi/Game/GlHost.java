package jp.co.daldaro.AnKShogi.Game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the display's part for a GLSurfaceView under Robolectric, where no surface is ever made:
 * runs the renderer's surface and frame calls on the view's own GL thread with a GL that does
 * nothing, and keeps the main looper going while it waits.
 */
public final class GlHost {
    /**
     * Methods returning boolean, int or float need a value: a null from the proxy for a primitive
     * return throws a NullPointerException. Void and object returns get null.
     */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                return null;
            });

    private GlHost() {}

    /** The surface appears with the given size. */
    public static void surface(GLSurfaceView view, GLSurfaceView.Renderer renderer, int width, int height) {
        // Both calls go in one task, created before changed, as a real surface would have it.
        run(view, () -> {
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, width, height);
        });
    }

    /** Draws frames for about the given time, one every 16 ms. */
    public static void frames(GLSurfaceView view, GLSurfaceView.Renderer renderer, long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while, so even a time of 0 draws one frame.
        do {
            run(view, () -> renderer.onDrawFrame(GL));
            sleep(16);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs a task on the GL thread and waits for it; a failure there fails the caller. */
    public static void run(GLSurfaceView view, Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        view.queueEvent(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        try {
            // Polls every 5 ms and idles the paused main looper meanwhile, so anything the task
            // posts there runs while the caller waits.
            while (!done.await(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // One more idle for whatever the task posted just before it finished.
        shadowOf(Looper.getMainLooper()).idle();
        // The GL thread's failure is rethrown here, so the test fails at the call that caused it.
        if (failure.get() != null) {
            throw new AssertionError("on the GL thread", failure.get());
        }
    }

    /** The GameView that GameActivity adds to its layout. */
    public static GameView gameView(Activity activity) {
        return find(activity.getWindow().getDecorView(), GameView.class);
    }

    static <T> T find(View view, Class<T> type) {
        // Depth first: the first match wins, and null is returned if none is found.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
