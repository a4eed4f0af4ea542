/*
 * Sends signed POST requests to a remote API as multipart/form-data, each on a background thread
 * through Android's AsyncTask, and hands the reply to a listener. A public request method fills a
 * parameter map, addCommonParams adds shared fields and a signature and serializes the map into
 * jsonBody, then the method sets mode and url and starts the task on an executor. doInBackground
 * picks one of four exchange shapes by mode, uses setupConnection for headers and boundary, and
 * stores the outcome in a ResultHolder. onPostExecute then passes that holder to the TaskListener.
 * An AsyncTask instance can execute only once, so each task object serves one request.
 */
package base.net.api.task;

import android.os.AsyncTask;

import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;
import com.nordetor.jqyytbx.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * The String result type is unused: doInBackground always returns null, and the outcome travels in
 * the result field. Fields url, mode, jsonBody and, for modes 2 to 4, filePart must be set before
 * execution, since the background thread reads them.
 */
public class ApiRequestTask extends AsyncTask<String, Integer, String> {
    /**
     * Replaced by a random UUID on every setupConnection call; the part strings in doInBackground
     * read it afterwards, so setup must come first.
     */
    public String boundary;
    /**
     * Values 1 to 4 select the exchange shape in doInBackground; any other value ends the task
     * with result still null.
     */
    public int mode;
    /**
     * Six random characters fixed per instance; addCommonParams sends it as the nonce field, and
     * the add... methods return it so a caller can match a reply to its request.
     */
    public final String nonce = WavConverter.randomString(6);
    /**
     * Assigned only at the end of doInBackground, then read by onPostExecute.
     */
    public ResultHolder result;
    /**
     * One thread, so tasks placed here run one after another; loadAppInfo is the only request
     * method here that uses it.
     */
    public static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Cached pool used by every other request method here, so those tasks may run at the same
     * time.
     */
    public static ExecutorService threadPool;
    public final TaskListener listener;
    public String url;
    public String jsonBody;
    /**
     * Read by modes 2, 3 and 4; mode 1 does not touch it.
     */
    public ApiRequestTask.FormField filePart;

    static {
        // created but never kept
        Executors.newFixedThreadPool(7);
        threadPool = Executors.newCachedThreadPool();
    }

    /**
     * Outcome of one request. body holds the reply text or its JSON part; detail starts empty and
     * may receive an exception message, a status message, or the path of a downloaded file.
     */
    public static class ResultHolder {
        public String body = "";
        public String detail = "";

        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    public static interface TaskListener {
        void onTaskStart(String url);

        void onTaskDone(ApiRequestTask task, ResultHolder result);

        void onTaskCancelled(String url);

        void onTaskProgress(String url, int progress, int total);
    }

    /**
     * Upload descriptor for modes 3 and 4, and download location for modes 2 and 4. value, when
     * non-empty, is sent as a separate FileText part; filePath names the local file to upload when
     * non-empty, and is the prefix for any saved download.
     */
    public static class FormField {
        public String fileName;
        public String name;
        public String filePath;
        public String value;

        /**
         * Argument order is name, fileName, value, filePath, which differs from the field
         * declaration order.
         */
        public FormField(String name, String fileName, String value, String filePath) {
            this.name = name;
            this.fileName = fileName;
            this.value = value;
            this.filePath = filePath;
        }

        /**
         * Produces the tail of a Content-Disposition line, starting with name="<name>";filename="
         * and completed by AudioFiles.buildPath with fileName and a closing quote; modes 3 and 4
         * put form-data; in front of it.
         */
        public String buildHeader() {
            return AudioFiles.buildPath(AudioFiles.newBuilder("name=\"").append(this.name).append("\";filename=\""), this.fileName, "\"");
        }
    }

    public ApiRequestTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        // url must already be set, as every request method does before calling executeOnExecutor.
        listener.onTaskStart(url);
    }

    @Override
    public void onCancelled(String result) {
        listener.onTaskCancelled(result);
    }

    @Override
    public void onPostExecute(String result) {
        // Ignores the returned String, which is always null, and hands over the result field; that
        // field is null if mode was not 1 to 4.
        listener.onTaskDone(this, this.result);
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        // Forwards the first progress value with a total of 0.
        listener.onTaskProgress(url, values[0], 0);
    }

