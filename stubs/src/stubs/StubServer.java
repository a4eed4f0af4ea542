/*
 * Spins up a loopback HTTPS server and sends each request, by its path, to one of a few handlers:
 * test payment-record registration, the translator dictionary, speech synthesis, pronunciation
 * scoring, GET downloads as generated placeholders, and otherwise answer() over the JsonData part
 * of a signed multipart form. answer() is synchronized because game results, word books and word
 * scores are written into the shared in-memory store, so they last only as long as the server
 * process. startProcess() launches the server once per JVM as a child process. main() keeps it
 * running until that child's standard input reaches end of stream.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (which can't be had): one HTTPS server on a loopback address
 * (127.0.0.1 unless the build says otherwise), port 443, that the hosts file (stubs/hosts, written
 * to target/hosts with that address) and the trust store made at build time let the app's own
 * URLs reach.
 * It answers the app's form posts in the reply envelope [status, info, funcid, nonce, data],
 * computed from the request and the sample store (stubs/data/store.json), and serves the files
 * the app downloads as small placeholders. Pay queries answer unpaid; findpay finds no payment
 * record unless a test adds one (POST /stub/payrecord?code=…).
 */
public class StubServer {
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static Process process;

    public final JsonObject store;
    public final HttpsServer server;

    public StubServer(String keystore, String address) throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("/store.json")) {
            store = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Runs the server until its standard input closes (the process that started it has ended). */
    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args[0], args[1]);
        System.out.println("stub server on " + args[1] + ":443");
        while (System.in.read() != -1) {
        }
        stub.server.stop(0);
        System.exit(0);
    }

    /**
     * Starts the server in its own JVM, once for this one (class path, keystore and loopback
     * address from -Dstub.classpath, -Dstub.keystore, -Dstub.address), and waits until it listens.
     */
    public static synchronized void startProcess() throws Exception {
        if (process != null) return;
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("stub.classpath"), StubServer.class.getName(), System.getProperty("stub.keystore"), System.getProperty("stub.address"))
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket(System.getProperty("stub.address"), 443)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive()) throw new IllegalStateException("stub server did not start");
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stub/payrecord")) {
                // 测试用：为某个微信授权码登记一条付费记录
                String code = exchange.getRequestURI().getQuery().substring("code=".length());
                JsonArray record = new Gson().fromJson(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), JsonArray.class);
                synchronized (this) {
                    JsonObject pay = store.getAsJsonObject("payRecords");
                    if (!pay.has(code)) pay.add(code, new JsonArray());
                    pay.getAsJsonArray(code).add(record);
                }
                send(exchange, 200, new byte[0]);
                return;
            }
            if (path.startsWith("/dictionary/")) {
                translator(exchange, path.substring("/dictionary/".length()));
                return;
            }
            if (path.equals("/v1/tts")) {
                boolean known = services().get("ttsAppId").getAsString().equals(exchange.getRequestHeaders().getFirst("X-App-Id"))
                        && services().get("ttsKey").getAsString().equals(exchange.getRequestHeaders().getFirst("X-Api-Key"));
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                send(exchange, known ? 200 : 401, known ? wav(text.length()) : new byte[0]);
                return;
            }
            if (path.equals("/v1/score")) {
                send(exchange, 200, score(exchange.getRequestURI().getQuery(), readAll(exchange.getRequestBody())).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] file = placeholderFile(path.substring(path.lastIndexOf('/') + 1));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            JsonArray reply = answer(path.substring(path.indexOf("/v3/") + 4), readForm(exchange));
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    /** The JsonData part of the multipart body, as a map. */
    public static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null ? "" : type.substring(type.indexOf("boundary=") + 9);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int start = body.indexOf("name=\"JsonData\"");
        if (start < 0) return null;
        start = body.indexOf("\r\n\r\n", start) + 4;
        int end = body.indexOf("\r\n--" + boundary, start);
        String json = (end < 0 ? body.substring(start) : body.substring(start, end)).trim();
        JsonObject object = new Gson().fromJson(json, JsonObject.class);
        if (object == null) return null;
        Map<String, String> form = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) form.put(e.getKey(), e.getValue().getAsString());
        return form;
    }

    public synchronized JsonArray answer(String function, Map<String, String> form) throws Exception {
        if (form == null || form.get("funcid") == null) return envelope(1, "请求数据错误", 0, "", null);
        int fid = Integer.parseInt(form.get("funcid"));
        String nonce = form.getOrDefault("nonce", "");
        String signal = form.remove("signal");
        if (signal == null || !signal.equals(sign(form))) return envelope(2, "签名校验失败", fid, nonce, null);
        switch (function) {
            case "Serve/gethwkey":
                // 硬件码只是设备信息的摘要，不是任何授权
                return envelope(0, "OK", fid, nonce, array("", md5(form.get("userid") + "|" + form.get("appid")), "", "user" + form.get("userid"), ""));
            case "bookdata/bookinfo2":
                JsonObject book = book(form.get("bookid"));
                return envelope(0, book == null ? "课本不存在" : "OK", fid, nonce, book == null ? null : bookInfo(book));
            case "bookdata/allunit":
                JsonObject unitBook = book(form.get("bookid"));
                return envelope(0, "OK", fid, nonce, unitBook == null ? new JsonArray() : unitBook.getAsJsonArray("units"));
            case "WXpay/findpay":
                JsonArray records = store.getAsJsonObject("payRecords").getAsJsonArray(form.getOrDefault("code", ""));
                return envelope(0, "OK", fid, nonce, records == null ? new JsonArray() : records);
            case "Ufiles/marketapp":
                JsonArray apps = new JsonArray();
                for (JsonElement e : store.getAsJsonArray("apps")) {
                    JsonObject app = e.getAsJsonObject();
                    String pkg = app.get("package").getAsString();
                    StringBuilder names = new StringBuilder();
                    StringBuilder urls = new StringBuilder();
                    for (JsonElement image : app.getAsJsonArray("images")) {
                        if (names.length() > 0) {
                            names.append("##");
                            urls.append("##");
                        }
                        names.append(image.getAsString());
                        urls.append("https://app.vendor.example/files/").append(image.getAsString());
                    }
                    apps.add(array(pkg, app.get("title").getAsString(), "", "", app.get("fileName").getAsString(),
                            "https://app.vendor.example/files/" + app.get("fileName").getAsString(), names.toString(), urls.toString()));
                }
                return envelope(0, "OK", fid, nonce, apps);
            case "Ufiles/gethtml":
                JsonElement document = store.getAsJsonObject("documents").get(form.getOrDefault("filename", ""));
                return document == null ? envelope(4, "文件不存在", fid, nonce, null) : envelope(0, "OK", fid, nonce, array(document.getAsString()));
            case "bookdata/smallunit":
                JsonArray smallUnits = new JsonArray();
                for (JsonElement e : rhymeUnits(form.get("bookid"))) {
                    JsonObject unit = e.getAsJsonObject();
                    smallUnits.add(array(unit.get("id").getAsInt(), unit.get("name").getAsString(), "", "", 0, unit.get("part").getAsInt()));
                }
                // 绘本书的小单元是它的绘本
                for (JsonElement e : pictureBooks(form.get("bookid"))) {
                    JsonObject pictureBook = e.getAsJsonObject();
                    smallUnits.add(array(pictureBook.get("id").getAsInt(), pictureBook.get("name").getAsString(), "", "", 0, 1));
                }
                return envelope(0, "OK", fid, nonce, smallUnits);
            case "Lesson/videolist":
                JsonArray videos = new JsonArray();
                for (JsonElement v : unitVideos(form.get("bookid"), form.get("unitid"))) {
                    JsonObject video = v.getAsJsonObject();
                    String file = video.get("fileName").getAsString();
                    videos.add(array(video.get("id").getAsInt(), video.get("name").getAsString(), file,
                            "https://app.vendor.example/files/" + file + "?book=" + form.get("bookid"),
                            video.get("mediaType").getAsInt(), video.get("script").getAsString(), 1, video.get("subName").getAsString(),
                            video.has("courseType") ? video.get("courseType").getAsInt() : 0));
                }
                return envelope(0, "OK", fid, nonce, videos);
            case "Lesson/videotrack":
                for (JsonElement v : allVideos()) {
                    if (v.getAsJsonObject().get("id").getAsString().equals(form.get("videoid")))
                        return envelope(0, "OK", fid, nonce, v.getAsJsonObject().getAsJsonArray("tracks"));
                }
                return envelope(0, "OK", fid, nonce, new JsonArray());
            case "Transform/hbwords":
                return envelope(0, "OK", fid, nonce, pictureBook(form.get("bookid"), form.get("wordtype")));
            case "game/gamepara":
                return envelope(0, "OK", fid, nonce, array(store.getAsJsonArray("gameParams")));
            case "game/gameunit":
                return envelope(0, "OK", fid, nonce, gameUnits(form));
            case "game/gamelink":
                JsonArray words = gameWords(form.get("bookid"), form.get("unitid"), form.get("index"));
                return words == null ? envelope(5, "本单元尚未解锁", fid, nonce, null) : envelope(0, "OK", fid, nonce, words);
            case "game/gamelinkfinish":
                // 保存这次的成绩（单元ID 0 为闯关：times 是关数），单元列表再显示它
                JsonObject scores = store.getAsJsonObject("gameRecords");
                String user = form.get("userid");
                if (!scores.has(user)) scores.add(user, new JsonObject());
                scores.getAsJsonObject(user).add(form.get("bookid") + "|" + form.get("gametype") + "|" + form.get("unitid"),
                        array(Integer.parseInt(form.get("rate")), Integer.parseInt(form.get("times"))));
                return envelope(0, "OK", fid, nonce, new JsonArray());
            case "bookdata/sentancelist2":
                JsonArray sentences = new JsonArray();
                JsonArray sections = store.getAsJsonObject("textbook").getAsJsonArray(form.getOrDefault("unitid", ""));
                for (JsonElement e : sections == null ? new JsonArray() : sections) {
                    JsonObject section = e.getAsJsonObject();
                    String audio = section.get("audio").getAsString();
                    for (JsonElement r : section.getAsJsonArray("sentences")) {
                        // sentancelist2 的45列：0 id, 1 节, 2 节标题, 3/4 音频文件和地址, 5 英文, 7/8 起止秒, 10 中文, 12 打分
                        JsonArray s = r.getAsJsonArray();
                        Object[] row = new Object[45];
                        java.util.Arrays.fill(row, "");
                        row[0] = s.get(0).getAsInt();
                        row[1] = section.get("section").getAsInt();
                        row[2] = section.get("title").getAsString();
                        row[3] = audio;
                        row[4] = "https://app.vendor.example/files/" + audio;
                        row[5] = s.get(1).getAsString();
                        row[7] = s.get(3).getAsDouble();
                        row[8] = s.get(4).getAsDouble();
                        row[10] = s.get(2).getAsString();
                        row[12] = s.get(5).getAsInt();
                        sentences.add(array(row));
                    }
                }
                return envelope(0, "OK", fid, nonce, sentences);
            case "jalvonia2/dictationtext":
            case "bookdata/dictationword":
                JsonArray rows = dictation(form.get("unitid"), function.endsWith("text"));
                return rows == null ? envelope(5, "本单元尚未解锁", fid, nonce, null) : envelope(0, "OK", fid, nonce, rows);
            case "bookdata/simplewords":
                JsonArray letterWords = letterWords(form.get("unitid"));
                return letterWords == null ? envelope(5, "本单元尚未解锁", fid, nonce, null) : envelope(0, "OK", fid, nonce, letterWords);
            case "bookdata/wordlist3":
                JsonArray unitWords = unitWords(form);
                return unitWords == null ? envelope(5, "本单元尚未解锁", fid, nonce, null) : envelope(0, "OK", fid, nonce, unitWords);
            case "wordbook/addword":
                // 单词本按用户和课本保存；从单词本（单元 -100）发出的请求是移出
                JsonObject wordBooks = store.getAsJsonObject("wordBooks");
                String bookKey = form.get("userid") + "|" + form.get("bookid");
                if (!wordBooks.has(bookKey)) wordBooks.add(bookKey, new JsonArray());
                JsonArray wordBook = wordBooks.getAsJsonArray(bookKey);
                JsonElement wordId = new JsonPrimitive(Integer.parseInt(form.get("wordid")));
                if ("-100".equals(form.get("unitid")))
                    return envelope(0, wordBook.remove(wordId) ? "OK" : "单词不在单词本中", fid, nonce, new JsonArray());
                if (wordBook.contains(wordId)) return envelope(0, "单词已在单词本中", fid, nonce, new JsonArray());
                wordBook.add(wordId);
                return envelope(0, "OK", fid, nonce, new JsonArray());
            case "userdata/submitword":
                // 保存这个单词的读、写、两个例句的得分（十分之一分，-1 为没有），单词表再给出它们
                JsonObject wordRecords = store.getAsJsonObject("wordRecords");
                if (!wordRecords.has(form.get("userid"))) wordRecords.add(form.get("userid"), new JsonObject());
                wordRecords.getAsJsonObject(form.get("userid")).add(form.get("wordid"), array(Integer.parseInt(form.get("readscore")),
                        Integer.parseInt(form.get("writescore")), Integer.parseInt(form.get("ex1score")), Integer.parseInt(form.get("ex2score"))));
                return envelope(0, "OK", fid, nonce, new JsonArray());
            case "Ufiles2/newdict":
                // 词典凭据（语音合成、翻译服务）和本地词库中的词条，没有时为 null
                JsonObject services = services();
                JsonArray dict = array(services.get("ttsAppId").getAsString(), services.get("ttsKey").getAsString(),
                        services.get("translatorKey").getAsString(), services.get("translatorRegion").getAsString());
                JsonObject word = dictWord(form.getOrDefault("word", ""));
                dict.add(word == null ? null : dictRecord(word));
                return envelope(0, "OK", fid, nonce, dict);
            case "Picturedict/dicttranslate":
                JsonElement picture = store.getAsJsonObject("picturedict").get(form.getOrDefault("word", ""));
                return envelope(0, "OK", fid, nonce, picture == null ? new JsonArray() : picture);
            case "jalvonia2/getdialog":
                return envelope(0, "OK", fid, nonce, dialogue(form.get("sectionid")));
            case "WXpay/querypay":
            case "ALIpay/querypay":
                return envelope(0, "未支付", fid, nonce, array(0));
            default:
                return envelope(3, "不支持的请求", fid, nonce, null);
        }
    }

    /**
     * A section's dialogue (getdialog): [id, text, "", Chinese, mp3, its URL, start s, end s
     * (0 = to the end), six unused, analysis audio and URL, notes and URL (none here), scored (>0),
     * role, the role's Chinese name, avatar, its URL].
     */
    public JsonArray dialogue(String sectionId) {
        JsonArray out = new JsonArray();
        for (JsonElement b : store.getAsJsonArray("books")) {
            JsonObject dialogues = b.getAsJsonObject().getAsJsonObject("dialogues");
            if (dialogues == null || !dialogues.has(sectionId)) continue;
            for (JsonElement e : dialogues.getAsJsonArray(sectionId)) {
                JsonObject line = e.getAsJsonObject();
                String audio = line.get("audio").getAsString();
                String avatar = line.get("avatar").getAsString();
                out.add(array(line.get("id").getAsInt(), line.get("en").getAsString(), "", line.get("cn").getAsString(),
                        audio, "https://api.readalong.example/files/" + audio, line.get("start").getAsString(), line.get("end").getAsString(),
                        0, 0, 0, "", "", "", "", "", "", "", line.get("scored").getAsInt(), line.get("role").getAsString(),
                        line.get("roleCn").getAsString(), avatar, "https://api.readalong.example/files/" + avatar));
            }
        }
        return out;
    }

    public JsonArray rhymeUnits(String bookId) {
        JsonObject rhymes = store.getAsJsonObject("rhymes");
        return rhymes.get("bookId").getAsString().equals(bookId) ? rhymes.getAsJsonArray("units") : new JsonArray();
    }

    /** A unit's videos: a unit of the rhyme book, or a book's "videos" by unit id. */
    public JsonArray unitVideos(String bookId, String unitId) {
        for (JsonElement e : rhymeUnits(bookId)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(unitId)) return e.getAsJsonObject().getAsJsonArray("videos");
        }
        JsonObject book = book(bookId);
        JsonObject videos = book == null ? null : book.getAsJsonObject("videos");
        return videos != null && videos.has(unitId) ? videos.getAsJsonArray(unitId) : new JsonArray();
    }

    /** Every video of the store (the rhyme units' and the books'), each with its sentence track. */
    public JsonArray allVideos() {
        JsonArray all = new JsonArray();
        for (JsonElement e : store.getAsJsonObject("rhymes").getAsJsonArray("units")) all.addAll(e.getAsJsonObject().getAsJsonArray("videos"));
        for (JsonElement b : store.getAsJsonArray("books")) {
            JsonObject videos = b.getAsJsonObject().getAsJsonObject("videos");
            if (videos == null) continue;
            for (Map.Entry<String, JsonElement> unit : videos.entrySet()) all.addAll(unit.getValue().getAsJsonArray());
        }
        return all;
    }

    /**
     * A unit's letter words, rows [id, type, word, meaning, phonetic, audio0File, audio0Url,
     * audio1File, audio1Url, videoFile, videoUrl, imageFile, imageUrl, video1File, video1Url] (no URL
     * without a file); null for a locked unit.
     */
    public JsonArray letterWords(String unitId) {
        JsonArray out = new JsonArray();
        for (JsonElement b : store.getAsJsonArray("books")) {
            JsonObject book = b.getAsJsonObject();
            if (!book.has("letterWords") || !book.getAsJsonObject("letterWords").has(unitId)) continue;
            for (JsonElement u : book.getAsJsonArray("units")) {
                JsonObject unit = u.getAsJsonObject();
                if (unit.get("_id").getAsString().equals(unitId) && unit.get("userType").getAsInt() <= 0) return null;
            }
            for (JsonElement e : book.getAsJsonObject("letterWords").getAsJsonArray(unitId)) {
                JsonObject word = e.getAsJsonObject();
                JsonArray row = array(word.get("id").getAsInt(), word.get("type").getAsInt(), word.get("word").getAsString(),
                        word.get("meaning").getAsString(), word.get("phonetic").getAsString());
                for (String key : new String[]{"audio0File", "audio1File", "videoFile", "imageFile", "video1File"}) {
                    String file = word.get(key).getAsString();
                    row.add(file);
                    row.add(file.isEmpty() ? "" : "https://app.vendor.example/files/" + file + "?book=" + book.get("id").getAsString());
                }
                out.add(row);
            }
        }
        return out;
    }

    public JsonArray pictureBooks(String bookId) {
        JsonObject huiben = store.getAsJsonObject("huiben");
        return huiben.get("bookId").getAsString().equals(bookId) ? huiben.getAsJsonArray("books") : new JsonArray();
    }

    /**
     * A picture book's pages (wordtype "hb"), one row each as hbMain reads it by position: [sid,
     * book, seq, "", title (the page number), "", "", "", image file, lines ("English##中文" joined
     * by CRLF), their audio files and URLs (joined by "##"), "", image URL, ...]; or its words
     * (wordtype "word"): [wordId, word, meaning, phonetic, audio file, audio URL]. The files are
     * the server's placeholders.
     */
    public JsonArray pictureBook(String key, String type) {
        JsonArray out = new JsonArray();
        String files = "https://app.vendor.example/files/";
        for (JsonElement e : store.getAsJsonObject("huiben").getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            if (!book.get("id").getAsString().equals(key)) continue;
            if ("word".equals(type)) {
                for (JsonElement w : book.getAsJsonArray("words")) {
                    JsonArray word = w.getAsJsonArray();
                    String audio = "hbw" + word.get(0).getAsString() + ".mp3";
                    out.add(array(word.get(0).getAsInt(), word.get(1).getAsString(), word.get(2).getAsString(),
                            word.get(3).getAsString(), audio, files + audio + "?book=" + key));
                }
                continue;
            }
            JsonArray pages = book.getAsJsonArray("pages");
            for (int p = 0; p < pages.size(); p++) {
                JsonObject page = pages.get(p).getAsJsonObject();
                JsonArray lines = page.getAsJsonArray("lines");
                StringBuilder text = new StringBuilder();
                StringBuilder audios = new StringBuilder();
                StringBuilder urls = new StringBuilder();
                for (int i = 0; i < lines.size(); i++) {
                    String audio = "hb" + key + "_" + (p + 1) + "_" + (i + 1) + ".mp3";
                    text.append(i > 0 ? "\r\n" : "").append(lines.get(i).getAsString());
                    audios.append(i > 0 ? "##" : "").append(audio);
                    urls.append(i > 0 ? "##" : "").append(files).append(audio).append("?book=").append(key);
                }
                String image = page.get("image").getAsString();
                out.add(array(p + 1, Integer.parseInt(key), p + 1, "", String.valueOf(p + 1), "", "", "", image,
                        text.toString(), audios.toString(), "", files + image, urls.toString()));
            }
        }
        return out;
    }

    /**
     * Stand-in for the pronunciation scoring engine: scores a 16 kHz mono 16-bit WAV against the
     * reference text from its loudness and from how its length matches the text's (about 0.45 s a
     * word). Silence scores 0.
     */
    public static JsonObject score(String query, byte[] wav) throws Exception {
        String text = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("text=")) text = java.net.URLDecoder.decode(pair.substring(5), "UTF-8");
        }
        JsonObject result = new JsonObject();
        if (wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            result.addProperty("code", 1);
            result.addProperty("comment", "录音格式错误");
            return result;
        }
        int samples = (wav.length - 44) / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((wav[44 + 2 * i] & 0xff) | (wav[45 + 2 * i] << 8));
            sum += (double) sample * sample;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        double seconds = samples / 16000.0;
        double expected = Math.max(1, text.trim().isEmpty() ? 1 : text.trim().split("\\s+").length) * 0.45;
        double lengthMatch = seconds <= 0 ? 0 : Math.min(seconds / expected, expected / seconds);
        int score = (int) Math.round(100 * Math.min(1, rms / 2000) * Math.min(1, 0.5 + lengthMatch / 2));
        int stars = stars(score);
        String[] comments = {"没有听到声音，请大声跟读。", "请再大声、清楚一些。", "继续努力！", "不错！", "很好！", "非常棒！"};
        result.addProperty("code", 0);
        result.addProperty("score", String.valueOf(score));
        result.addProperty("stars", stars);
        result.addProperty("comment", comments[stars]);
        return result;
    }

    public static int stars(int score) {
        return score >= 90 ? 5 : score >= 75 ? 4 : score >= 60 ? 3 : score >= 40 ? 2 : score >= 20 ? 1 : 0;
    }

    public JsonObject services() {
        return store.getAsJsonObject("services");
    }

    public JsonObject dictWord(String word) {
        for (JsonElement e : store.getAsJsonArray("dictionary")) {
            if (e.getAsJsonObject().get("word").getAsString().equalsIgnoreCase(word.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    // newdict 词条的字段位置
    public static final String[] DICT_FIELDS = {"us", "uk", "audio", "", "image", "", "video", "", "",
            "meanings", "examples", "exampleAudio", "", "syllables", "inflections", "synonyms", "antonyms",
            "homophones", "derivation", "root", "prefix", "suffix", "collocation", "mnemonic", "distinction",
            "phonics", "fun"};

    /** A word of the store's dictionary as the newdict record; the files' URLs point at /files/. */
    public static JsonArray dictRecord(JsonObject word) {
        JsonArray out = new JsonArray();
        for (String name : DICT_FIELDS) out.add(word.has(name) ? word.get(name).getAsString() : "");
        String files = "https://api.service.example/files/";
        out.set(3, new Gson().toJsonTree(files + word.get("audio").getAsString()));
        out.set(5, new Gson().toJsonTree(files + word.get("image").getAsString()));
        out.set(7, new Gson().toJsonTree(files + word.get("video").getAsString() + "?src=dict"));
        StringBuilder urls = new StringBuilder();
        for (String name : word.get("exampleAudio").getAsString().split("##")) {
            if (urls.length() > 0) urls.append("##");
            urls.append(files).append(name);
        }
        out.set(12, new Gson().toJsonTree(urls.toString()));
        out.add(word.get("wordId").getAsInt());
        return out;
    }

    /**
     * The translator's dictionary lookup and examples (api-version 3.0) over the store's word
     * list of English/Chinese pairs, in the direction the query's from/to give.
     */
    public void translator(HttpExchange exchange, String function) throws IOException {
        if (!services().get("translatorKey").getAsString().equals(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) {
            send(exchange, 401, "{\"error\":{\"code\":401000,\"message\":\"The request is not authorized.\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        // Only the from=en test is made: any other query, including one with no from or to, is
        // handled as Chinese to English. The Translator service instead reads both languages from
        // its required from, to and api-version parameters and rejects a request that lacks them.
        String from = query.contains("from=en") ? "en" : "zh";
        String to = from.equals("en") ? "zh" : "en";
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
        JsonArray items = new Gson().fromJson(new String(readAll(body), StandardCharsets.UTF_8), JsonArray.class);
        JsonArray pairs = store.getAsJsonArray("translator");
        JsonArray reply = new JsonArray();
        for (JsonElement item : items) {
            String text = item.getAsJsonObject().get("Text").getAsString().trim().toLowerCase(Locale.ROOT);
            JsonObject result = new JsonObject();
            result.addProperty("normalizedSource", text);
            // Each translation built here carries only normalizedTarget, displayTarget, posTag and
            // backTranslations. The Translator service's dictionary lookup also returns confidence
            // and prefixWord for each translation, and frequencyCount for each back-translation.
            if (function.equals("lookup")) {
                result.addProperty("displaySource", item.getAsJsonObject().get("Text").getAsString().trim());
                JsonArray translations = new JsonArray();
                for (JsonElement e : pairs) {
                    JsonObject pair = e.getAsJsonObject();
                    if (!pair.get(from).getAsString().equals(text)) continue;
                    String target = pair.get(to).getAsString();
                    JsonArray backs = new JsonArray();
                    for (JsonElement b : pairs) {
                        if (!b.getAsJsonObject().get(to).getAsString().equals(target)) continue;
                        JsonObject back = new JsonObject();
                        back.addProperty("normalizedText", b.getAsJsonObject().get(from).getAsString());
                        back.addProperty("displayText", b.getAsJsonObject().get(from).getAsString());
                        back.addProperty("numExamples", b.getAsJsonObject().getAsJsonArray("examples").size());
                        backs.add(back);
                    }
                    JsonObject translation = new JsonObject();
                    translation.addProperty("normalizedTarget", target);
                    translation.addProperty("displayTarget", target);
                    translation.addProperty("posTag", pair.get("pos").getAsString());
                    translation.add("backTranslations", backs);
                    translations.add(translation);
                }
                result.add("translations", translations);
            } else {
                String translation = item.getAsJsonObject().get("Translation").getAsString();
                result.addProperty("normalizedTarget", translation);
                JsonArray examples = new JsonArray();
                for (JsonElement e : pairs) {
                    JsonObject pair = e.getAsJsonObject();
                    if (!pair.get(from).getAsString().equals(text) || !pair.get(to).getAsString().equals(translation)) continue;
                    for (JsonElement x : pair.getAsJsonArray("examples")) {
                        JsonObject example = new JsonObject();
                        String[] sentences = {x.getAsJsonArray().get(0).getAsString(), x.getAsJsonArray().get(1).getAsString()};
                        splitTerm(example, "source", sentences[from.equals("en") ? 0 : 1], text);
                        splitTerm(example, "target", sentences[from.equals("en") ? 1 : 0], translation);
                        examples.add(example);
                    }
                }
                result.add("examples", examples);
            }
            reply.add(result);
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Puts side+"Prefix"/"Term"/"Suffix" of the sentence around the term's first place in it. */
    public static void splitTerm(JsonObject example, String side, String sentence, String term) {
        int at = sentence.toLowerCase(Locale.ROOT).indexOf(term.toLowerCase(Locale.ROOT));
        int end = at < 0 ? sentence.length() : at + term.length();
        if (at < 0) at = sentence.length();
        example.addProperty(side + "Prefix", sentence.substring(0, at));
        example.addProperty(side + "Term", sentence.substring(at, end));
        example.addProperty(side + "Suffix", sentence.substring(end));
    }

    public JsonObject book(String id) {
        for (JsonElement e : store.getAsJsonArray("books")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The game's units of a book, [score (the unit's userType: 0 = locked), unitId, "name##title",
     * rate (hundredths of a percent), time (s)], then the totals row of the level mode
     * [1, 0, "", rate, levels]; rate and time are the user's last reported ones. Only the link game
     * (type 0) has words here, so the crossword lists no units.
     */
    public JsonArray gameUnits(Map<String, String> form) {
        JsonArray out = new JsonArray();
        JsonObject book = book(form.get("bookid"));
        String type = form.getOrDefault("gametype", "0");
        JsonObject records = store.getAsJsonObject("gameRecords").getAsJsonObject(form.get("userid"));
        String prefix = form.get("bookid") + "|" + type + "|";
        if (book != null && "0".equals(type) && book.has("linkWords")) {
            for (JsonElement e : book.getAsJsonArray("units")) {
                JsonObject unit = e.getAsJsonObject();
                String id = unit.get("_id").getAsString();
                if (!book.getAsJsonObject("linkWords").has(id)) continue;
                JsonArray record = records == null ? null : records.getAsJsonArray(prefix + id);
                out.add(array(unit.get("userType").getAsInt(), unit.get("_id").getAsInt(),
                        unit.get("unitname").getAsString() + "##" + unit.get("unittitle").getAsString(),
                        record == null ? 0 : record.get(0).getAsInt(), record == null ? 0 : record.get(1).getAsInt()));
            }
        }
        JsonArray totals = records == null ? null : records.getAsJsonArray(prefix + "0");
        out.add(array(1, 0, "", totals == null ? 0 : totals.get(0).getAsInt(), totals == null ? 0 : totals.get(1).getAsInt()));
        return out;
    }

    /**
     * The link game's pairs [word, meaning]: a unit's words (null for a locked unit), or in the
     * level mode (unit 0) six words of the open units, moving on by six each level.
     */
    public JsonArray gameWords(String bookId, String unitId, String index) {
        JsonObject book = book(bookId);
        if (book == null || !book.has("linkWords")) return new JsonArray();
        JsonObject words = book.getAsJsonObject("linkWords");
        JsonArray open = new JsonArray();
        for (JsonElement e : book.getAsJsonArray("units")) {
            JsonObject unit = e.getAsJsonObject();
            String id = unit.get("_id").getAsString();
            boolean locked = unit.get("userType").getAsInt() <= 0;
            if (id.equals(unitId)) return locked ? null : words.has(id) ? words.getAsJsonArray(id) : new JsonArray();
            if (!locked && words.has(id)) open.addAll(words.getAsJsonArray(id));
        }
        if (!"0".equals(unitId) || open.size() == 0) return new JsonArray();
        JsonArray out = new JsonArray();
        int start = Math.max(0, Integer.parseInt(index)) * 6;
        for (int i = 0; i < Math.min(6, open.size()); i++) out.add(open.get((start + i) % open.size()));
        return out;
    }

    /**
     * A unit's dictation rows (null for a locked unit), with the audio's download addresses: texts
     * [id, English, Chinese, audio file, url, start s, end s (0 = to the file's end)], words [word,
     * meaning, phonetic, word audio, url, sentence audio, url, type 0/1/3/5].
     */
    public JsonArray dictation(String unitId, boolean texts) {
        for (JsonElement b : store.getAsJsonArray("books")) {
            JsonObject book = b.getAsJsonObject();
            for (JsonElement e : book.getAsJsonArray("units")) {
                JsonObject unit = e.getAsJsonObject();
                if (!unit.get("_id").getAsString().equals(unitId)) continue;
                if (unit.get("userType").getAsInt() <= 0) return null;
                JsonObject all = book.has("dictation") ? book.getAsJsonObject("dictation").getAsJsonObject(unitId) : null;
                JsonArray out = new JsonArray();
                if (all == null) return out;
                for (JsonElement r : all.getAsJsonArray(texts ? "texts" : "words")) {
                    JsonArray row = r.getAsJsonArray();
                    if (texts) {
                        out.add(array(row.get(0).getAsInt(), row.get(1).getAsString(), row.get(2).getAsString(), row.get(3).getAsString(),
                                fileUrl(row.get(3).getAsString()), row.get(4).getAsString(), row.get(5).getAsString()));
                    } else {
                        out.add(array(row.get(0).getAsString(), row.get(1).getAsString(), row.get(2).getAsString(), row.get(3).getAsString(),
                                fileUrl(row.get(3).getAsString()), row.get(4).getAsString(), fileUrl(row.get(4).getAsString()), row.get(5).getAsInt()));
                    }
                }
                return out;
            }
        }
        return new JsonArray();
    }

    public static String fileUrl(String name) {
        return name.isEmpty() ? "" : "https://app.vendor.example/files/" + name;
    }

    /**
     * The word cards of a unit (null for a locked unit), with at most count example sentences, the
     * audio URLs and the user's reported scores (tenths, -1 = none) and their levels (0-5 as the
     * scoring engine gives stars; -1 for an example sentence the word doesn't have).
     */
    public JsonArray unitWords(Map<String, String> form) {
        JsonObject book = book(form.get("bookid"));
        if (book == null || !book.has("words")) return new JsonArray();
        for (JsonElement e : book.getAsJsonArray("units")) {
            JsonObject unit = e.getAsJsonObject();
            if (!unit.get("_id").getAsString().equals(form.get("unitid"))) continue;
            if (unit.get("userType").getAsInt() <= 0) return null;
        }
        JsonArray words = book.getAsJsonObject("words").getAsJsonArray(form.get("unitid"));
        JsonObject records = store.getAsJsonObject("wordRecords").getAsJsonObject(form.get("userid"));
        int count = Integer.parseInt(form.getOrDefault("count", "2"));
        JsonArray out = new JsonArray();
        for (JsonElement e : words == null ? new JsonArray() : words) {
            JsonObject word = e.getAsJsonObject().deepCopy();
            JsonArray sentences = new JsonArray();
            for (JsonElement sentence : word.getAsJsonArray("sentences")) if (sentences.size() < count) sentences.add(sentence);
            word.add("sentences", sentences);
            word.addProperty("audioUrl", "https://app.vendor.example/files/" + word.get("audioFile").getAsString());
            String audio2 = word.get("audioFile2").getAsString();
            word.addProperty("audioUrl2", audio2.isEmpty() ? "" : "https://app.vendor.example/files/" + audio2);
            JsonArray record = records == null ? null : records.getAsJsonArray(word.get("wordId").getAsString());
            String[] names = {"read", "write", "use", "use"};
            for (int i = 0; i < 4; i++) {
                int score = record == null ? -1 : record.get(i).getAsInt();
                boolean present = i < 2 || sentences.size() > i - 2;
                String suffix = i == 3 ? "2" : "";
                word.addProperty(names[i] + "Score" + suffix, present ? score : -1);
                word.addProperty(names[i] + "Level" + suffix, !present ? -1 : score < 0 ? 0 : stars(score / 10));
            }
            out.add(word);
        }
        return out;
    }

    // bookinfo2 的字段位置
    public static final String[] BOOK_FIELDS = {"bootProgress", "gameCount", "signatureHash", "downloading",
            "exerciseCount", "playbackMode", "textbookCount", "letterCount", "bookTime", "tableNum", "witsFlag",
            "transFlag", "bookGrade", "huibenCount", "bookTypeId", "bookLang", "hkgFlag", "biTableNum", "bookZip",
            "pinyinCount", "useDay", "userSet", "", "", "", "", "rhymeCount", "videoCount", "songCount",
            "patternCount", "", "", "", "isHd"};

    public static JsonArray bookInfo(JsonObject book) {
        JsonObject info = book.getAsJsonObject("info");
        JsonArray out = new JsonArray();
        for (int i = 0; i < BOOK_FIELDS.length; i++) {
            String name = BOOK_FIELDS[i];
            if (i == 22) out.add(book.get("name").getAsString());
            else if (i == 23) out.add(book.get("subName").getAsString());
            else if (i == 24) out.add(book.get("cover").getAsString());
            else if (i == 25) out.add("https://app.server.example/files/" + book.get("cover").getAsString());
            else out.add(info.has(name) ? info.get(name).getAsInt() : 0);
        }
        return out;
    }

    public static JsonArray envelope(int status, String info, int fid, String nonce, JsonElement data) {
        JsonArray out = new JsonArray();
        out.add(status);
        out.add(info);
        out.add(fid);
        out.add(nonce);
        out.add(data);
        return out;
    }

    public static JsonArray array(Object... values) {
        return new Gson().toJsonTree(values).getAsJsonArray();
    }

    /** The app's request signature: MD5 over the sorted parameters as "k=v&k=v". */
    public static String sign(Map<String, String> form) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(form).entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(query.toString());
    }

    public static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** A small placeholder for a downloaded file: a solid PNG for images (colour from the name). */
    public static byte[] placeholderFile(String name) throws IOException {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".png")) return solidPng(64, 64, name.hashCode() & 0x7f7f7f);
        // 媒体文件只给出一个最小的容器头
        if (lower.endsWith(".mp4")) return new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        if (lower.endsWith(".mp3")) return wav(name.length());
        return null;
    }

    /** A WAV (8 kHz, 8-bit mono) of a 440 Hz tone, 80 ms for each of the given characters. */
    public static byte[] wav(int characters) {
        int samples = 8000 * 80 / 1000 * Math.max(1, characters);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeIntLe(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeIntLe(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeIntLe(out, 8000);
        writeIntLe(out, 8000);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeIntLe(out, samples);
        for (int i = 0; i < samples; i++) out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return out.toByteArray();
    }

    public static void writeIntLe(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
        out.write(value >>> 24);
    }

    public static byte[] solidPng(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) zipped.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    public static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] tag = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(tag);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(tag);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    public static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int len; (len = in.read(buffer)) != -1; ) out.write(buffer, 0, len);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
