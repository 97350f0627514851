package app.camera;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

/**
 * The thread the camera works on: one while a camera is in use, ended once the camera is closed.
 */
public class WorkerThread extends HandlerThread {

    private static WorkerThread instance;

    private final Handler handler;

    private WorkerThread() {
        super("CameraThread");

        start();
        handler = new Handler(getLooper());
    }

    @NonNull
    public static synchronized WorkerThread getInstance() {

        if (instance == null) {
            instance = new WorkerThread();
        }
        return instance;
    }

    @NonNull
    public Handler getHandler() {

        return handler;
    }

    /**
     * The camera is released: the thread ends after the work already posted, and the next preview
     * gets a new one.
     */
    public void onCameraClosed() {

        synchronized (WorkerThread.class) {
            if (instance == this) {
                instance = null;
            }
        }
        quitSafely();
    }
}
