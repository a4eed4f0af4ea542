/*
 * Streams the response into destPath + ".part", publishing progress after each chunk, then renames
 * the part file onto destPath. That way the final name appears only once the file is complete. The
 * listener tells success from failure by comparing the string it gets with destPath.
 */
package base.net.api.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (url, destPath). Progress is reported as (bytes read, total bytes); when done
 * the listener gets destPath, or the error's text when the download failed.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    public interface DownloadListener {
        void onProgress(Integer... values);

        void onDownloaded(String path);
    }

    public final DownloadListener listener;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public String doInBackground(String... params) {
        File dest = new File(params[1]);
        File part = new File(params[1] + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // Any status other than 200 returns text such as "HTTP 404" before any file is
            // created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "HTTP " + conn.getResponseCode();
            // This is -1 when the server sends no length, so the total in progress reports can be
            // -1.
            int total = conn.getContentLength();
            dest.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read = 0;
                for (int len; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                    read += len;
                    publishProgress(read, total);
                }
            } finally {
                conn.disconnect();
            }
            if (!part.renameTo(dest)) return "rename failed";
            return params[1];
        } catch (Exception e) {
            // On failure the partial file is removed; a null exception message comes back as the
            // text "null".
            part.delete();
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        listener.onProgress(values);
    }

    @Override
    public void onPostExecute(String result) {
        listener.onDownloaded(result);
    }
}
