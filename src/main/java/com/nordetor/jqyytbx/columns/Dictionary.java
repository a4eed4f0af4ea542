/*
 * Runs a word lookup screen for the current book. A query click sends a server request whose reply
 * comes back through dispatchResponse, which fills the shared MainApp.currentBook.wordEntry with
 * titled sections and calls showEntry to rebuild the views from it. When the server reply has no
 * word row, an HTTP dictionary lookup runs through TranslateCallback instead. That callback may
 * start example requests handled by ExampleCallback, or fall back to a second server request
 * answered under funcid 104. Audio, image and video files are cached on disk and downloaded on
 * demand; one shared MediaPlayer plays whichever path a clicked TextView carries as its tag.
 */
package com.nordetor.jqyytbx.columns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import common.app.base.support.BrightnessController;
import base.net.api.task.DownloadTask;
import common.app.base.support.HttpTask;
import app.core.common.base.ImageLoadTask;
import base.net.api.task.ApiRequestTask;
import common.app.base.support.FetchAudioTask;
import base.net.api.task.BaseFragment;
import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;
import app.ui.common.callbacks.DictionaryHolder;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and shared with the inner callback classes; the fragment itself is handed to
 * FetchAudioTask through a DictionaryHolder. The destroyed flag from the base class gates every
 * asynchronous callback.
 */
