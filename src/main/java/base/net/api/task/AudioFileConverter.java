/*
 * Each instance starts itself in its constructor on the shared ApiRequestTask pool, so creating
 * one is enough to send the request. The background step streams the WAV as a POST body to the
 * score URL, with text, key, id and type in the query. It reads the whole reply and parses it as
 * JSON, and onPostExecute turns that into the listener's four values.
 */
package base.net.api.task;

import android.os.AsyncTask;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The pronunciation scoring client: sends a recording (WAV) with its reference text to the
 * scoring engine (R.string.score_server_url) as soon as it is made, and hands the result to the
 * listener on the UI thread: code (0 = scored), score (0-100, as text), stars (0-5) and a comment.
 */
public class AudioFileConverter extends AsyncTask<Void, Void, JSONObject> {
    public interface ResultListener {
        void onScoreResult(int code, String score, int stars, String comment);
    }

    public final String refText;
    public final String key;
    public final String wavPath;
    public final int id;
    public final String audioType;
    public final ResultListener listener;

    public AudioFileConverter(String refText, String key, String wavPath, int id, String audioType, ResultListener listener) {
        this.refText = refText;
        this.key = key;
        this.wavPath = wavPath;
        this.id = id;
        this.audioType = audioType;
        this.listener = listener;
        // Because the task starts here, the caller must not call execute again; starting the same
        // AsyncTask twice throws.
        executeOnExecutor(ApiRequestTask.threadPool);
    }

    @Override
    public JSONObject doInBackground(Void... params) {
        try {
            // Text and key are URL-encoded, and a null reference text becomes empty; id and type
            // are appended unencoded.
            String query = "text=" + URLEncoder.encode(refText == null ? "" : refText, "UTF-8")
                    + "&key=" + URLEncoder.encode(key, "UTF-8") + "&id=" + id + "&type=" + audioType;
            HttpURLConnection conn = (HttpURLConnection) new URL(MainApp.instance.getString(R.string.score_server_url) + "?" + query).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "audio/wav");
            try (InputStream in = new FileInputStream(new File(wavPath)); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) != -1; ) out.write(buffer, 0, len);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // An HTTP error status makes getInputStream throw, which ends in a null result, just
            // as a timeout or unparsable JSON does.
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) != -1; ) body.write(buffer, 0, len);
            } finally {
                conn.disconnect();
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(JSONObject result) {
        // A null result becomes code -1, score "0", no stars and a failure message. Missing JSON
        // fields fall back to the same defaults, with an empty comment.
        if (result == null) listener.onScoreResult(-1, "0", 0, "评分失败，请稍后再试。");
        else listener.onScoreResult(result.optInt("code", -1), result.optString("score", "0"), result.optInt("stars", 0), result.optString("comment", ""));
    }
}
