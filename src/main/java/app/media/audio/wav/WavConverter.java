/*
 * Static helpers that share no state beyond one random source: random strings, MD5 request signing
 * and full-screen setup. Also bitmap scaling, QR generation, PNG encoding, folder listing and
 * clearing, tolerant int parsing, PCM-to-WAV wrapping and dp conversion. The recording path uses
 * SAMPLE_RATE and convert(), and the scoring callback uses parseInt.
 */
package app.media.audio.wav;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shared media, bitmap and request-signing helpers.
 */
public class WavConverter {
    public static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    public static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each character is picked on its own from the 36 in CHARS; a length of 0 gives an empty
     * string.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    /**
     * MD5 over the parameters sorted by name as "k=v&k=v". Mode 0 returns the signature alone,
     * mode 1 the whole query string with "&sign=" and the signature appended.
     */
    public static String sign(Map<String, String> params, int mode) throws Exception {
        StringBuilder query = new StringBuilder();
        // The TreeMap copy sorts by key, so the signature doesn't depend on the caller's map
        // order; for example {b=2, a=1} becomes "a=1&b=2". Keys and values are joined as given,
        // with no URL encoding.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(query.toString().getBytes("UTF-8"));
        // BigInteger with sign 1 treats the digest as positive, and %032x pads the hex to 32
        // digits, keeping leading zeros.
        String signature = String.format("%032x", new BigInteger(1, digest));
        return mode == 1 ? query.append("&sign=").append(signature).toString() : signature;
    }

    // 全屏显示（启动页），flags 为附加的窗口标志
    public static void setup(Activity activity, int flags) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | flags);
    }

    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height, boolean filter) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, filter);
        // createScaledBitmap can return the source itself when the size already matches, and
        // recycling it then would ruin the result.
        if (scaled != src) src.recycle();
        return scaled;
    }

    /**
     * A copy of the QR image with the logo drawn in its centre, the logo's side being ratio of the QR's width.
     */
    public static Bitmap overlayLogo(Bitmap qr, Bitmap logo, float ratio) {
        Bitmap result = qr.copy(Bitmap.Config.ARGB_8888, true);
        // The logo is drawn into a centred square sized from the QR's width. A 400x400 QR with
        // ratio 0.2 gives side 80 at left 160 and top 160, and a non-square logo is stretched to
        // fit.
        int side = (int) (result.getWidth() * ratio);
        int left = (result.getWidth() - side) / 2;
        int top = (result.getHeight() - side) / 2;
        new Canvas(result).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
        return result;
    }

    /**
     * A QR code of the text (charset, error correction level "L"/"M"/"Q"/"H", margin in modules)
     * in the two colours, with the logo in its centre when one is given; null if it can't be encoded.
     */
    public static Bitmap createQr(String text, int width, int height, String charset, String ecLevel, String margin,
                                  int foreground, int background, Bitmap logo, float logoRatio) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        // ErrorCorrectionLevel.valueOf accepts only L, M, Q or H; any other name throws
        // IllegalArgumentException, which is not caught here. So the null return covers only
        // encoding failures.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(ecLevel));
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are row-major at index y * width + x, as createBitmap expects; a set module
            // takes the foreground colour.
            for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? foreground : background;
        }
        Bitmap qr = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return logo == null ? qr : overlayLogo(qr, logo, logoRatio);
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) bitmap.recycle();
        return out.toByteArray();
    }

    // 微信请求的唯一标识
    public static String createTransaction(String type) {
        // The type followed by the current time in milliseconds; two calls with the same type in
        // the same millisecond give the same value.
        return type + System.currentTimeMillis();
    }

    /** Names of the files in a folder (empty when it is missing). */
    public static ArrayList<String> listFiles(String dir) {
        ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when the path is missing or not a folder, hence the check.
        // Subfolders are skipped.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) names.add(file.getName());
            }
        }
        return names;
    }

    public static int parseInt(String text, int fallback) {
        try {
            // A null text throws on trim() and lands in the fallback, just like non-numeric text.
            // Spaces around the number are allowed, so " 85 " gives 85.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Deletes the files in a folder (the folder stays). */
    public static void clearDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) file.delete();
            }
        }
    }

    // 录音格式：16kHz 单声道 16位
    public static final int SAMPLE_RATE = 16000;

    /**
     * Wraps the recorder's raw PCM (16 kHz, mono, 16-bit) in a WAV file. With overwrite false an
     * existing WAV is kept.
     */
    public static void convert(String pcmPath, String wavPath, boolean overwrite) {
        File pcm = new File(pcmPath);
        File wav = new File(wavPath);
        // Nothing is written when there is no PCM file, or when overwrite is false and the WAV
        // already exists.
        if (!pcm.isFile() || (!overwrite && wav.exists())) return;
        // The PCM size becomes the data chunk size. The RIFF size adds the 36 header bytes that
        // follow the first 8, for a 44-byte header in all.
        int dataLength = (int) pcm.length();
        try (InputStream in = new FileInputStream(pcm);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian while WAV fields are little-endian, hence every
            // reverseBytes.
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            // The byte rate is 16000 samples x 2 bytes = 32000 per second; a block align of 2 is
            // one 16-bit mono sample.
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1; ) out.write(buffer, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            // A half-written WAV is removed, so a later convert with overwrite false won't keep a
            // broken file.
            wav.delete();
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest; 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The parts of a "name##type" title. */
    public static ArrayList<String> splitWords(String text) {
        // The fixed-size list from Arrays.asList is copied so callers can add or remove items; a
        // text without "##" gives a one-element list.
        return new ArrayList<>(Arrays.asList(text.split("##")));
    }
}
