/*
 * Fetches an image over HTTP on a background thread and buffers all of it in memory. It can write
 * the raw bytes to disk, then decodes them. The bitmap, or null on any failure, reaches the
 * callback on the UI thread.
 */
package app.core.common.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image (url, savePath), optionally saves it, and hands the bitmap to the callback on
 * the UI thread: null when the download or decoding fails.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    public interface Callback {
        void onImageLoaded(Bitmap bitmap);
    }

    public final Callback callback;
    public final boolean save;

    public ImageLoadTask(Callback callback, boolean save) {
        this.callback = callback;
        this.save = save;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        // Any exception in here ends in a null bitmap, including a timeout or an HTTP error status
        // that makes getInputStream throw.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int len; (len = input.read(buffer)) != -1; ) output.write(buffer, 0, len);
            } finally {
                conn.disconnect();
            }
            byte[] data = output.toByteArray();
            // The file is written only when saving is on and a second parameter was given. It is
            // written before decoding, so bytes that fail to decode are still saved.
            if (save && params.length > 1) {
                File file = new File(params[1]);
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
            // decodeByteArray gives null for data that isn't an image, and that null goes to the
            // callback unchanged.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (callback != null) callback.onImageLoaded(bitmap);
    }
}
