package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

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
 * It also stands in for the dictionary's outside services: the translator's dictionary lookup and
 * examples (looked up in the store's word list) and the text-to-speech service (a tone whose
 * length follows the text).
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
            case "wordbook/addword":
                String wordId = form.getOrDefault("wordid", "");
                boolean exists = false;
                for (JsonElement e : store.getAsJsonArray("dictionary")) {
                    exists |= e.getAsJsonObject().get("wordId").getAsString().equals(wordId);
                }
                if (!exists) return envelope(0, "单词不存在", fid, nonce, null);
                JsonObject books = store.getAsJsonObject("wordbooks");
                String user = form.getOrDefault("userid", "");
                if (!books.has(user)) books.add(user, new JsonArray());
                if (!books.getAsJsonArray(user).contains(new Gson().toJsonTree(wordId))) books.getAsJsonArray(user).add(wordId);
                return envelope(0, "OK", fid, nonce, array(wordId));
            case "WXpay/querypay":
            case "ALIpay/querypay":
                return envelope(0, "未支付", fid, nonce, array(0));
            default:
                return envelope(3, "不支持的请求", fid, nonce, null);
        }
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

    /**
     * A small placeholder for a downloaded file: a solid PNG for images (colour from the name), a
     * short tone for audio.
     */
    public static byte[] placeholderFile(String name) throws IOException {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".png")) return solidPng(64, 64, name.hashCode() & 0x7f7f7f);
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
