/*
 * Performs one HTTP request as an AsyncTask. onPreExecute parses the URL on the UI thread.
 * doInBackground sends the headers and an optional body and reads the whole reply into memory, and
 * the listener methods then run on the UI thread. target and error are written in one phase and
 * read in a later one, relying on AsyncTask running its phases in order.
 */
package common.app.base.support;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A plain HTTP request: method 4 posts the body, any other sends a GET. The body is gzipped when
 * the headers say "Content-Encoding: gzip". The listener hears of the start and the progress of
 * the reply and gets the reply on the UI thread; after a failure (no answer or not HTTP 200)
 * onError, then a null response.
 */
public class HttpTask extends AsyncTask<Void, Integer, HttpTask.HttpResponse> {
    public interface HttpListener {
        void onStart(URL url);

        void onProgress(URL url, int readBytes, int totalBytes);

        void onResponse(HttpTask task, HttpResponse response);

        void onError(String message);
    }

    public static class HttpResponse {
        public String body;
    }

    public final String url;
    public final int method;
    public final HashMap<String, String> headers;
    public final String body;
    public final HttpListener listener;
    /**
     * Set in onPreExecute; it stays null when the URL cannot be parsed.
     */
    public URL target;
    /**
     * Holds the last failure message; only onPostExecute reads it.
     */
    public String error;

    public HttpTask(String url, int method, HashMap<String, String> headers, String body, HttpListener listener) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        try {
            target = new URL(url);
        } catch (Exception e) {
            error = e.getMessage();
        }
        listener.onStart(target);
    }

    @Override
    public HttpResponse doInBackground(Void... params) {
        if (target == null) return null;
        try {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            for (Map.Entry<String, String> header : headers.entrySet()) conn.setRequestProperty(header.getKey(), header.getValue());
            // Only method 4 with a non-null body sends a POST. Method 4 without a body, like every
            // other value, goes out as HttpURLConnection's default GET.
            if (method == 4 && body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) {
                    // The header is looked up by exact map key, so only the spelling
                    // Content-Encoding turns gzip on, while its value is compared ignoring case.
                    if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                        // Closing the gzip stream writes its trailer, and it closes before the
                        // outer stream so the complete compressed body is sent.
                        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                            zip.write(data);
                        }
                    } else {
                        out.write(data);
                    }
                }
            }
            // Reading the response code performs the request if it has not run yet. Any code but
            // 200, including other 2xx codes, is treated as an error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + conn.getResponseCode();
                conn.disconnect();
                return null;
            }
            // getContentLength gives -1 when the reply carries no length, and the listener
            // receives that -1 as totalBytes.
            int total = conn.getContentLength();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream raw = conn.getInputStream()) {
                // The reply is unzipped when the server marks it gzip. Progress then counts
                // decoded bytes, which can differ from the total the server reported.
                InputStream in = "gzip".equalsIgnoreCase(conn.getContentEncoding()) ? new GZIPInputStream(raw) : raw;
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    received.write(buffer, 0, len);
                    // Queues onProgressUpdate on the UI thread once per chunk read, passing the
                    // bytes so far and then the total.
                    publishProgress(received.size(), total);
                }
            } finally {
                conn.disconnect();
            }
            HttpResponse response = new HttpResponse();
            response.body = new String(received.toByteArray(), StandardCharsets.UTF_8);
            return response;
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        listener.onProgress(target, values[0], values[1]);
    }

    @Override
    public void onPostExecute(HttpResponse response) {
        // error is set on every path that returns null, so onError gets the message. onResponse is
        // still called afterwards, with null.
        if (response == null) listener.onError(error);
        listener.onResponse(this, response);
    }
}
