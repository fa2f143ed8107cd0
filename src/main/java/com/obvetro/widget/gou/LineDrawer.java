package com.obvetro.widget.gou;

import android.os.SystemClock;

/**
 * Plays a {@link SimpleLineView}: advances its progress (ms) frame by frame until all its
 * animators have run, then tells the finish listener.
 */
public class LineDrawer implements Runnable {

    /** Told when the line is fully drawn. */
    public interface OnFinishListener {
        default void onFinish() {
        }
    }

    private final SimpleLineView view;
    private boolean playing;
    private long lastTime;
    OnFinishListener listener;

    LineDrawer(SimpleLineView view) {
        this.view = view;
    }

    /** Plays on from the view's progress. */
    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        lastTime = SystemClock.uptimeMillis();
        view.postOnAnimation(this);
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        view.progress += now - lastTime;
        lastTime = now;
        view.invalidate();
        if (view.progress >= view.getDuration()) {
            playing = false;
            if (listener != null) {
                listener.onFinish();
            }
        } else {
            view.postOnAnimation(this);
        }
    }
}