public class Dictionary extends BaseFragment {
    /**
     * Subtracted from the available width in the word font-fitting runnable; at zero it leaves the
     * width unchanged.
     */
    public static final int NO_OFFSET = 0;
    public EditText inputEdit;
    public Button clearButton;
    public ScrollView queryScrollView;
    public ProgressBar progressBar;
    /**
     * The single player for both the headword and example audio. It is created in onViewCreated
     * and released and set to null in onDestroy. AudioClickListener returns early once it is null.
     */
    public MediaPlayer mediaPlayer;
    public CustomVideoView wordVideoView;
    /**
     * Holds the speaker animation of the TextView clicked last. The player listeners rewind it to
     * frame 0 and stop it when playback stops, completes or fails.
     */
    public AnimationDrawable currentPlayAnimation;
    public TextView wordText;
    public ImageView wordImage;
    public TextView playVideoButton;
    public View divider;
    public LinearLayout definitionContainer;
    public Button addWordButton;
    /**
     * Captured in onPause and replayed in onResume. Zero means there is nothing to resume, so a
     * video paused at its very start is not restarted.
     */
    public int savedVideoPosition;
    /**
     * Per-book cache directory for audio and image files. Every relative file name from a reply is
     * resolved against it and then checked with isInsideDir before it is read or written.
     */
    public String audioDir;
    public FrameLayout videoFrame;
    /**
     * Set from index 1 of the funcid 78 reply. fetchAudio needs it and audioAppId to be non-empty
     * before it starts any audio fetch.
     */
    public String audioKey;
    public String audioAppId;
    public String subscriptionKey;
    /**
     * audioAppId, subscriptionKey and subscriptionRegion come from indexes 0, 2 and 3 of the same
     * reply; the subscription pair is sent as headers on every dictionary lookup and examples
     * request.
     */
    public String subscriptionRegion;
    /**
     * Trimmed text of the input box at query time. It becomes entry.word and is used in display
     * strings and in the fallback requests, so it must stay unchanged until the replies for that
     * query arrive.
     */
    public String queryWord;
    public boolean isChineseQuery;
    /**
     * Set on each query click and cleared by the first bindWordAudio call after it, so only the
     * headword of a fresh query plays automatically, once.
     */
    public boolean autoPlayPending;
    /**
     * Number of example requests started; ExampleCallback compares examplesLoaded against it and
     * calls showEntry only when every reply, including empty or failed ones, has been counted.
     */
    public int expectedExampleCount;
    public int examplesLoaded;
    /**
     * Holds the id returned by the latest lookup or add-word request. A funcid 78 reply whose
     * nonce differs from it is dropped.
     */
    public String lookupRequestId;
    public AudioClickListener audioPlayListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "Dictionary";
        return inflater.inflate(R.layout.fragment_dictionary, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The video is paused before its position is read, so the stored position is the one at
        // which playback stopped.
        wordVideoView.pause();
        savedVideoPosition = wordVideoView.getCurrentPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Stops playback if it is running and releases the player. Setting the field to null makes
        // later audio clicks return without touching the released object.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeks back to the paused position and restarts playback only when a position was stored
        // by onPause.
        if (savedVideoPosition != 0) {
            wordVideoView.seekTo(savedVideoPosition);
            wordVideoView.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "词典查询");
        savedVideoPosition = 0;
        autoPlayPending = false;
        // Builds the per-book directory from the app files path, the current book id and an audio
        // subdirectory.
        audioDir = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/audio/");
        {
            File audioDirectory = new File(audioDir);
            // If the directory is missing and cannot be created, the method returns before any
            // view is looked up or any listener is set, and no entry is shown.
            if (!audioDirectory.exists() && !audioDirectory.mkdirs()) {
                return;
            }
        }
        clearButton = rootView.findViewById(R.id.btClear);
        divider = rootView.findViewById(R.id.vvSplit);
        inputEdit = rootView.findViewById(R.id.edInput);
        Button queryButton = rootView.findViewById(R.id.btQuery);
        wordText = rootView.findViewById(R.id.tvWord);
        wordImage = rootView.findViewById(R.id.ivWord);
        playVideoButton = rootView.findViewById(R.id.tvPlayvideo);
        wordVideoView = rootView.findViewById(R.id.vvWord);
        queryScrollView = rootView.findViewById(R.id.svQuery);
        definitionContainer = rootView.findViewById(R.id.llDef);
        videoFrame = rootView.findViewById(R.id.flVideo);
        addWordButton = rootView.findViewById(R.id.btAddword);
        progressBar = rootView.findViewById(R.id.pbLoading);

        // The result area and the spinner stay hidden until showEntry has content to display.
        queryScrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        wordVideoView.init();
        // The video view's layout size is copied into its videoWidth and videoHeight. The same
        // params object is then given to the image, so the image and the video occupy the same box
        // and can replace each other.
        FrameLayout.LayoutParams vvp = (FrameLayout.LayoutParams) wordVideoView.getLayoutParams();
        wordVideoView.videoWidth = vvp.width;
        wordVideoView.videoHeight = vvp.height;
        wordVideoView.setOnTouchListener(new BrightnessController(wordVideoView));
        wordVideoView.setLayoutParams(vvp);
        wordImage.setLayoutParams(vvp);

        wordVideoView.setVisibility(View.GONE);
        wordImage.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        playVideoButton.setVisibility(View.GONE);

        // A new player is created each time the view is created. onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        audioPlayListener = new AudioClickListener();

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only input does nothing, so no request goes out and the
                // previous result stays on screen.
                queryWord = inputEdit.getText().toString().trim();
                if (queryWord.length() <= 0) {
                    return;
                }
                // Any headword or example audio still playing is paused, and the video is hidden
                // and paused, before the new lookup starts.
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                wordVideoView.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                wordVideoView.pause();
                autoPlayPending = true;
                // True when the text contains at least one character in the range U+4E00 to
                // U+9FA5. For example "apple" gives false and "苹果" gives true; this choice sets
                // the lookup direction in every later step.
                isChineseQuery = Pattern.compile("[\\u4e00-\\u9fa5]").matcher(queryWord).find();
                // The last argument is "1" for a Chinese query and "0" otherwise. The returned id
                // is kept so that dispatchResponse case 78 can match the reply's nonce against it.
                if (isChineseQuery) {
                    lookupRequestId = new ApiRequestTask(activity).addNewDictWord(
                            String.valueOf(78), queryWord, "1");
                } else {
                    lookupRequestId = new ApiRequestTask(activity).addNewDictWord(
                            String.valueOf(78), queryWord, "0");
                }
                // The soft keyboard is hidden only on API 23 and above, and only when the activity
                // has a focused view whose window token can be used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && activity.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                clearButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                MainApp.adHelper.maybeShowAd(activity, 5);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the input does not clear the displayed entry. It only hides the clear
                // button and the divider that the query click showed.
                inputEdit.setText("");
                clearButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        });

        playVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback starts on demand. The spinner is handed to the video view, and the
                // image is hidden so the video takes its place in the shared frame.
                wordVideoView.setLoadingBar(progressBar, View.VISIBLE);
                playVideoButton.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                wordVideoView.setVisibility(View.VISIBLE);
                wordVideoView.start();
            }
        });

        wordVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Callbacks can arrive after the fragment is gone, so they stop once destroyed
                // is set.
                if (destroyed)
                    return;
                // When the video ends, the image and the play button come back, so the user can
                // replay it.
                wordImage.setVisibility(View.VISIBLE);
                wordVideoView.setVisibility(View.GONE);
                playVideoButton.setVisibility(View.VISIBLE);
            }

        });
        wordVideoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                if (destroyed)
                    return;
                mp.setLooping(false);
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                // The image stays visible as a placeholder while the video loads. It is hidden
                // when the first video frame renders. Returning true marks that info event as
                // handled.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (destroyed)
                            return false;
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            wordImage.setVisibility(View.GONE);
                            return true;
                        }

                        return false;
                    }

                });
            }

        });
        wordVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (destroyed)
                    return false;
                // drop the broken cached video file
                File videoFile = new File(wordVideoView.videoPath);
                if (videoFile.isFile() && videoFile.exists()) {
                    videoFile.delete();
                }
                // The player is reset after the failure. Returning false leaves the error
                // unhandled, which on Android leads to the completion listener above restoring the
                // image and the play button.
                mp.reset();
                return false;
            }
        });
        addWordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainApp.currentBook.wordEntry == null) {
                    return;
                }
                // Only entries with a positive wordId can be added; showEntry likewise shows this
                // button only for such entries.
                if (MainApp.currentBook.wordEntry.wordId > 0) {
                    // Reusing lookupRequestId means a lookup reply still in flight no longer
                    // matches and is ignored. The add result arrives with funcid 72.
                    lookupRequestId = new ApiRequestTask(activity).addWord(
                            String.valueOf(72), "1",
                            String.valueOf(MainApp.currentBook.wordEntry.wordId), "0",
                            String.valueOf(MainApp.currentBook.bookId)
                    );
                }
            }
        });

        // When the fragment is recreated and an entry from an earlier lookup is still held on the
        // current book, it is redrawn right away without a new request.
        if (MainApp.currentBook.wordEntry != null) {
            showEntry(MainApp.currentBook.wordEntry);
        }
    }

    /**
     * Does nothing unless both appId and key are non-empty. Otherwise it runs a FetchAudioTask on
     * the shared ApiRequestTask pool with the arguments in the order appId, key, savePath, text,
     * holding this fragment through a DictionaryHolder.
     */
    public static void fetchAudio(Dictionary dictionary, String appId, String key, String savePath, String text) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(key)) {
            return;
        }
        new FetchAudioTask(new DictionaryHolder(dictionary)).executeOnExecutor(ApiRequestTask.threadPool, appId, key, savePath, text);
    }

    /**
     * Rebuilds the whole result area from the given entry: input text, headword line, headword
     * audio, image, video and the definition cards. It is called once per reply and again when
     * examples finish, so every step overwrites what a previous call set up.
     */
    public final void showEntry(WordEntry entry) {
        this.queryWord = entry.word;
        inputEdit.setText(queryWord);

        wordText.setText(entry.display);

        if (entry.wordId > 0) {
            addWordButton.setVisibility(View.VISIBLE);
        } else {
            addWordButton.setVisibility(View.GONE);
        }

        // The media frame is shown when the entry names a video or an image file. Both fields must
        // be non-null here, which the empty-string defaults of WordEntry ensure.
        if (entry.videoFile.length() > 0 || entry.imageFile.length() > 0) {
            videoFrame.setVisibility(View.VISIBLE);
        } else {
            videoFrame.setVisibility(View.GONE);
        }
        // When the entry names a local audio file, its path is audioDir plus the name, e.g.
        // "a.mp3" gives audioDir + "a.mp3". A path that resolves outside audioDir gets no speaker
        // icon. A non-empty existing file is bound at once. Otherwise, if audioUrl is longer than
        // three characters, the file is downloaded to that path first.
        if (entry.audioFile.length() > 0) {
            String audioFile = audioDir + entry.audioFile;
            File f = new File(audioFile);
            boolean needDownload = !f.exists() || !f.isFile() || f.length() <= 0;
            if (!isInsideDir(audioDir, audioFile)) {
                wordText.setCompoundDrawables(null, null, null, null);
                wordText.setOnClickListener(null);
            } else if (!needDownload) {
                bindWordAudio(audioFile);
            } else if (entry.audioUrl.length() > 3) {
                new DownloadTask(new DownloadTask.DownloadListener() {

                    @Override
                    public void onDownloaded(String path) {
                        // The task reports the path it wrote to. Only when that equals the
                        // expected file is the audio bound; any other value is shown in a toast.
                        if (!path.equals(audioFile)) {
                            Toast.makeText(activity, "Download error: " + path, Toast.LENGTH_LONG).show();
                        } else {
                            bindWordAudio(audioFile);
                        }
                    }

                    @Override
                    public void onProgress(Integer... value) {
                    }

                }).executeOnExecutor(ApiRequestTask.threadPool, entry.audioUrl, audioFile);
            }
        } else if (entry.audioUrl.length() <= 3) {
            wordText.setCompoundDrawables(null, null, null, null);
            wordText.setOnClickListener(null);
        } else {
            bindWordAudio(entry.audioUrl);
        }

        // The image path must lie inside audioDir. The image view is shown before loading so the
        // placeholder occupies the frame; a missing or empty file is fetched from imageUrl and
        // saved to the same path, otherwise the file is decoded directly.
        if (entry.imageFile.length() > 0 && isInsideDir(audioDir, audioDir + entry.imageFile)) {
            File imageFileCheck = new File(audioDir + entry.imageFile);
            boolean needDownload = !imageFileCheck.exists() || !imageFileCheck.isFile() || imageFileCheck.length() <= 0;
            wordImage.setVisibility(View.VISIBLE);
            if (needDownload) {
                String imageUrl = entry.imageUrl;
                String savePath = audioDir + entry.imageFile;
                new ImageLoadTask(new ImageLoadTask.Callback() {

                    @Override
                    public void onImageLoaded(Bitmap image) {
                        wordImage.setImageBitmap(image);
                    }

                }, true).executeOnExecutor(ApiRequestTask.threadPool, imageUrl, savePath);
            } else {
                wordImage.setImageBitmap(BitmapFactory.decodeFile(audioDir + entry.imageFile));
            }
        } else {
            wordImage.setVisibility(View.GONE);
        }
        // Video is handled only when autoNextPaused is false and the file name has more than two
        // characters. The cached copy is named with the book id and an underscore, e.g. book 7 and
        // "v.mp4" give videoCacheDir + "7_v.mp4".
        if (!MainApp.autoNextPaused && entry.videoFile != null && entry.videoFile.length() > 2) {
            String videoFile = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + entry.videoFile;
            File videoFileCheck = new File(videoFile);
            boolean useLocal = videoFileCheck.exists() && videoFileCheck.isFile() && videoFileCheck.length() > 0;
            String videoUrl = entry.videoUrl;
            String videoFileName = entry.videoFile;
            // A cached file is played directly. Otherwise the file name is appended to the video
            // URL as a filename query parameter and the result is routed through the app's proxy
            // server, which then supplies the stream.
            if (useLocal) {
                wordVideoView.setVideoPath(videoFile);
                playVideoButton.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoFileName)) {
                videoUrl += "&filename=" + videoFileName;
                videoUrl = MainApp.getProxyServer().getProxyUrl(videoUrl);
                wordVideoView.setVideoPath(videoUrl);
                playVideoButton.setVisibility(View.VISIBLE);
            }
        } else {
            playVideoButton.setVisibility(View.GONE);
        }
        // Each card's children are removed first and then the cards themselves, so no view from
        // the previous entry remains attached.
        for (int i = 0; i < definitionContainer.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) definitionContainer.getChildAt(i);
            if (item != null) {
                item.removeAllViews();
            }
        }
        definitionContainer.removeAllViews();
        LinearLayout itemContainer = null;
        // lastGroup starts at -1 so the first section always opens a card. Consecutive sections
        // with the same group share a card, and a group change opens a new one; groups 0,0,1,3,3
        // give three cards.
        int lastGroup = -1;
        for (int i = 0; i < entry.sections.size(); i++) {
            Section section = entry.sections.get(i);

            if (lastGroup != section.group) {
                itemContainer = new LinearLayout(activity);
                itemContainer.setOrientation(LinearLayout.VERTICAL);
                itemContainer.setBackgroundResource(R.drawable.shape_item_view);
                itemContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                itemContainer.setLayoutParams(llp);
                definitionContainer.addView(itemContainer);
            }
            lastGroup = section.group;

            // itemContainer is non-null from the first section on, because the first iteration
            // always creates it.
            if (itemContainer != null) {
                TextView tv = new TextView(activity);
                tv.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, 0);
                tv.setTextColor(Color.BLACK);
                tv.setText(section.title);
                itemContainer.addView(tv);
                // sub is the last text line added to this section. An audio marker line attaches
                // its speaker icon to that line, and a marker with no text line before it is
                // skipped.
                TextView sub = null;
                for (int si = 0; si < section.lines.size(); si++) {
                    String line = section.lines.get(si).trim();
                    if (line.equals(""))
                        continue;
                    if (line.length() > 2 && line.startsWith("##")) {
                        final String audioFile;
                        String audioUrl = "";
                        if (sub != null) {
                            line = line.substring(2);
                            int pos = line.indexOf("##");
                            if (pos > 0) {
                                audioUrl = line.substring(pos + 2);
                                audioFile = line.substring(0, pos);
                            } else {
                                audioFile = line;
                            }
                            String filePath = AudioFiles.buildPath(new StringBuilder(), audioDir, audioFile);
                            boolean needDownload = false;
                            {
                                File f = new File(filePath);
                                if (!f.exists() || !f.isFile() || f.length() <= 0) {
                                    needDownload = true;
                                }
                            }
                            final TextView subView = sub;
                            boolean insideDir = isInsideDir(audioDir, filePath);
                            // A file already cached inside audioDir is bound at once. A missing
                            // one is downloaded only when a URL was given. A path outside
                            // audioDir, or a missing file with no URL, leaves the line without an
                            // icon.
                            if (insideDir && !needDownload) {
                                bindExampleAudio(filePath, subView);
                            } else if (insideDir && audioUrl.length() > 0) {
                                new DownloadTask(new DownloadTask.DownloadListener() {

                                    @Override
                                    public void onDownloaded(String path) {
                                        if (!path.equals(filePath)) {
                                            Toast.makeText(activity, "Download error: " + path, Toast.LENGTH_LONG).show();
                                        } else {
                                            bindExampleAudio(filePath, subView);
                                        }
                                    }

                                    @Override
                                    public void onProgress(Integer... value) {
                                    }

                                }).executeOnExecutor(ApiRequestTask.threadPool, audioUrl, filePath);
                            }
                        }
                    } else {
                        // Underlined spans get a colored font tag inside the underline so the key
                        // term stands out. The tags only take effect in sections flagged html;
                        // plain sections show the line text as is.
                        line = line.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                        sub = new TextView(activity);
                        sub.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        sub.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        if (section.html) {
                            sub.setText(Html.fromHtml(line));
                        } else {
                            sub.setText(line);
                        }
                        itemContainer.addView(sub);
                    }
                }
            }
        }
        // The result area becomes visible only after all cards have been rebuilt.
        queryScrollView.setVisibility(View.VISIBLE);

        // auto display word font size
        wordText.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so the parent width is known. Starting from the current size,
                // it sets the size and then steps down 2px until the text fits or the size is no
                // longer above 2. For a 60px start whose text is too wide at 60 and 58 but fits at
                // 56, the loop sets 60, 58 and 56 and stops.
                TextView textView = Dictionary.this.wordText;
                LinearLayout layout = (LinearLayout) textView.getParent();
                float wordWidth = (float) (layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight() - textView.getPaddingLeft() - textView.getPaddingRight() - Dictionary.NO_OFFSET);
                float fontSize = textView.getTextSize();
                do {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    fontSize -= 2;
                } while (fontSize > 2 && textView.getPaint().measureText(textView.getText().toString()) > wordWidth);
            }
        });
    }

    /**
     * Both paths are made canonical, which resolves ".." parts and links. The base gets a trailing
     * separator so a sibling such as "/x/audio2/a.mp3" does not count as inside "/x/audio".
     * "/x/audio/../b.mp3" becomes "/x/b.mp3" and returns false, as does any IOException.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts a 16dp speaker animation to the left of the headword and stores the path, which may be
     * a local file or a URL, as the view tag that AudioClickListener reads. The first bind after a
     * query click also plays the audio once.
     */
    public final void bindWordAudio(String filePath) {
        final int iconSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
        Drawable d1 = getResources().getDrawable(R.drawable.animation_playaudio);
        d1.setBounds(0, 0, iconSize, iconSize);
        wordText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
        wordText.setCompoundDrawables(d1, null, null, null);
        wordText.setTag(filePath);
        wordText.setOnClickListener(audioPlayListener);
        if (autoPlayPending) {
            audioPlayListener.onClick(wordText);
            autoPlayPending = false;
        }
    }

    /**
     * Same binding for an example line, with a 14dp icon, no icon padding and no automatic
     * playback.
     */
    public final void bindExampleAudio(String filePath, TextView textView) {
        final int iconSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp14);
        Drawable d1 = getResources().getDrawable(R.drawable.animation_playaudio);
        d1.setBounds(0, 0, iconSize, iconSize);
        textView.setCompoundDrawablePadding(0);
        textView.setCompoundDrawables(d1, null, null, null);
        textView.setTag(filePath);
        textView.setOnClickListener(audioPlayListener);
    }

    /**
     * Dispatches replies by funcid. Only the ids passed to ApiRequestTask in this class (78,
     * 104, 72) are handled; everything else is ignored.
     */
    @Override
    public void dispatchResponse(int funcId, String nonce, JSONArray data, String errtp, byte[] retData) {
        // Replies arrive here by funcid. Case 78 is the server lookup, case 104 the fallback that
        // TranslateCallback requests, and case 72 the result of the add-word button.
        switch (funcId) {
            case (78): {
                // A reply for an older query is dropped, so fast successive queries cannot
                // overwrite the entry with stale content.
                if (!nonce.equals(lookupRequestId))
                    break;
                // The entry object held on the current book is reused and cleared in place, or
                // created when absent, so everything that reads MainApp.currentBook.wordEntry sees
                // the same instance.
                WordEntry entry = MainApp.currentBook.wordEntry;
                if (entry == null) {
                    entry = MainApp.currentBook.wordEntry = new WordEntry();
                } else {
                    entry.reset();
                }
                entry.word = queryWord;
                audioAppId = data.optString(0, "");
                audioKey = data.optString(1, "");
                subscriptionKey = data.optString(2, "");
                subscriptionRegion = data.optString(3, "");
                // Index 4 holds the word row. When it is missing, the HTTP dictionary lookup runs
                // with a JSON body of one object whose Text is the query. TranslateCallback
                // handles its reply, and the early return skips showEntry until then.
                JSONArray wordRow = data.optJSONArray(4);
                if (wordRow == null) {
                    final String url;
                    if (isChineseQuery) {
                        url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
                    } else {
                        url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
                    }
                    HashMap<String, String> headers = AudioFiles.paramsOf("Content-Encoding", "gzip", "Content-Type", "application/json");
                    headers.put("Ocp-Apim-Subscription-Key", subscriptionKey);
                    headers.put("Ocp-Apim-Subscription-Region", subscriptionRegion);
                    JSONArray jsonA = new JSONArray();
                    JSONObject jsonO = new JSONObject();
                    try {
                        jsonO.put("Text", queryWord);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonA.put(jsonO);
                    String jsobData = jsonA.toString();
                    new HttpTask(url, 4, headers, jsobData, new TranslateCallback()).executeOnExecutor(ApiRequestTask.threadPool);
                    return;
                }
                // Word row layout: 0 and 1 are the two phonetic strings, 2 to 7 are the audio,
                // image and video file names with their URLs, 9 to 26 are text fields and 27 is
                // the word id. Index 8 is not read.
                String audioUs = wordRow.optString(0, "");
                String audioUk = wordRow.optString(1, "");
                MainApp.currentBook.wordEntry.audioFile = wordRow.optString(2, "");
                MainApp.currentBook.wordEntry.audioUrl = wordRow.optString(3, "");
                MainApp.currentBook.wordEntry.imageFile = wordRow.optString(4, "");
                MainApp.currentBook.wordEntry.imageUrl = wordRow.optString(5, "");
                MainApp.currentBook.wordEntry.videoFile = wordRow.optString(6, "");
                MainApp.currentBook.wordEntry.videoUrl = wordRow.optString(7, "");
                String display;
                // With both phonetics the headword reads, for "apple" with X and Y, "apple 美: X
                // 英:Y"; with one of them it is "apple X"; with none it is the word alone.
                if (audioUs.length() > 0 && audioUk.length() > 0) {
                    display = queryWord + " 美: " + audioUs + "  英:" + audioUk;
                } else if (audioUs.length() > 0) {
                    display = queryWord + " " + audioUs;
                } else if (audioUk.length() > 0) {
                    display = queryWord + " " + audioUk;
                } else {
                    display = queryWord;
                }
                MainApp.currentBook.wordEntry.display = display;
                String definitions = wordRow.optString(9, "");
                String examples = wordRow.optString(10, "");
                String exampleAudiosA = wordRow.optString(11, "");
                String exampleAudiosB = wordRow.optString(12, "");
                String syllables = wordRow.optString(13, "");
                String inflections = wordRow.optString(14, "");
                String synonyms = wordRow.optString(15, "");
                String antonyms = wordRow.optString(16, "");
                String homophones = wordRow.optString(17, "");
                String derivation = wordRow.optString(18, "");
                String wordRoot = wordRow.optString(19, "");
                String wordPrefix = wordRow.optString(20, "");
                String wordSuffix = wordRow.optString(21, "");
                String collocations = wordRow.optString(22, "");
                String mnemonic = wordRow.optString(23, "");
                String distinctions = wordRow.optString(24, "");
                String phonics = wordRow.optString(25, "");
                String funMemory = wordRow.optString(26, "");
                MainApp.currentBook.wordEntry.wordId = wordRow.optInt(27, 0);
                // Definitions are split on '^' and each piece becomes one line. addLine drops
                // pieces that are blank after trimming.
                if (definitions.trim().length() > 0) {
                    Section section = new Section("【释义】", false);
                    section.group = 0;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    String[] lines = definitions.split("\\^");
                    for (String line : lines) {
                        section.addLine(line);
                    }
                }

                if (examples.trim().length() > 5) {
                    Section section = new Section("【例句】", true);
                    section.group = 0;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    String[] lines = examples.split("\r\n");
                    String[] audios = exampleAudiosA.split("##");
                    String[] audios2 = exampleAudiosB.split("##");
                    for (int x = 0; x < lines.length; x++) {
                        String line = lines[x];
                        String audioA = (x < audios.length) ? audios[x] : "";
                        String audioB = (x < audios2.length) ? audios2[x] : "";
                        String textEx = "";
                        int pos = line.indexOf("##");
                        if (pos >= 0) {
                            textEx = line.substring(pos + 2);
                            line = line.substring(0, pos);
                        }
                        section.addLine(line);
                        section.addLine("##" + audioA + "##" + audioB);
                        section.addLine(textEx);
                    }
                }
                // The group numbers decide which sections share a card in showEntry. The three
                // word-relation sections share group 3, and the root, prefix and suffix sections
                // share group 5.
                if (syllables.length() > 0) {
                    Section section = new Section("【音节】", false);
                    section.group = 1;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(syllables);
                }
                if (inflections.length() > 0) {
                    Section section = new Section("【变化】", false);
                    section.group = 2;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(inflections);
                }
                if (synonyms.length() > 0) {
                    Section section = new Section("【近义词】", false);
                    section.group = 3;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    // "##" separators in these lists become ". " so the words read as one line.
                    section.addLine(synonyms.replace("##", ". "));
                }
                if (antonyms.length() > 0) {
                    Section section = new Section("【反义词】", false);
                    section.group = 3;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(antonyms.replace("##", ". "));
                }
                if (homophones.length() > 0) {
                    Section section = new Section("【同音词】", false);
                    section.group = 3;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(homophones.replace("##", ". "));
                }
                if (derivation.length() > 0) {
                    Section section = new Section("【词义推导】", false);
                    section.group = 4;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(derivation);
                }
                if (wordRoot.length() > 0) {
                    Section section = new Section("【词根】", false);
                    section.group = 5;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(wordRoot);
                }
                if (wordPrefix.length() > 0) {
                    Section section = new Section("【前缀】", false);
                    section.group = 5;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(wordPrefix);
                }
                if (wordSuffix.length() > 0) {
                    Section section = new Section("【后缀】", false);
                    section.group = 5;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(wordSuffix);
                }
                if (collocations.length() > 0) {
                    Section section = new Section("【搭配】", false);
                    section.group = 6;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(collocations);
                }
                if (mnemonic.length() > 0) {
                    Section section = new Section("【助记】", false);
                    section.group = 7;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(mnemonic);
                }
                if (distinctions.length() > 0) {
                    Section section = new Section("【辨析】", false);
                    section.group = 8;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(distinctions);
                }
                if (phonics.length() > 0) {
                    Section section = new Section("【拼读】", false);
                    section.group = 9;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(phonics);
                }
                if (funMemory.length() > 0) {
                    Section section = new Section("【趣记】", false);
                    section.group = 10;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(funMemory);
                }
                // The entry is drawn once here, after all sections for the server row have been
                // added.
                showEntry(MainApp.currentBook.wordEntry);
                break;
            }
            case (104): {
                // No nonce check is made for this reply. It needs an existing entry, which
                // TranslateCallback has already reset and given the query word.
                if (MainApp.currentBook.wordEntry == null) {
                    return;
                }
                // An empty reply turns the headword line into the query followed by a not-found
                // message, and showEntry draws the entry with no sections.
                if (data == null || data.length() <= 0) {
                    MainApp.currentBook.wordEntry.display = AudioFiles.buildPath(new StringBuilder(), queryWord, "  抱歉，没有查到这个单词。");
                    showEntry(MainApp.currentBook.wordEntry);
                    break;
                }
                // Index 0 selects the layout and index 1 holds the common fields. audioFile is
                // cleared so showEntry takes its URL path and streams the audio chosen below:
                // a1[3] for type 0, a1[1] for type 1.
                int type = data.optInt(0, 0);
                JSONArray a1 = data.optJSONArray(1);
                final String audioUs = a1.optString(1, "");
                final String translation = a1.optString(2, "");
                final String audioQt = a1.optString(3, "");
                MainApp.currentBook.wordEntry.audioFile = "";
                if (translation.length() > 0) {
                    Section section = new Section("【译文】", false);
                    section.group = 0;
                    MainApp.currentBook.wordEntry.sections.add(section);
                    section.addLine(translation);
                }
                if (type == 0) {
                    MainApp.currentBook.wordEntry.audioUrl = audioQt;
                    JSONArray a2 = data.optJSONArray(2);
                    JSONArray a3 = data.optJSONArray(3);
                    JSONArray a4 = data.optJSONArray(4);
                    JSONObject a5 = data.optJSONObject(5);
                    StringBuilder sb = new StringBuilder();
                    // Items from a2 are joined with full-width semicolons, skipping the literal
                    // strings "null" and "NULL", and the trailing separator is removed. Items "a"
                    // and "b" give the headword "word [a；b]".
                    if (a2 != null && a2.length() > 0) {
                        for (int x = 0; x < a2.length(); x++) {
                            String s = a2.optString(x, "");
                            if (s != null && !s.equals("null") && !s.equals("NULL"))
                                sb.append(s).append("；");
                        }
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                        MainApp.currentBook.wordEntry.display = queryWord + " [" + sb + "]";
                    } else {
                        MainApp.currentBook.wordEntry.display = queryWord;
                    }
                    // Each a3 item becomes one HTML line ending in "；<br>", all stored as a single
                    // line of one section.
                    if (a3 != null && a3.length() > 0) {
                        sb = new StringBuilder();
                        for (int x = 0; x < a3.length(); x++) {
                            sb.append(a3.optString(x, "")).append("；<br>");
                        }
                        Section section = new Section("【参考释义】", true);
                        section.group = 0;
                        MainApp.currentBook.wordEntry.sections.add(section);
                        section.addLine(sb.toString());
                    }
                    if (a4 != null && a4.length() > 0) {
                        sb = new StringBuilder();
                        for (int x = 0; x < a4.length(); x++) {
                            sb.append(a4.optString(x, "")).append("<br>");
                        }
                        Section section = new Section("【解释】", true);
                        section.group = 0;
                        MainApp.currentBook.wordEntry.sections.add(section);
                        section.addLine(sb.toString());
                    }
                    // Each non-empty key of a5 adds an indented, labeled HTML line in a fixed
                    // order. The section is added even when no key has text, and then shows only
                    // its title, because addLine drops the empty string.
                    if (a5 != null) {
                        String s = "";
                        if (a5.optString("from", "").length() > 0) {
                            s = AudioFiles.newBuilder(s).append("&nbsp;&nbsp;来源：").append(a5.optString("from", "")).append("<br>").toString();
                        }
                        if (a5.optString("grammer", "").length() > 0) {
                            s = AudioFiles.newBuilder(s).append("&nbsp;&nbsp;用法：").append(a5.optString("grammer", "")).append("<br>").toString();
                        }
                        if (a5.optString("pinyin", "").length() > 0) {
                            s = AudioFiles.newBuilder(s).append("&nbsp;&nbsp;拼音：").append(a5.optString("pinyin", "")).append("<br>").toString();
                        }
                        if (a5.optString("explain", "").length() > 0) {
                            s = AudioFiles.newBuilder(s).append("&nbsp;&nbsp;含义：").append(a5.optString("explain", "")).append("<br>").toString();
                        }
                        if (a5.optString("example", "").length() > 0) {
                            s = AudioFiles.newBuilder(s).append("&nbsp;&nbsp;例句：").append(a5.optString("example", "")).append("<br>").toString();
                        }
                        if (a5.optString("synonyms", "").length() > 0) {
                            s = AudioFiles.newBuilder(s).append("&nbsp;&nbsp;同义：").append(a5.optString("synonyms", "")).append("<br>").toString();
                        }
                        if (a5.optString("antonym", "").length() > 0) {
                            s = AudioFiles.newBuilder(s).append("&nbsp;&nbsp;反义：").append(a5.optString("antonym", "")).append("<br>").toString();
                        }
                        Section section = new Section("【成语】", true);
                        section.group = 0;
                        MainApp.currentBook.wordEntry.sections.add(section);
                        section.addLine(s);
                    }
                } else if (type == 1) {
                    MainApp.currentBook.wordEntry.audioUrl = audioUs;
                    JSONArray a2 = data.optJSONArray(2);
                    JSONObject a3 = data.optJSONObject(3);
                    JSONArray a4 = data.optJSONArray(4);
                    StringBuilder sb = new StringBuilder();
                    String audioUkUs = "";
                    // Each a2 item is an array of a pronunciation object, a category array and a
                    // translation array. The pronunciation becomes "(英音)[uk]/(美音)[us]", with the
                    // trailing slash removed, and after each item the string is rebuilt through
                    // AudioFiles.buildPath with a full-width semicolon.
                    if (a2 != null && a2.length() > 0) {
                        for (int x = 0; x < a2.length(); x++) {
                            JSONArray curr = a2.optJSONArray(x);
                            if (curr != null) {
                                JSONObject pronunciation = curr.optJSONObject(0);
                                JSONArray cats = curr.optJSONArray(1);
                                JSONArray trans = curr.optJSONArray(2);
                                if (pronunciation != null) {
                                    if (pronunciation.optString("uk", "").length() > 0) {
                                        audioUkUs = AudioFiles.newBuilder(audioUkUs).append("(英音)[").append(pronunciation.optString("uk", "")).append("]/").toString();
                                    }
                                    if (pronunciation.optString("us", "").length() > 0) {
                                        audioUkUs = AudioFiles.newBuilder(audioUkUs).append("(美音)[").append(pronunciation.optString("us", "")).append("]/").toString();
                                    }
                                    if (audioUkUs.length() > 0) {
                                        audioUkUs = audioUkUs.substring(0, audioUkUs.length() - 1);
                                    }
                                }

                                // Each translation row is joined with "；" and prefixed with the
                                // category at the same index when one exists. Categories
                                // ["n.","v."] and rows [["a","b"],["c"]] give
                                // "n.&nbsp;a；b；<br>v.&nbsp;c；<br>".
                                int length = trans.length();
                                int catsLength = cats.length();
                                for (int y = 0; y < length; y++) {
                                    StringBuilder sb2 = new StringBuilder();
                                    JSONArray currT = trans.optJSONArray(y);
                                    for (int z = 0; z < currT.length(); z++) {
                                        sb2.append(currT.optString(z, "")).append("；");
                                    }
                                    if (y < catsLength) {
                                        sb2.insert(0, cats.optString(y, "") + "&nbsp;");
                                    }
                                    sb.append(sb2).append("<br>");
                                }
                            }
                            audioUkUs = AudioFiles.buildPath(new StringBuilder(), audioUkUs, "；");
                        }
                        {
                            Section section = new Section("【词义】", true);
                            section.group = 0;
                            MainApp.currentBook.wordEntry.sections.add(section);
                            section.addLine(sb.toString());
                        }
                    }
                    // The pronunciation string is appended to the query as the headword line; with
                    // no pronunciations it ends in a single space.
                    MainApp.currentBook.wordEntry.display = queryWord + " " + audioUkUs;
                    // Inflection arrays are read under the keys pl, third, ing, past, done, er and
                    // est, in that order. Each key present adds a labeled line whose values are
                    // joined with "/" and passed through AudioFiles.trimLast.
                    if (a3 != null) {
                        sb = new StringBuilder();
                        JSONArray a6 = a3.optJSONArray("pl");
                        if (a6 != null) {
                            sb.append("&nbsp;&nbsp;复数：");
                            StringBuilder sb2 = new StringBuilder();
                            for (int x = 0; x < a6.length(); x++) {
                                sb2.append(a6.optString(x, "")).append("/");
                            }
                            sb.append(new StringBuilder(AudioFiles.trimLast(sb2, 1, 0))).append("<br>");
                        }
                        a6 = a3.optJSONArray("third");
                        if (a6 != null) {
                            sb.append("&nbsp;&nbsp;第三人称单数：");
                            StringBuilder sb2 = new StringBuilder();
                            for (int x = 0; x < a6.length(); x++) {
                                sb2.append(a6.optString(x, "")).append("/");
                            }
                            sb.append(new StringBuilder(AudioFiles.trimLast(sb2, 1, 0))).append("<br>");
                        }
                        a6 = a3.optJSONArray("ing");
                        if (a6 != null) {
                            sb.append("&nbsp;&nbsp;进行时：");
                            StringBuilder sb2 = new StringBuilder();
                            for (int x = 0; x < a6.length(); x++) {
                                sb2.append(a6.optString(x, "")).append("/");
                            }
                            sb.append(new StringBuilder(AudioFiles.trimLast(sb2, 1, 0))).append("<br>");
                        }
                        a6 = a3.optJSONArray("past");
                        if (a6 != null) {
                            sb.append("&nbsp;&nbsp;过去时：");
                            StringBuilder sb2 = new StringBuilder();
                            for (int x = 0; x < a6.length(); x++) {
                                sb2.append(a6.optString(x, "")).append("/");
                            }
                            sb.append(new StringBuilder(AudioFiles.trimLast(sb2, 1, 0))).append("<br>");
                        }
                        a6 = a3.optJSONArray("done");
                        if (a6 != null) {
                            sb.append("&nbsp;&nbsp;完成时：");
                            StringBuilder sb2 = new StringBuilder();
                            for (int x = 0; x < a6.length(); x++) {
                                sb2.append(a6.optString(x, "")).append("/");
                            }
                            sb.append(new StringBuilder(AudioFiles.trimLast(sb2, 1, 0))).append("<br>");
                        }
                        a6 = a3.optJSONArray("er");
                        if (a6 != null) {
                            sb.append("&nbsp;&nbsp;比较级：");
                            StringBuilder sb2 = new StringBuilder();
                            for (int x = 0; x < a6.length(); x++) {
                                sb2.append(a6.optString(x, "")).append("/");
                            }
                            sb.append(new StringBuilder(AudioFiles.trimLast(sb2, 1, 0))).append("<br>");
                        }
                        a6 = a3.optJSONArray("est");
                        if (a6 != null) {
                            sb.append("&nbsp;&nbsp;最高级：");
                            StringBuilder sb2 = new StringBuilder();
                            for (int x = 0; x < a6.length(); x++) {
                                sb2.append(a6.optString(x, "")).append("/");
                            }
                            sb.append(new StringBuilder(AudioFiles.trimLast(sb2, 1, 0))).append("<br>");
                        }

                        Section section = new Section("【词形变化】", true);
                        section.group = 1;
                        MainApp.currentBook.wordEntry.sections.add(section);
                        section.addLine(sb.toString());
                    }
                    // Synonyms are joined with "/" into one plain-text line in their own group 2
                    // card.
                    if (a4 != null && a4.length() > 0) {
                        sb = new StringBuilder();
                        for (int x = 0; x < a4.length(); x++) {
                            sb.append(a4.optString(x, "")).append("/");
                        }
                        Section section = new Section("【近义词】", false);
                        section.group = 2;
                        MainApp.currentBook.wordEntry.sections.add(section);
                        section.addLine(sb.toString());
                    }
                } else {
                    MainApp.currentBook.wordEntry.display = AudioFiles.buildPath(new StringBuilder(), queryWord, "  抱歉，没有查到这个单词。");
                }
                showEntry(MainApp.currentBook.wordEntry);
                break;
            }
            case (72): {
                if (MainApp.currentBook.wordEntry == null)
                    return;
                StringBuilder builder;
                String suffix;
                // "OK" marks the book as having had a word added and shows a success toast. Any
                // other errtp shows a failure toast. Both messages include the query word.
                if (errtp.equals("OK")) {
                    MainApp.currentBook.wordAdded = true;
                    builder = AudioFiles.newBuilder("添加").append("单词“").append(queryWord);
                    suffix = "”成功。";
                } else {
                    builder = new StringBuilder();
                    builder.append("未能正确");
                    builder.append("添加");
                    builder.append("单词“");
                    builder.append(queryWord);
                    suffix = "，请稍后再试。";
                }
                String message = builder.append(suffix).toString();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles one examples reply. group is the index of the translation item that started the
     * request, and it decides where the new section is inserted.
     */
    public class ExampleCallback implements HttpTask.HttpListener {
        public final int group;

        public ExampleCallback(int group) {
            this.group = group;
        }

        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onProgress(URL url, int readBytes, int totalBytes) {
        }

        @Override
        public void onResponse(HttpTask task, HttpTask.HttpResponse response) {
            // examplesLoaded is counted before the entry check, and every early exit below checks
            // completion, so the last reply to arrive triggers showEntry even when some replies
            // were empty or failed to parse.
            if (destroyed)
                return;
            examplesLoaded++;
            if (MainApp.currentBook.wordEntry == null)
                return;
            if (response == null || TextUtils.isEmpty(response.body)) {
                Toast.makeText(activity, "没有例句。", Toast.LENGTH_LONG).show();
                if (examplesLoaded >= expectedExampleCount) showEntry(MainApp.currentBook.wordEntry);
                return;
            }
            JSONObject resultJO;
            try {
                // The examples for the single requested pair are in the first object of the
                // returned array.
                resultJO = new JSONArray(response.body).optJSONObject(0);
            } catch (JSONException e) {
                Toast.makeText(activity, "解析数据错误。", Toast.LENGTH_LONG).show();
                if (examplesLoaded >= expectedExampleCount) showEntry(MainApp.currentBook.wordEntry);
                return;
            }

            JSONArray examplesJA = resultJO.optJSONArray("examples");
            int max = examplesJA == null ? 0 : examplesJA.length();
            if (max <= 0) {
                if (examplesLoaded >= expectedExampleCount) showEntry(MainApp.currentBook.wordEntry);
                return;
            }
            Section section = new Section("【例句】", true);
            section.group = group;
            // At most five examples are shown. Each adds the source sentence and its translation
            // with the matched term underlined. For the first example only, an audio marker and a
            // fetchAudio call are added after the English side: after the source for an English
            // query, after the target for a Chinese one.
            max = Math.min(max, 5);
            for (int y = 0; y < max; y++) {
                JSONObject example = examplesJA.optJSONObject(y);
                final String audioSFix = example.optString("sourcePrefix");
                final String audioSTem = example.optString("sourceTerm");
                String audioSSub = example.optString("sourceSuffix");
                final String audioTFix = example.optString("targetPrefix");
                final String audioTTem = example.optString("targetTerm");
                final String audioTSub = example.optString("targetSuffix");
                // A fresh eight-character random name is made for every example, though only the
                // first one's is used.
                String audioFile = WavConverter.randomString(8) + ".mp3";
                String textSentence = audioSFix + "<u>" + audioSTem + "</u>" + audioSSub;
                String textEx = audioTFix + "<u>" + audioTTem + "</u>" + audioTSub;
                section.addLine(textSentence);
                if (y == 0 && !isChineseQuery) {
                    section.addLine("##" + audioFile);
                    fetchAudio(Dictionary.this, audioAppId, audioKey,
                            AudioFiles.buildPath(new StringBuilder(), audioDir, audioFile),
                            AudioFiles.buildPath(AudioFiles.newBuilder(audioSFix), audioSTem, audioSSub));
                }
                section.addLine(textEx);
                if (y == 0 && isChineseQuery) {
                    section.addLine("##" + audioFile);
                    fetchAudio(Dictionary.this, audioAppId, audioKey,
                            AudioFiles.buildPath(new StringBuilder(), audioDir, audioFile),
                            AudioFiles.buildPath(AudioFiles.newBuilder(audioTFix), audioTTem, audioTSub));
                }
            }
            // insert after the first section of the same group
            int index = MainApp.currentBook.wordEntry.sections.size();
            // x is the index of the first section in the same group, or the size when none
            // matches. The new section goes right after it when x < size - 1. With groups [0,0,1]
            // and group 0, x is 0 and the section lands at index 1; when the match is the last
            // section, or none matches, it is appended.
            int x = 0;
            while (x < index) {
                Section curr = MainApp.currentBook.wordEntry.sections.get(x);
                if (group == curr.group) {
                    break;
                }
                ++x;
            }
            if (x < index - 1) {
                MainApp.currentBook.wordEntry.sections.add(x + 1, section);
            } else {
                MainApp.currentBook.wordEntry.sections.add(section);
            }
            // The entry is redrawn only once replies for all started example requests have been
            // counted.
            if (examplesLoaded >= expectedExampleCount) {
                showEntry(MainApp.currentBook.wordEntry);
            }
        }

        @Override
        public void onError(String message) {
        }
    }

    /**
     * Handles the dictionary lookup started from case 78. It rebuilds the entry from the
     * translations and requests examples and audio for them; an empty reply hands the query to the
     * server as funcid 104 instead.
     */
    public class TranslateCallback implements HttpTask.HttpListener {
        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onProgress(URL url, int readBytes, int totalBytes) {
        }

        @Override
        public void onResponse(HttpTask task, HttpTask.HttpResponse response) {
            if (destroyed)
                return;
            // The entry is reset again here, so nothing from the server reply other than the
            // stored keys carries over.
            WordEntry entry = MainApp.currentBook.wordEntry;
            if (entry == null) {
                entry = MainApp.currentBook.wordEntry = new WordEntry();
            } else {
                entry.reset();
            }
            entry.word = queryWord;
            // An empty body hands the query to the server fallback with "zh" or "en". It returns
            // without showEntry, so the cleared entry is not drawn until the 104 reply arrives.
            if (response == null || TextUtils.isEmpty(response.body)) {
                if (isChineseQuery) {
                    new ApiRequestTask(activity).translatePicture(String.valueOf(104), queryWord, "zh");
                } else {
                    new ApiRequestTask(activity).translatePicture(String.valueOf(104), queryWord, "en");
                }
                return;
            }
            JSONArray arrayResult;
            try {
                arrayResult = new JSONArray(response.body);
            } catch (JSONException e) {
                entry = MainApp.currentBook.wordEntry;
                entry.display = "解析数据错误，请重试。";
                showEntry(entry);
                return;
            }

            JSONObject arrayJO = arrayResult.optJSONObject(0);
            // normalizedSource, defaulting to the query, is compared later with each back
            // translation. displaySource becomes the headword line.
            String word = arrayJO.optString("normalizedSource", queryWord);
            String displaySource = arrayJO.optString("displaySource", queryWord);
            entry.display = displaySource;
            // For an English query, the headword audio is fetched into a new randomly named file
            // in audioDir and recorded as audioFile. Chinese queries get audio per translation
            // instead.
            if (!isChineseQuery) {
                String audioFile = WavConverter.randomString(8) + ".mp3";
                MainApp.currentBook.wordEntry.audioFile = audioFile;
                fetchAudio(Dictionary.this, audioAppId, audioKey,
                        AudioFiles.buildPath(new StringBuilder(), audioDir, audioFile), displaySource);
            }
            JSONArray arrayTranslations = arrayJO.optJSONArray("translations");
            // A reply without translations takes the same server fallback as an empty body.
            if (arrayTranslations == null || arrayTranslations.length() <= 0) {
                if (isChineseQuery) {
                    new ApiRequestTask(activity).translatePicture(String.valueOf(104), queryWord, "zh");
                } else {
                    new ApiRequestTask(activity).translatePicture(String.valueOf(104), queryWord, "en");
                }
                return;
            }
            // Each translation item becomes its own group i and so its own card. The
            // part-of-speech tag maps to a short prefix, and unknown tags get none; "ADJ" with
            // target "X" gives the line "adj. X".
            for (int i = 0; i < arrayTranslations.length(); i++) {
                JSONObject itemJO = arrayTranslations.optJSONObject(i);
                String normalizedTarget = itemJO.optString("normalizedTarget");
                String displayTarget = itemJO.optString("displayTarget");
                String prex = "";
                String posTag = itemJO.optString("posTag");
                switch (posTag) {
                    case "NOUN": {
                        prex = "n. ";
                        break;
                    }
                    case "VERB": {
                        prex = "v. ";
                        break;
                    }
                    case "MODAL": {
                        prex = "modal v. ";
                        break;
                    }
                    case "ADJ": {
                        prex = "adj. ";
                        break;
                    }
                    case "ADV": {
                        prex = "adv. ";
                        break;
                    }
                    case "DET": {
                        prex = "det. ";
                        break;
                    }
                    case "CONJ": {
                        prex = "conj. ";
                        break;
                    }
                    case "PREP": {
                        prex = "prep. ";
                        break;
                    }
                    case "PRON": {
                        prex = "pron. ";
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Section section = new Section("【释义】", false);
                section.group = i;
                MainApp.currentBook.wordEntry.sections.add(section);
                section.addLine(prex + displayTarget);
                // For a Chinese query, each translation gets a marker line and a fetchAudio call,
                // so the English target can be played.
                if (isChineseQuery) {
                    String audioFile = WavConverter.randomString(8) + ".mp3";
                    section.addLine("##" + audioFile);
                    fetchAudio(Dictionary.this, audioAppId, audioKey,
                            AudioFiles.buildPath(new StringBuilder(), audioDir, audioFile), displayTarget);
                }
                JSONArray arrayBacks = itemJO.optJSONArray("backTranslations");
                {
                    StringBuilder sb = new StringBuilder();
                    if (arrayBacks != null) {
                        // Both counters are zeroed for each item that has backTranslations before
                        // its example requests are counted.
                        expectedExampleCount = 0;
                        examplesLoaded = 0;
                        for (int y = 0; y < arrayBacks.length(); y++) {
                            final JSONObject itemJO2 = arrayBacks.optJSONObject(y);
                            String normalizedText = itemJO2.optString("normalizedText");

                            // A back translation equal to the normalized source starts an examples
                            // request for that source and target pair, tagged with this item's
                            // group. Every other back translation is collected, separated by ";",
                            // into a synonyms section in the same card.
                            if (word.equals(normalizedText)) {
                                String exampleUrl = isChineseQuery ? "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en" : "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
                                HashMap<String, String> headers2 = AudioFiles.paramsOf("Content-Encoding", "gzip", "Content-Type", "application/json");
                                headers2.put("Ocp-Apim-Subscription-Key", subscriptionKey);
                                headers2.put("Ocp-Apim-Subscription-Region", subscriptionRegion);
                                JSONArray param2 = new JSONArray();
                                JSONObject itemJO3 = new JSONObject();
                                try {
                                    itemJO3.put("Text", normalizedText);
                                    itemJO3.put("Translation", normalizedTarget);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                param2.put(itemJO3);
                                String jdata2 = param2.toString();
                                new HttpTask(exampleUrl, 4, headers2, jdata2, new ExampleCallback(i)).execute();
                                expectedExampleCount++;
                            } else {
                                sb.append(itemJO2.optString("displayText")).append(";");
                            }
                        }
                    }
                    if (sb.toString().trim().length() > 0) {
                        Section section2 = new Section("【近义词】", false);
                        section2.group = i;
                        MainApp.currentBook.wordEntry.sections.add(section2);
                        section2.addLine(sb.toString());
                    }
                }
            }
            // The entry is drawn at once with definitions and synonyms. ExampleCallback draws it
            // again when the examples are in.
            showEntry(MainApp.currentBook.wordEntry);
        }

        @Override
        public void onError(String message) {
        }
    }

    /**
     * One titled block of lines. html selects Html.fromHtml rendering in showEntry, and group
     * decides which card the block shares with its neighbours.
     */
    public static class Section {
        public String title;
        public boolean html;
        public int group;
        public ArrayList<String> lines;

        public Section(String title, boolean html) {
            this.title = title;
            this.html = html;
            lines = new ArrayList<>();
        }

        /**
         * Lines are trimmed and blank ones dropped, so " a " is stored as "a" and "   " adds
         * nothing. No stored line is ever empty.
         */
        public void addLine(String line) {
            if (line.trim().length() > 0) {
                lines.add(line.trim());
            }
        }
    }

    /**
     * Fields default to empty strings, so the length checks in showEntry work on an entry that no
     * reply has filled yet.
     */
    public static class WordEntry {
        public int wordId = 0;
        public String word = "";
        public String display = "";
        public String audioFile = "";
        public String audioUrl = "";
        public String imageFile = "";
        public String imageUrl = "";
        public String videoFile = "";
        public String videoUrl = "";
        public ArrayList<Section> sections = new ArrayList<>();

        /**
         * Clears the entry in place rather than replacing it, so references to the instance held
         * on the current book stay valid; trimToSize also shrinks the list's backing array.
         */
        public void reset() {
            wordId = 0;
            word = "";
            display = "";
            audioFile = "";
            audioUrl = "";
            imageFile = "";
            imageUrl = "";
            videoFile = "";
            videoUrl = "";
            sections.clear();
            sections.trimToSize();
        }
    }

    /**
     * Shared by the headword and every example line. The clicked view's tag supplies the path or
     * URL, and its left compound drawable supplies the animation.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String filePath = (String) view.getTag();
            TextView tv = (TextView) view;
            if (mediaPlayer == null) {
                return;
            }
            // A clip already playing is stopped and its animation rewound before the new one
            // starts, so only one speaker icon animates at a time.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (currentPlayAnimation != null) {
                    currentPlayAnimation.selectDrawable(0);
                    currentPlayAnimation.stop();
                }
            }
            // Index 0 is the left drawable. The bind methods put the playaudio animation there, so
            // the cast holds for views they prepared.
            currentPlayAnimation = (AnimationDrawable) tv.getCompoundDrawables()[0];
            if (currentPlayAnimation != null) {
                currentPlayAnimation.start();
            }
            // reset returns the player to its idle state, which setDataSource requires after a
            // previous clip or error.
            mediaPlayer.reset();
            try {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (destroyed)
                            return;
                        if (currentPlayAnimation != null) {
                            currentPlayAnimation.selectDrawable(0);
                            currentPlayAnimation.stop();
                        }
                    }

                });

                // On a playback error the animation is rewound and the player reset, so the next
                // click can set a new source.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (destroyed)
                            return false;
                        if (currentPlayAnimation != null) {
                            currentPlayAnimation.selectDrawable(0);
                            currentPlayAnimation.stop();
                        }
                        mediaPlayer.reset();
                        return false;
                    }

                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback starts once preparation completes, unless the fragment has been
                        // destroyed in the meantime.
                        if (!destroyed)
                            mp.start();
                    }

                });

                mediaPlayer.setDataSource(filePath);
                // A URL source takes time to load, so it is prepared off the UI thread and started
                // once ready.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // If setDataSource fails, the animation is stopped and the player reset, leaving
                // it ready for the next click.
                if (currentPlayAnimation != null) {
                    currentPlayAnimation.selectDrawable(0);
                    currentPlayAnimation.stop();
                }
                mediaPlayer.reset();
            }
        }
    }
}
