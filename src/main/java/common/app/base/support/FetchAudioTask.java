/*
 * Runs a text-to-speech request off the UI thread, with params holding the app id, the key, the
 * save path and the text, in that order. The text is posted as UTF-8 and a 200 reply's body is
 * streamed into the save path. onPostExecute then passes that path to the callback, or null after
 * a non-200 reply or any exception.
 */
package common.app.base.support;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Text to speech: sends (appId, key, savePath, text) to the speech service, writes the audio it
 * returns to savePath and hands the callback that path on the UI thread, or null when it failed.
 */
public class FetchAudioTask extends AsyncTask<String, Void, String> {
    public static final String SERVICE_URL = "https://tts.service.example/v1/tts";

    public interface Callback {
        void onAudioFetched(String path);
    }

    public final Callback callback;

    public FetchAudioTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public String doInBackground(String... params) {
        // The destination is created before the try so the catch can delete a partly written file.
        File dest = new File(params[2]);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("X-App-Id", params[0]);
            conn.setRequestProperty("X-Api-Key", params[1]);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(params[3].getBytes(StandardCharsets.UTF_8));
            }
            // A non-200 reply returns before any file is created or written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // Missing parent folders are created so the file can be opened for writing.
            dest.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) != -1; ) out.write(buffer, 0, len);
            } finally {
                // The connection is released whether the copy finishes or throws.
                conn.disconnect();
            }
            return params[2];
        } catch (Exception e) {
            e.printStackTrace();
            dest.delete();
            return null;
        }
    }

    @Override
    public void onPostExecute(String path) {
        callback.onAudioFetched(path);
    }
}
