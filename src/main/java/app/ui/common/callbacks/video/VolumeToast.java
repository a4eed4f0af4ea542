/*
 * Shows the current volume in a single reusable toast. The first show() inflates the layout and
 * places it near the bottom; later calls only update the volume view and show the same toast
 * again.
 */
package app.ui.common.callbacks.video;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.video.VolumnView;

public class VolumeToast {
    public Context context;
    public Toast toast;
    public VolumnView volumeView;

    public VolumeToast(Context context) {
        this.context = context;
    }

    public void show(float volume) {
        if (toast == null) {
            toast = new Toast(context);
            View toastView = LayoutInflater.from(context).inflate(R.layout.vv_ling, null);
            volumeView = toastView.findViewById(R.id.volumnView);
            toast.setView(toastView);
            // The toast is centered at the bottom, 100 pixels above the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        volumeView.setProgress(volume);
        toast.show();
    }
}