    @Override
    public String doInBackground(String[] p_params) {
        // Each mode fills its own holder; exceptions thrown inside a branch's try are caught and
        // their message is put in detail.
        ResultHolder resultHolder;
        if (mode == 1) {
            // JSON form post, text reply
            resultHolder = new ResultHolder();
            try {
                URL apiUrl = new URL(url);
                HttpURLConnection apiConn = (HttpURLConnection) apiUrl.openConnection();
                // Must run before connect, because request method and headers cannot change after
                // connecting, and before the part strings are built, since they read the new
                // boundary.
                setupConnection(apiConn);
                apiConn.connect();

                // The body is one JsonData part and then the closing boundary; the reply is read
                // whole as text.
                String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + jsonBody + "\r\n";

                DataOutputStream output = new DataOutputStream(apiConn.getOutputStream());
                output.write(part.getBytes());
                output.write(("--" + this.boundary + "--\r\n").getBytes());
                output.flush();
                output.close();

                // readResponseText returns "" when reading fails, so body can be empty while
                // detail is still empty.
                resultHolder.body = readResponseText(apiConn.getInputStream(), apiConn.getHeaderField("Content-Encoding"));
                apiConn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                // detail receives the message, which may be null for some exceptions.
                resultHolder.detail = e.getMessage();
            }
        } else if (mode == 2) {
            // JSON form post, reply is JSON followed by file data
            resultHolder = new ResultHolder();
            try {
                URL apiUrl = new URL(url);
                HttpURLConnection apiConn = (HttpURLConnection) apiUrl.openConnection();
                setupConnection(apiConn);
                apiConn.connect();

                String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + jsonBody + "\r\n";

                DataOutputStream output = new DataOutputStream(apiConn.getOutputStream());
                output.write(part.getBytes());
                output.write(("--" + this.boundary + "--\r\n").getBytes());
                output.flush();
                output.close();

                // Expected reply layout: exactly Json-Length bytes of UTF-8 JSON, followed by file
                // bytes up to end of stream.
                InputStream apiInput = maybeGunzip(apiConn.getInputStream(), apiConn.getHeaderField("Content-Encoding"));

                String jsonLen = apiConn.getHeaderField("Json-Length");
                String fileLen = apiConn.getHeaderField("File-Length");

                // A missing header yields null, parseInt then throws NumberFormatException, and
                // the catch puts its message in detail.
                int nJsonLen = Integer.parseInt(jsonLen);
                int nFileLen = Integer.parseInt(fileLen);

                byte[] jsonBuffer = new byte[nJsonLen];

                // Reads until nJsonLen bytes are in. With nJsonLen 10, reads of 6 and 4 bring nOff
                // to 10; the next read asks for 0 bytes and nLeft 0 ends the loop. If the stream
                // ends early, the unread tail of jsonBuffer stays zero bytes.
                int nOff = 0;
                while (true) {
                    int nLeft = nJsonLen - nOff;
                    int len = apiInput.read(jsonBuffer, nOff, nLeft);
                    if (len == -1 || nLeft <= 0) {
                        break;
                    }
                    nOff += len;
                }

                resultHolder.body = new String(jsonBuffer, StandardCharsets.UTF_8);

                // File-Length only decides whether to save; the copy below runs to end of stream,
                // not to nFileLen bytes.
                if (nFileLen > 0) {
                    // The target is filePart.filePath plus eight random characters, a new file
                    // beside the upload path.
                    String destPath = filePart.filePath + WavConverter.randomString(8);
                    FileOutputStream destFile = new FileOutputStream(destPath);
                    byte[] buffer = new byte[1024];
                    long totalBytes = 0;

                    // Copies the remainder in 1024-byte chunks and counts the bytes for the check
                    // below.
                    for (int len; (len = apiInput.read(buffer)) != -1; ) {
                        totalBytes += len;
                        destFile.write(buffer, 0, len);
                    }
                    destFile.close();
                    apiInput.close();

                    // detail carries the saved path only if at least one byte was written; an
                    // empty file stays on disk with detail set to "".
                    if (totalBytes > 0) {
                        resultHolder.detail = destPath;
                    } else {
                        resultHolder.detail = "";
                    }
                }
                apiConn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                resultHolder.detail = e.getMessage();
            }
        } else if (mode == 3) {
            // upload with file part, text reply
            resultHolder = new ResultHolder();
            // Built before the try, so an exception here, such as a null filePart, is not caught
            // and leaves doInBackground.
            String header = filePart.buildHeader();
            try {
                URL apiUrl = new URL(url);
                HttpURLConnection apiConn = (HttpURLConnection) apiUrl.openConnection();
                setupConnection(apiConn);
                apiConn.connect();

                // Part order is JsonData, then FileText when filePart.value is non-empty, then the
                // file part headed by buildHeader with its bytes, a CRLF, and the closing
                // boundary.
                String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + jsonBody + "\r\n";

                DataOutputStream output = new DataOutputStream(apiConn.getOutputStream());
                output.write(part.getBytes());

                if (filePart.value.length() > 0) {
                    part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"FileText\"\r\n\r\n" + filePart.value + "\r\n";
                    output.write(part.getBytes());
                }

                part = "--" + this.boundary + "\r\nContent-Disposition: form-data; " + header + "\r\n\r\n";

                output.write(part.getBytes());

                // An empty filePath still sends the file part header, with no content.
                if (!filePart.filePath.equals("")) {
                    InputStream fileStream = new FileInputStream(filePart.filePath);
                    byte[] buffer = new byte[1024];

                    for (int len; (len = fileStream.read(buffer)) != -1; ) {
                        output.write(buffer, 0, len);
                    }
                    fileStream.close();
                }

                // The CRLF ends the file part so the closing boundary starts on its own line.
                output.write("\r\n".getBytes());

                output.write(("--" + this.boundary + "--\r\n").getBytes());
                output.flush();
                output.close();

                // getResponseCode waits for the reply; only 200 counts as success, and any other
                // code goes into detail within a message that includes the number.
                int statusCode = apiConn.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    resultHolder.body = readResponseText(apiConn.getInputStream(), apiConn.getHeaderField("Content-Encoding"));
                } else {
                    resultHolder.detail = "上传失败：code=" + statusCode;
                }
                apiConn.disconnect();
            } catch (Exception e) {
                // Unlike modes 1 and 2, no stack trace is printed here.
                resultHolder.detail = e.getMessage();
            }
        } else if (mode == 4) {
            // upload with file part, reply is JSON followed by file data
            resultHolder = new ResultHolder();
            // Same request body as mode 3 and same reply parsing as mode 2, but parsing runs only
            // on status 200.
            String header = filePart.buildHeader();
            try {
                URL apiUrl = new URL(url);
                HttpURLConnection apiConn = (HttpURLConnection) apiUrl.openConnection();
                setupConnection(apiConn);
                apiConn.connect();

                String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + jsonBody + "\r\n";

                DataOutputStream output = new DataOutputStream(apiConn.getOutputStream());
                output.write(part.getBytes());

                if (filePart.value.length() > 0) {
                    part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"FileText\"\r\n\r\n" + filePart.value + "\r\n";
                    output.write(part.getBytes());
                }

                part = "--" + this.boundary + "\r\nContent-Disposition: form-data; " + header + "\r\n\r\n";

                output.write(part.getBytes());

                if (!filePart.filePath.equals("")) {
                    InputStream fileStream = new FileInputStream(filePart.filePath);
                    byte[] buffer = new byte[1024];

                    for (int len; (len = fileStream.read(buffer)) != -1; ) {
                        output.write(buffer, 0, len);
                    }
                    fileStream.close();
                }

                output.write("\r\n".getBytes());

                output.write(("--" + this.boundary + "--\r\n").getBytes());
                output.flush();
                output.close();

                int statusCode = apiConn.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream apiInput = maybeGunzip(apiConn.getInputStream(), apiConn.getHeaderField("Content-Encoding"));

                    String jsonLen = apiConn.getHeaderField("Json-Length");
                    String fileLen = apiConn.getHeaderField("File-Length");

                    int nJsonLen = Integer.parseInt(jsonLen);
                    int nFileLen = Integer.parseInt(fileLen);

                    byte[] jsonBuffer = new byte[nJsonLen];

                    int nOff = 0;
                    while (true) {
                        int nLeft = nJsonLen - nOff;
                        int len = apiInput.read(jsonBuffer, nOff, nLeft);
                        if (len == -1 || nLeft <= 0) {
                            break;
                        }
                        nOff += len;
                    }

                    resultHolder.body = new String(jsonBuffer, StandardCharsets.UTF_8);

                    if (nFileLen > 0) {
                        String destPath = filePart.filePath + WavConverter.randomString(8);
                        FileOutputStream destFile = new FileOutputStream(destPath);
                        byte[] buffer = new byte[1024];
                        long totalBytes = 0;

                        for (int len; (len = apiInput.read(buffer)) != -1; ) {
                            totalBytes += len;
                            destFile.write(buffer, 0, len);
                        }
                        destFile.close();
                        apiInput.close();

                        if (totalBytes > 0) {
                            resultHolder.detail = destPath;
                        } else {
                            resultHolder.detail = "";
                        }
                    }
                } else {
                    resultHolder.detail = "上传失败：code=" + statusCode;
                }
                apiConn.disconnect();
            } catch (Exception e) {
                resultHolder.detail = e.getMessage();
            }
        } else {
            // Returns before result is assigned, so onPostExecute hands the listener null.
            return null;
        }
        // Published here for onPostExecute, which AsyncTask runs after doInBackground returns.
        result = resultHolder;
        return null;
    }

    /**
     * Reads the whole reply as UTF-8 text, unzipping when the Content-Encoding header contains
     * gzip. Any read failure is printed and yields "" instead of an exception. readAllBytes closes
     * the stream it reads.
     */
    public final String readResponseText(InputStream apiInput, String contentHeader) {
        String resBody = "";
        InputStream gzipped = null;

        if (contentHeader != null && !contentHeader.equals("") && contentHeader.contains("gzip")) {
            try {
                // The GZIPInputStream constructor reads the gzip header at once; if that throws,
                // gzipped stays null and the raw stream is read below.
                gzipped = new GZIPInputStream(apiInput);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (gzipped == null) {
                resBody = new String(readAllBytes(apiInput), StandardCharsets.UTF_8);
            } else {
                resBody = new String(readAllBytes(gzipped), StandardCharsets.UTF_8);
                gzipped.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resBody;
    }

    /**
     * Same gzip test as readResponseText, but returns a stream so callers can read the reply in
     * pieces; without gzip, or when the header read fails, apiInput comes back unchanged. The
     * caller owns and closes what is returned.
     */
    public final InputStream maybeGunzip(InputStream apiInput, String contentHeader) {
        InputStream gzipped = null;

        // See if it's gzipped
        if (contentHeader != null && !contentHeader.equals("") && contentHeader.contains("gzip")) {
            try {
                gzipped = new GZIPInputStream(apiInput);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return (gzipped == null) ? apiInput : gzipped;
    }

    /**
     * Sends a new dictionary word as a mode 1 request on threadPool and returns this task's nonce.
     * addCommonParams must follow all request-specific puts, since it signs and serializes the map
     * as it stands then.
     */
    public String addNewDictWord(String funcId, String word, String hanz) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "word", word);
        requestData.put("hanz", hanz);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/Ufiles2/newdict";
        executeOnExecutor(threadPool);
        return nonce;
    }

    public String addWord(String funcId, String wordType, String wordId, String unitId, String bookId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "wordtype", wordType);
        requestData.put("wordid", wordId);
        requestData.put("unitid", unitId);
        requestData.put("bookid", bookId);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/wordbook/addword";
        executeOnExecutor(threadPool);
        return nonce;
    }

    public String addExercise(String funcId, String exerId, String unitId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "exerid", exerId);
        requestData.put("unitid", unitId);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/exerdata/addexercise";
        executeOnExecutor(threadPool);
        return nonce;
    }

    /**
     * The unit id comes from MainApp.currentBook.currentUnit rather than a parameter and goes
     * through AudioFiles.addBookParams together with allcount, so the current book and unit must
     * be set.
     */
    public void submitWord(String funcId, String allcount, String wordId, String excount, String readScore, String writeScore, String ex1Score, String ex2Score) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId);
        AudioFiles.addBookParams(MainApp.currentBook.currentUnit._id, requestData, "unitid", "allcount", allcount);
        requestData.put("wordid", wordId);
        requestData.put("excount", excount);
        requestData.put("readscore", readScore);
        requestData.put("writescore", writeScore);
        requestData.put("ex1score", ex1Score);
        requestData.put("ex2score", ex2Score);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/userdata/submitword";
        executeOnExecutor(threadPool);
    }

    public void reportVideoTrack(String funcId, String videoId) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("funcid", funcId);
        requestData.put("videoid", videoId);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/Lesson/videotrack";
        executeOnExecutor(threadPool);
    }

    public void loadSmallUnits(String funcId, String bookId) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("funcid", funcId);
        requestData.put("bookid", bookId);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/bookdata/smallunit";
        executeOnExecutor(threadPool);
    }

    public void loadSimpleWords(String funcId, String unitId) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("funcid", funcId);
        requestData.put("unitid", unitId);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/bookdata/simplewords";
        executeOnExecutor(threadPool);
    }

    /**
     * type, count and random are fixed literal strings sent with the caller's values; the book id
     * comes from MainApp.currentBook.
     */
    public void loadWordList(String funcId, String unitId, String exercise) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId);
        AudioFiles.addBookParams(MainApp.currentBook.bookId, requestData, "bookid", "unitid", unitId);
        requestData.put("exercise", exercise);
        requestData.put("type", "(1,2)");
        requestData.put("count", "2");
        requestData.put("random", "1");
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/bookdata/wordlist3";
        executeOnExecutor(threadPool);
    }

    public void loadHbWords(String funcId, String bookId, String wordType) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "bookid", bookId);
        requestData.put("wordtype", wordType);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/Transform/hbwords";
        executeOnExecutor(threadPool);
    }

    public void loadDictationWord(String funcId, String unitId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId);
        AudioFiles.addBookParams(MainApp.currentBook.bookId, requestData, "bookid", "unitid", unitId);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/bookdata/dictationword";
        executeOnExecutor(threadPool);
    }

    public void finishGame(String funcId, String unitId, String times, String rate, String gameType) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId);
        AudioFiles.addBookParams(MainApp.currentBook.bookId, requestData, "bookid", "unitid", unitId);
        requestData.put("times", times);
        requestData.put("rate", rate);
        requestData.put("gametype", gameType);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/game/gamelinkfinish";
        executeOnExecutor(threadPool);
    }

    /**
     * No direct addCommonParams call here; the common fields and jsonBody depend on what
     * AudioFiles.putAndPrepare does with this task and the map.
     */
    public void loadAllUnits(String funcId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "marketid", "E");
        AudioFiles.putAndPrepare(MainApp.currentBook.bookId, requestData, "bookid", this, requestData);
        mode = 1;
        url = "https://api.service.example/v3/bookdata/allunit";
        executeOnExecutor(threadPool);
    }

    /**
     * The only request placed on singleExecutor, so two appinfo requests never overlap.
     */
    public void loadAppInfo(String p_funcid) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("funcid", p_funcid);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/Serve/appinfo";
        executeOnExecutor(singleExecutor);
    }

    /**
     * tradeno comes from MainApp.settings, so it must be stored there before this query runs.
     */
    public void queryPay(String funcId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "marketid", "E");
        requestData.put("tradeno", MainApp.settings.tradeNo);
        AudioFiles.putAndPrepare(MainApp.currentBook.bookId, requestData, "bookid", this, requestData);
        mode = 1;
        url = "https://api.service.example/v3/WXpay/querypay";
        executeOnExecutor(threadPool);
    }

    public void queryAliPay(String funcId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "marketid", "E");
        requestData.put("tradeno", MainApp.settings.tradeNo);
        AudioFiles.putAndPrepare(MainApp.currentBook.bookId, requestData, "bookid", this, requestData);
        mode = 1;
        url = "https://api.service.example/v3/ALIpay/querypay";
        executeOnExecutor(threadPool);
    }

    /**
     * The trade number is sent under the key code, with MainApp.cacheKey as deviceid.
     */
    public void findPay(String funcId, String tradeNo) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "code", tradeNo);
        requestData.put("deviceid", MainApp.cacheKey);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/WXpay/findpay";
        executeOnExecutor(threadPool);
    }

    public void getHtml(String funcId, String fileName) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("funcid", funcId);
        requestData.put("filename", fileName);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/Ufiles/gethtml";
        executeOnExecutor(threadPool);
    }

    public void loadDictation(String funcId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId);
        AudioFiles.putAndPrepare(MainApp.currentBook.currentUnit._id, requestData, "unitid", this, requestData);
        mode = 1;
        url = "https://api.service.example/v3/jalvonia2/dictationtext";
        executeOnExecutor(threadPool);
    }

    public void loadUnitScore(String funcId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId);
        AudioFiles.putAndPrepare(MainApp.currentBook.bookId, requestData, "bookid", this, requestData);
        mode = 1;
        url = "https://api.service.example/v3/exerdata/unitscore";
        executeOnExecutor(threadPool);
    }

    public void loadVideoList(String funcId, String bookId, String unitId) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "bookid", bookId);
        requestData.put("unitid", unitId);
        requestData.put("videoonly", "0");
        requestData.put("mediatype", "-1");
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/Lesson/videolist";
        executeOnExecutor(threadPool);
    }

    public void loadOneWord(String funcId, String wordId) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("funcid", funcId);
        requestData.put("wordid", wordId);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/bookdata/oneword";
        executeOnExecutor(threadPool);
    }

    public void submitExercise(String funcId, String exerIndex, String exerId, String score5, String score100, String p_answer) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId);
        AudioFiles.addBookParams(MainApp.currentBook.currentUnit._id, requestData, "unitid", "exerindex", exerIndex);
        requestData.put("exerid", exerId);
        requestData.put("score5", score5);
        requestData.put("score100", score100);
        requestData.put("answer", p_answer);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/exerdata/submitexer";
        executeOnExecutor(threadPool);
    }

    public void translatePicture(String funcId, String word, String from) {
        HashMap<String, String> requestData = AudioFiles.paramsOf("funcid", funcId, "word", word);
        requestData.put("from", from);
        addCommonParams(requestData);
        mode = 1;
        url = "https://api.service.example/v3/Picturedict/dicttranslate";
        executeOnExecutor(threadPool);
    }

    /**
     * Copies the stream into a byte array in 1024-byte chunks until read returns -1, then closes
     * both streams, including the caller's input.
     */
    public final byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, len);
        }
        byte[] value = output.toByteArray();
        output.close();
        input.close();
        return value;
    }

    /**
     * Both connect and read timeouts are 20000 ms, or 20 seconds. Each call makes a fresh boundary
     * and writes it into Content-Type as multipart/form-data;boundary=<uuid>, so the body must be
     * built after this call and with the same boundary.
     */
    public final void setupConnection(HttpURLConnection apiConn) throws ProtocolException {
        apiConn.setRequestMethod("POST");
        apiConn.setConnectTimeout(20000);
        apiConn.setReadTimeout(20000);
        apiConn.setRequestProperty("Accept", "*/*");
        apiConn.setRequestProperty("Accept-Encoding", "gzip, deflate");

        this.boundary = UUID.randomUUID().toString();
        apiConn.setRequestProperty("Content-Type", AudioFiles.newBuilder("multipart/form-data;boundary=").append(this.boundary).toString());
        apiConn.setDoOutput(true);
        apiConn.setDoInput(true);
    }

    /**
     * Adds app, user, version and time fields plus the per-task nonce, signs the map with
     * WavConverter.sign, then stores the whole map, signal included, as JSON in jsonBody. Request
     * fields must be in the map first, since later puts are neither signed nor sent.
     */
    public final void addCommonParams(Map<String, String> data) {
        data.put("appid", "YOUR_APP_ID");
        data.put("userid", String.valueOf(MainApp.settings.userId));
        data.put("appversion", MainApp.appVersion);
        data.put("api", "3");
        // Seconds since the epoch, cast to int; for example 12345678 ms gives "12345".
        data.put("time", String.valueOf((int)(System.currentTimeMillis() / 1000)));
        data.put("nonce", nonce);

        String signature;
        try {
            // If signing fails, signal is sent as "" and the request still goes out.
            signature = WavConverter.sign(data, 0);
        } catch (Exception e) {
            e.printStackTrace();
            signature = "";
        }
        data.put("signal", signature);
        // signal is put after signing, so it is outside the signed data but inside jsonBody.
        jsonBody = new com.google.gson.Gson().toJson(data);
    }
}
