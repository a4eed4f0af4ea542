/*
 * Turns vertical drags on the video view into window brightness changes. A press records the start
 * point and the current brightness. Each move then sets the brightness to the start value plus the
 * dragged fraction of the view height.
 */
package common.app.base.support;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.nordetor.jqyytbx.utilitis.CustomVideoView;

/**
 * Vertical swipes on the video set the window's brightness: a swipe over the view's full height
 * goes from darkest to brightest (up brightens, down darkens).
 */
public class BrightnessController implements View.OnTouchListener {
    public final CustomVideoView videoView;
    public float startY;
    public float startBrightness;

    public BrightnessController(CustomVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Activity activity = (Activity) videoView.getContext();
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            // 未设置过（-1）时从中间亮度开始
            startBrightness = attrs.screenBrightness < 0 ? 0.5f : attrs.screenBrightness;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging up counts as positive because y grows downward. Dragging up 300 px on a 600
            // px view from 0.5 gives 0.5 + 0.5 = 1.0. Math.max(1, height) keeps a zero-height view
            // from dividing by zero.
            float change = (startY - event.getY()) / Math.max(1, videoView.getHeight());
            // The value is clamped between 0.01 and 1. A negative screenBrightness would hand
            // control back to the system setting.
            attrs.screenBrightness = Math.min(1f, Math.max(0.01f, startBrightness + change));
            activity.getWindow().setAttributes(attrs);
        }
        // Consuming every event keeps the rest of the gesture coming to this listener after the
        // down event.
        return true;
    }
}
