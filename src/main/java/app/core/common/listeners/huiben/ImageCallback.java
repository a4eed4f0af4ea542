/*
 * Puts the bitmap from an ImageLoadTask into the given view. A null bitmap from a failed load
 * leaves the view showing no image.
 */
package app.core.common.listeners.huiben;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.core.common.base.ImageLoadTask;

import com.nordetor.jqyytbx.columns.huiben.hbMain;

/**
 * Shows a downloaded page image in the page's image view.
 */
public class ImageCallback implements ImageLoadTask.Callback {
    public final ImageView imageView;

    public ImageCallback(hbMain main, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
