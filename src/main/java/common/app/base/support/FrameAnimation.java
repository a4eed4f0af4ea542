package common.app.base.support;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot frame animation that tells its listener when it starts and, after the duration
 * set, when it ends.
 */
public class FrameAnimation extends AnimationDrawable {
    public final AnimationListener listener;
    public int duration;

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    public FrameAnimation(AnimationListener listener) {
        this.listener = listener;
        setOneShot(true);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void start() {
        super.start();
        listener.onAnimationStart();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd();
            }
        }, duration);
    }
}
