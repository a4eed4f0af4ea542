package com.nordetor.jqyytbx.columns.jalvonia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;
import app.core.common.base.ImageLoadTask;
import app.jalvonia.settings.JalvoniaRoleCallback;
import app.jalvonia.settings.VideoSettingsDialog;
import app.jalvonia.settings.DismissCleanupListener;
import app.jalvonia.settings.RecordDialog;
import app.jalvonia.settings.RoleSelectDialog;
import app.audio.model.AnswerInfo;
import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.userdata.SectionData;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Fragment holding the playback state. The unit and section are read from the app's current book
 * when the fragment is constructed, so they are fixed to whatever unit was current at that moment.
 */
public class JalvoniaMain extends BaseFragment {

    public static final int DEFAULT_INDEX = 0;
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final SectionData section = unitInfo.m_cursection;
    public MediaPlayer mediaPlayer;
    public PlaybackTimer playbackTimer;
    public ProgressBar progressBar;
    public DialogueAdapter dialogueAdapter;
    public ImageView sectionFace;
    public ListView listView;
    public Button playButton;
    public Button recordButton;
    public TextView roleText;
    public ImageView hiddenToggle;
    public String audioPathPrefix;
    public String currentAudioPath;
    /**
     * Speed in tenths: 10 plays at 1.0x and 15 at 1.5x. It is read from preferences with default
     * 10 and changed through the settings dialog.
     */
    public int playbackSpeed;
    /**
     * A value of 0 or 2 shows each line's Chinese text in the list; any other value hides it.
     */
    public int showChinese;
    /**
     * 0 stops after the line, 1 plays on to the last line and stops, 2 repeats the current line,
     * and 3 loops the whole list. It is set from the radio group and read by playItem and
     * PlaybackTimer.onFinish.
     */
    public int playMode;
    /**
     * When true, user lines play the book audio even if a recording of the user exists.
     */
    public boolean originalSound;
    /**
     * Names of files already in the mp3 directory. dispatchResponse adds each name it starts
     * downloading, so a name shared by several rows is fetched once.
     */
    public List<String> mp3FileList;
    /**
     * The line that is playing or was played last. Its index points into section.dialogdatalist,
     * and its row carries the highlight and the speaking animation.
     */
    public DialogueItem currentItem;
    public String analysisPathPrefix;
    /**
     * totalCount counts downloads started and loadedCount counts downloads finished; when
     * loadedCount reaches totalCount the loading popup closes.
     */
    public int totalCount;
    public int loadedCount;
    public List<String> analysisList;
    public List<String> roleAudioList;
    public String roleDir;
    /**
     * Unique "dir/name" role keys from the response, in first-seen order; they are passed to the
     * role selection dialog.
     */
    public ArrayList<String> roleNames;
    /**
     * Role whose lines get recordState 1 when playItem builds them. "All" or "ALL" matches every
     * line.
     */
    public String roleFilter;
    /**
     * Rows parsed from the last response, one per dialogue line, in server order. playItem builds
     * list items from it by index.
     */
    public ArrayList<AnswerInfo> sectionItems;

    public JalvoniaMain() {
    }

    /**
     * Pauses playback and returns the play button to its play state. The segment timer is
     * cancelled first so onFinish cannot start the next line after the pause, and then the
     * speaking animation stops. Nothing happens while the activity is finishing, after the
     * fragment is stopped, or before the player exists.
     */
    public static void resetPlayButton(JalvoniaMain self) {
        if (self.activity.isFinishing() || self.stopped) {
            return;
        }
        if (self.mediaPlayer == null) {
            return;
        }
        if (self.playbackTimer != null) {
            self.playbackTimer.cancel();
            self.playbackTimer = null;
        }

        if (self.currentItem != null) {
            self.setSpeakingAnimation(false);
        }
        if (self.mediaPlayer.isPlaying()) {
            self.mediaPlayer.pause();
        }
        // The icon is set as the top compound drawable, 32dp square from the dimension resource.
        // The button text doubles as the state that the play button's click handler checks.
        Drawable leftDrawable = self.getResources().getDrawable(R.drawable.ic_playdd);
        int drawableWidth = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
        int drawableHeight = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
        leftDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        self.playButton.setCompoundDrawables(null, leftDrawable, null, null);
        self.playButton.setText("播放");
    }

    /**
     * Starts or stops the speaker animation on the current line. The animating flag is stored on
     * the item first, so getView restores the same state when the row is rebound or recycled. For
     * a row outside the visible range, getViewAtPosition returns a newly built view, so there only
     * the flag has a lasting effect.
     */
    public final void setSpeakingAnimation(boolean speaking) {
        if (currentItem == null || listView == null) {
            return;
        }
        currentItem.animating = speaking;
        View itemView = dialogueAdapter.getViewAtPosition(currentItem.index);
        if (itemView == null) {
            return;
        }
        ImageView speakIcon;
        // Type 0 lines show the icon on the right and all other types on the left, matching the
        // layout chosen in getView.
        if (currentItem.itemType == 0) {
            speakIcon = itemView.findViewById(R.id.ivSpeakRight);
        } else {
            speakIcon = itemView.findViewById(R.id.ivSpeakLeft);
        }
        if (speakIcon == null) {
            return;
        }
        AnimationDrawable anim = (AnimationDrawable) speakIcon.getDrawable();
        if (anim == null) {
            return;
        }
        if (speaking) {
            anim.start();
        } else {
            // Stopping resets the animation to frame 0, so the icon rests on its first image
            // rather than mid-animation.
            anim.selectDrawable(0);
            anim.stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "JalvoniaMain";

        return inflater.inflate(R.layout.fragment_diandumain, container, false);
    }

    /**
     * Plays the line at index and makes it current. force starts playback even when playMode would
     * let an already running player carry on. Taps and the play button pass true; timer advances
     * in modes 1 and 3 pass false. Nothing happens until sectionItems holds data.
     */
    public final void playItem(int index, boolean force) {
        DialogueItem item;
        String fullPath;
        if (sectionItems == null || sectionItems.size() <= 0) return;
        // The previous line's timer is cancelled so it cannot fire onFinish for a line that is no
        // longer current.
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        // Items are built on first use. An index past the end of dialogdatalist creates a
        // DialogueItem from the matching sectionItems row and appends it, so playing lines in
        // order keeps each item's list position equal to its index.
        if (index > section.dialogdatalist.size() - 1) {
            if (index > sectionItems.size() - 1) return;
            AnswerInfo answer = sectionItems.get(index);
            item = new DialogueItem();
            item.itemId = answer.id;
            item.index = index;
            item.inputText = answer.inputText;
            // Rows from the response always become type 1 items, which getView draws on the left
            // side.
            item.itemType = 1;
            item.cnTextValue = answer.cnText;
            item.audioName = answer.audioName;
            item.imageFile = answer.imageFile;
            // Times arrive as strings in seconds and are parsed to doubles; a start of 2.5 later
            // seeks to 2500 ms.
            item.startTime = Double.parseDouble(answer.startTime);
            item.endTime = Double.parseDouble(answer.endTime);
            item.roleDirName = answer.roleDirName;
            item.hasStars = answer.starCount > 0;
            // recordState 1 shows the record control. The match is made on the role directory
            // name.
            if ("All".equals(roleFilter) || "ALL".equals(roleFilter) || item.roleDirName.equals(roleFilter)) {
                item.recordState = 1;
            } else {
                item.recordState = 0;
            }
            section.dialogdatalist.add(item);
            // Refreshing the adapter makes the new row exist before its view is looked up for the
            // highlight and animation.
            dialogueAdapter.notifyDataSetChanged();
        } else {
            item = section.dialogdatalist.get(index);
        }
        boolean newAudio = false;
        boolean switched = false;
        if (mediaPlayer != null) {
            // User lines play the user's own recording when one exists, unless original sound is chosen
            if (!originalSound && item.itemType == 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(audioPathPrefix);
                sb.append(MainApp.settings.userId);
                sb.append("_");
                // The user's recording for this line is looked up at a path built by
                // AudioFiles.buildPath from the audio prefix, the user id and the item id, with a
                // .wav suffix.
                fullPath = AudioFiles.buildPath(sb, item.itemId, ".wav");
                File audioFile = new File(fullPath);
                if (audioFile.exists()
                        && audioFile.isFile()
                        && audioFile.length() > 0L) {
                    // A recording plays whole. playFrom 0 and playTo 0 mean from the start to the
                    // end of the file, as the duration calculation below handles.
                    item.playFrom = 0.0;
                    item.playTo = 0.0;
                } else {
                    item.playFrom = item.startTime;
                    item.playTo = item.endTime;
                    fullPath = audioPathPrefix + item.audioName;
                }
            } else {
                item.playFrom = item.startTime;
                item.playTo = item.endTime;
                fullPath = audioPathPrefix + item.audioName;
            }
            // The player is reset and prepared only when the file changes. If the new file is not
            // ready or prepare throws, newAudio stays false and nothing is started.
            // currentAudioPath keeps its old value if the file is not ready, and is cleared if
            // prepare throws.
            if (!fullPath.equals(currentAudioPath)) {
                switched = true;
                if (AudioFiles.fileExists(fullPath)) {
                    mediaPlayer.reset();
                    try {
                        currentAudioPath = fullPath;
                        mediaPlayer.setDataSource(fullPath);
                        mediaPlayer.prepare();
                        newAudio = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The player is left unprepared, so no path counts as loaded.
                        currentAudioPath = null;
                    }
                }
            } else {
                newAudio = true;
            }
            // The old line's animation and highlight are cleared before currentItem switches,
            // because both helpers act on currentItem.
            if (currentItem != null) {
                setSpeakingAnimation(false);
                setCardHighlight(false);
            }
            currentItem = item;
            setSpeakingAnimation(true);
            setCardHighlight(true);
            if (newAudio) {
                // Playback speed can only be set from API 23. The tolerance avoids reapplying an
                // unchanged speed; playbackSpeed 12 gives 1.2f.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - playbackSpeed / 10.0F) > 0.01) {
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed / 10.0F));
                    }
                }
                // Modes 1 and 3 seek and start only on the first line, on a file change, or when
                // forced. Otherwise the player keeps running through the same file into this
                // segment. Mode 2 always restarts the segment, and mode 0 starts only when forced.
                if ((playMode == 1 && (index == 0 || switched))
                        || playMode == 2
                        || (playMode == 3 && (index == 0 || switched))
                        || force) {
                    mediaPlayer.seekTo((int) (item.playFrom * 1000.0));
                    mediaPlayer.start();
                }
            }
        }
        // Segment length in ms: playFrom 2.5 and playTo 4.0 give 1500. A playTo of 0.001 or below
        // means play to the end, so the length becomes the file duration minus the start offset.
        int dur = item.playTo > 0.001 ?
                (int) ((item.playTo - item.playFrom) * 1000.0) :
                mediaPlayer.getDuration() - (int) ((item.playFrom) * 1000.0);
        // Speed is stored in tenths, so the segment length is scaled accordingly
        long timerMs = dur * 10L / playbackSpeed;
        // The timer, not the completion listener, decides when a line ends, and it ticks every 17
        // ms. For example, 1500 ms at playbackSpeed 15 gives a 1000 ms timer.
        playbackTimer = new PlaybackTimer(timerMs, 17L);
        playbackTimer.start();
        // The list scrolls only when the current line is off screen, so it does not jump while the
        // line is visible.
        if (currentItem.index < listView.getFirstVisiblePosition() || currentItem.index > listView.getLastVisiblePosition()) {
            listView.requestFocusFromTouch();
            listView.setSelection(currentItem.index);
        }
        // Shows the pause icon and text; the play button's handler reads this text and pauses on
        // the next click.
        Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_pausedd);
        int drawableWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
        int drawableHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
        leftDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        playButton.setCompoundDrawables(null, leftDrawable, null, null);
        playButton.setText("暂停");
    }

    @Override
    public void onDestroyView() {
        // Tears down in an order that keeps late callbacks harmless. The destroyed flag is set,
        // the loading popup is dismissed, the timer is cancelled so onFinish cannot touch the
        // player, and the player is stopped and released. Setting mediaPlayer to null makes
        // resetPlayButton and the timer return early if they still run.
        super.onDestroyView();
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (unitInfo == null || section == null) return;
        activity.setTitles(unitInfo.unitname, section.sectionname);
        // Stores a study record keyed by the activity's item position, in the same preferences
        // file that holds the settings.
        SharedPreferences.Editor prefs = AudioFiles.getPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
        prefs.putString(AudioFiles.newBuilder("ItemStudied").append(activity.itemPosition).toString(),
                AudioFiles.newBuilder("您点读了").append(unitInfo.unitname).append("的").append(section.sectionname).toString());
        prefs.apply();
        // Each directory listing lets dispatchResponse skip files that are already on disk.
        audioPathPrefix = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/mp3/");
        mp3FileList = WavConverter.listFiles(audioPathPrefix);
        analysisPathPrefix = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/analysis/");
        analysisList = WavConverter.listFiles(analysisPathPrefix);
        roleDir = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/role/");
        roleAudioList = WavConverter.listFiles(roleDir);
        String sectionDir = AudioFiles.buildPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.bookId, "/section/");
        File directory = new File(sectionDir);
        // Returning here leaves mediaPlayer, listView and the adapter null.
        if (!directory.exists() && !directory.mkdirs()) return;
        SharedPreferences appPrefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // The defaults are speed 10 (1.0x), originalSound false so user recordings are preferred,
        // and showChinese 0 so Chinese text is shown.
        playbackSpeed = appPrefs.getInt("Diandu2Speed", 10);
        originalSound = appPrefs.getBoolean("Diandu2OriginalSound", false);
        showChinese = appPrefs.getInt("Diandu2ShowCN", 0);
        // The loading popup and its progress bar stay up until dispatchResponse or the last
        // finished download dismisses them. The progress maximum is set only once the number of
        // downloads is known.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View popupView = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = popupView.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popup.setContentView(popupView);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The request runs on the shared thread pool, and its reply comes back through
        // dispatchResponse with the function id.
        ApiRequestTask requestTask = new ApiRequestTask(activity);
        // Function id 113 must match the check in dispatchResponse.
        String requestId = String.valueOf(113);
        String sectionId = String.valueOf(section._id);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("funcid", requestId);
        params.put("sectionid", sectionId);
        requestTask.addCommonParams(params);
        requestTask.mode = 1;
        requestTask.url = "https://api.readalong.example/v3/jalvonia2/getdialog";
        requestTask.executeOnExecutor(ApiRequestTask.threadPool, new String[0]);
        listView = view.findViewById(R.id.lvContent);
        RadioGroup rgOnComplete = view.findViewById(R.id.rgOnComplete);
        sectionFace = view.findViewById(R.id.ivSectionface);
        hiddenToggle = view.findViewById(R.id.ivHidden);
        LinearLayout sectionInfo = view.findViewById(R.id.llSectioninfo);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvSectionCn = view.findViewById(R.id.tvSectionCn);
        roleText = view.findViewById(R.id.tvSectionRole);
        playButton = view.findViewById(R.id.btPalyAudio);
        Button btnSetting = view.findViewById(R.id.btSetting);
        Button btnAnalysis = view.findViewById(R.id.btAnalysis);
        Space spAnalysis = view.findViewById(R.id.spAnalysis);
        RadioButton rbStopAll = view.findViewById(R.id.rbStopAll);
        recordButton = view.findViewById(R.id.btRecord);
        String pageRange = "";
        tvTitle.setText(section.sectionname);
        // The page range appears only when both pages are positive, with the smaller number first:
        // start 12 and end 10 give 10-12.
        if (section.page_start > 0 && section.page_end > 0) {
            if (section.page_start == section.page_end) {
                pageRange = AudioFiles.newBuilder("（第").append(section.page_start).append("页）").toString();
            } else if (section.page_start < section.page_end) {
                pageRange = AudioFiles.newBuilder("（第").append(section.page_start).append("-").append(section.page_end).append("页）").toString();
            } else {
                pageRange = AudioFiles.newBuilder("（第").append(section.page_end).append("-").append(section.page_start).append("页）").toString();
            }
        }
        tvSectionCn.setText(section.sectioncn + pageRange);
        // Without both a file name and a URL, the default icon is shown. Otherwise the image is
        // cached in the section directory and downloaded only when the file is missing or empty.
        if (TextUtils.isEmpty(section.photo) || TextUtils.isEmpty(section.photourl)) {
            sectionFace.setImageResource(R.drawable.ic_launcher_playstore);
        } else {
            String imagePath = AudioFiles.newBuilder(sectionDir).append(section.photo).toString();
            File imageFile = new File(imagePath);
            boolean needsDownload = !imageFile.exists()
                    || !imageFile.isFile()
                    || imageFile.length() <= 0L;
            if (needsDownload) {
                new ImageLoadTask(new ImageLoadTask.Callback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        sectionFace.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(ApiRequestTask.threadPool, new String[]{section.photourl, imagePath});
            } else {
                sectionFace.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }
        }
        // Starts with no role filter and in play-to-end mode. The radio button is checked before
        // its listener is attached, so playMode is set directly here.
        roleFilter = "";
        rbStopAll.setChecked(true);
        playMode = 1;
        // Collapses or expands the section header and flips the arrow icon to match.
        hiddenToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sectionInfo.getVisibility() == View.VISIBLE) {
                    sectionInfo.setVisibility(View.GONE);
                    hiddenToggle.setImageResource(R.drawable.ic_more);
                } else {
                    sectionInfo.setVisibility(View.VISIBLE);
                    hiddenToggle.setImageResource(R.drawable.ic_less);
                }
            }
        });
        // One player serves the whole screen; playItem resets it only when the audio file changes.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Completion only stops the animation; moving to the next line is left to
                // PlaybackTimer.
                if (stopped) return;
                if (currentItem != null) {
                    setSpeakingAnimation(false);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentItem != null) {
                    setSpeakingAnimation(false);
                }
                // Returning false tells MediaPlayer the error was not handled, so it also calls
                // the completion listener.
                return false;
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbStopOne) {
                    playMode = 0;
                } else if (checkedId == R.id.rbStopAll) {
                    playMode = 1;
                } else if (checkedId == R.id.rbRecycleOne) {
                    playMode = 2;
                } else if (checkedId == R.id.rbRecycleAll) {
                    playMode = 3;
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (playButton.getText().toString().equals("暂停")) {
                    resetPlayButton(JalvoniaMain.this);
                } else if (playButton.getText().toString().equals("播放")) {
                    int nextIndex = currentItem == null ? 0 : currentItem.index;
                    playItem(nextIndex, true);
                }
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 9 must match the check in PermissionCallback.
                activity.requestPermissionsWithRationale(
                        9, new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
            }
        });
        btnSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VideoSettingsDialog settingsDialog = new VideoSettingsDialog(activity, new VideoSettingsDialog.SettingsListener() {
                    public void onSettingsChanged(int result, int speed, int showChinese, boolean useOriginalSound) {
                        // A callback with result 0 leaves all settings unchanged.
                        if (result == 0) return;
                        originalSound = useOriginalSound;
                        // Below API 23 the speed stays at 10 and a toast explains why, matching
                        // playItem's API check. A new speed takes effect on the next playItem
                        // call.
                        if (speed != playbackSpeed) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                playbackSpeed = speed;
                            } else {
                                playbackSpeed = 10;
                                Toast.makeText(activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (showChinese != JalvoniaMain.this.showChinese) {
                            JalvoniaMain.this.showChinese = showChinese;
                        }
                        // Rows are redrawn so a changed Chinese-text setting shows at once.
                        dialogueAdapter.notifyDataSetChanged();
                    }
                }, playbackSpeed, showChinese, originalSound);
                Dialog dialog = settingsDialog.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    settingsDialog.dialog.getWindow().setContentView(settingsDialog.view);
                    // The width is 88% of MainApp.screenWidth.
                    settingsDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                    settingsDialog.dialog.setCancelable(false);
                    settingsDialog.dialog.show();
                }
            }
        });
        // The analysis button and its spacer are hidden on this screen.
        btnAnalysis.setVisibility(View.GONE);
        spAnalysis.setVisibility(View.GONE);
        currentItem = null;
        // The list lives on the section object, so rows built on an earlier visit are reused and
        // playItem appends only the missing ones.
        if (section.dialogdatalist == null) {
            section.dialogdatalist = new ArrayList<DialogueItem>();
        }
        dialogueAdapter = new DialogueAdapter(activity, section.dialogdatalist);
        listView.setAdapter(dialogueAdapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Starts one file download and counts it. totalCount rises before the task runs, so
     * dispatchResponse knows the full count by the end of its loop. Each finished task raises
     * loadedCount and advances the progress bar.
     */
    public final void downloadAudio(String fileUrl, String filePath) {
        totalCount++;
        new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onDownloaded(String result) {
                // Every finished task counts toward completion whatever its result. The null check
                // on popup means first-line autoplay happens only once, either here or in
                // dispatchResponse.
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if (loadedCount >= totalCount) {
                    if (popup != null) {
                        popup.dismiss();
                        popup = null;
                        if (sectionItems.size() > 0) {
                            playItem(0, true);
                        }
                    }
                }
            }
        }).executeOnExecutor(ApiRequestTask.threadPool, new String[]{fileUrl, filePath});
    }

    /**
     * Accepts a file name only if it resolves inside baseDir after canonicalisation, so names
     * containing ".." or absolute parts are refused. For example, base /d/mp3 and name "../x.mp3"
     * resolve to /d/x.mp3, which does not start with "/d/mp3/", so the result is false. The
     * separator is added to the prefix so a sibling such as /d/mp3old does not pass. Any
     * IOException gives false, and the file is skipped.
     */
    private static boolean isInsideDir(String baseDir, String fileName) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, fileName).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Colours the current line's card with the accent background, or resets it to white. Type 0
     * lines use the user card and other lines the system card, as in getView. getView applies the
     * same colour rule on every bind, so recycled rows stay correct.
     */
    public final void setCardHighlight(boolean highlight) {
        if (currentItem == null || listView == null) {
            return;
        }
        View itemView = dialogueAdapter.getViewAtPosition(currentItem.index);
        if (itemView == null) {
            return;
        }
        CardView cardView;
        if (currentItem.itemType == 0) {
            cardView = itemView.findViewById(R.id.cvUser);
        } else {
            cardView = itemView.findViewById(R.id.cvSystem);
        }
        if (cardView == null) {
            return;
        }
        if (highlight) {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
        } else {
            cardView.setCardBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void dispatchResponse(int funcid, String nonce, JSONArray jsonArray, String responseText, byte[] responseBytes) {
        if (funcid == 113) {
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            if (jsonArray != null) {
                sectionItems = new ArrayList<AnswerInfo>();
                roleNames = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // Each row is a positional array; indexes 0 to 22 map to the values below, and
                    // missing entries fall back to 0 or empty text.
                    JSONArray answerArray = jsonArray.optJSONArray(i);
                    int answerId = answerArray.optInt(0, 0);
                    String inputText = answerArray.optString(1, "");
                    String imageFile = answerArray.optString(2, "");
                    String cnText = answerArray.optString(3, "");
                    String audioName = answerArray.optString(4, "");
                    String audioUrl = answerArray.optString(5, "");
                    String startTime = answerArray.optString(6, "");
                    String endTime = answerArray.optString(7, "");
                    int starCount = answerArray.optInt(8, 0);
                    int scrollPosition = answerArray.optInt(9, 0);
                    int page = answerArray.optInt(10, 0);
                    String typeId = answerArray.optString(11, "");
                    String itemId = answerArray.optString(12, "");
                    String answerId2 = answerArray.optString(13, "");
                    String analysisAudio = answerArray.optString(14, "");
                    String analysisUrl = answerArray.optString(15, "");
                    String keci = answerArray.optString(16, "");
                    String kecibeizhu = answerArray.optString(17, "");
                    int cmt_star = answerArray.optInt(18, 0);
                    String roleDirName = answerArray.optString(19, "");
                    String rolename = answerArray.optString(20, "");
                    String headimg = answerArray.optString(21, "");
                    String headimgurl = answerArray.optString(22, "");
                    AnswerInfo answerInfo = new AnswerInfo();
                    answerInfo.id = answerId;
                    answerInfo.inputText = inputText;
                    answerInfo.cnText = cnText;
                    answerInfo.audioName = audioName;
                    answerInfo.startTime = startTime;
                    answerInfo.endTime = endTime;
                    // starCount takes the value at index 18, and imageFile takes the head image
                    // name at index 21.
                    answerInfo.starCount = cmt_star;
                    answerInfo.roleDirName = roleDirName;
                    answerInfo.imageFile = headimg;
                    sectionItems.add(answerInfo);
                    // Each role key combines the directory and the display name, and contains
                    // removes duplicates.
                    if (!roleNames.contains(roleDirName + "/" + rolename)) {
                        roleNames.add(roleDirName + "/" + rolename);
                    }
                    // Each of the four file kinds is downloaded only if its URL is longer than 2
                    // characters, its name is not already listed, and it stays inside its
                    // directory. The name is then listed, so later rows with the same name do not
                    // start a second download.
                    if (audioUrl.length() > 2
                            && !mp3FileList.contains(audioName)
                            && isInsideDir(audioPathPrefix, audioName)) {
                        downloadAudio(audioUrl, audioPathPrefix + audioName);
                        mp3FileList.add(audioName);
                    }
                    if (analysisUrl.length() > 2
                            && !analysisList.contains(analysisAudio)
                            && isInsideDir(analysisPathPrefix, analysisAudio)) {
                        downloadAudio(analysisUrl, analysisPathPrefix + analysisAudio);
                        analysisList.add(analysisAudio);
                    }
                    // For this kind, the URL comes from index 17 and the file name from index 16,
                    // and the file is stored in the analysis directory.
                    if (kecibeizhu.length() > 2
                            && !analysisList.contains(keci)
                            && isInsideDir(analysisPathPrefix, keci)) {
                        downloadAudio(kecibeizhu, analysisPathPrefix + keci);
                        analysisList.add(keci);
                    }
                    // Head images go to the role directory, from which getView loads the avatars.
                    if (headimgurl.length() > 2
                            && !roleAudioList.contains(headimg)
                            && isInsideDir(roleDir, headimg)) {
                        downloadAudio(headimgurl, roleDir + headimg);
                        roleAudioList.add(headimg);
                    }
                }
                StringBuilder roles = new StringBuilder("角色：");
                for (int i = 0; i < roleNames.size(); ++i) {
                    String roleName = roleNames.get(i);
                    // Narration and student roles, in either capitalisation, are left out. Other
                    // roles show the part before the first slash, so "a/b" adds "a; ".
                    if (!roleName.equals("narration/旁白")
                            && !roleName.equals("Narration/旁白")
                            && !roleName.equals("student/学生")
                            && !roleName.equals("Student/学生")) {
                        roles.append(roleName.substring(0, roleName.indexOf("/")));
                        roles.append("; ");
                    }
                }
                roleText.setText(roles.toString());
            }
            // The maximum is set only now, when totalCount holds every download started in the
            // loop.
            progressBar.setMax(totalCount);
            // If no download was needed, or all finished during the loop, the popup closes here;
            // otherwise downloadAudio closes it. Clearing popup makes whichever of the two runs
            // second skip the autoplay.
            if (loadedCount >= totalCount && popup != null) {
                popup.dismiss();
                popup = null;
                if (sectionItems != null && sectionItems.size() > 0) {
                    playItem(0, true);
                }
            }
        }
    }

    /**
     * One row of the list, built by playItem from an AnswerInfo. playFrom and playTo are
     * recomputed on each play, and playTo 0 means play to the end of the file. recordState 0 hides
     * both record controls, 1 shows the record control, and 2 shows the record-again control.
     * itemType 0 is drawn on the right as the user's line; any other value is drawn on the left.
     */
    public static class DialogueItem {
        public int itemId;
        public String audioName;
        public String imageFile;
        public double startTime;
        public double endTime;
        public double playFrom;
        public double playTo;
        public String startTimeText;
        public String inputText;
        public String cnTextValue;
        public int index;
        public int itemType;
        public boolean animating;
        public int recordState;
        public String roleDirName;
        public boolean hasStars;
        public int starCount;

        public DialogueItem() {
            this.startTime = 0.0;
            this.endTime = 0.0;
            this.playFrom = 0.0;
            this.playTo = 0.0;
            this.itemId = 0;
            // The index stays -1 until playItem assigns the list position.
            this.index = -1;
            this.itemType = 1;
            this.startTimeText = "";
            this.inputText = "";
            this.cnTextValue = "";
            this.audioName = "";
            this.animating = false;
            this.recordState = 0;
            this.roleDirName = "";
            this.hasStars = true;
            this.starCount = 0;
        }
    }

    /**
     * Marks the end of a line's segment and chooses what plays next. The tick interval is 17 ms,
     * but onTick does nothing; only onFinish acts.
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Returns early if the fragment is going away, the player has been released, or the
            // timer field has been cleared.
            if (activity.isFinishing() || stopped) return;
            if (mediaPlayer == null) return;
            if (playbackTimer == null) return;
            if (currentItem != null) {
                setSpeakingAnimation(false);
            }
            // Mode 2 replays the same line with force, so playItem seeks back to its start.
            if (currentItem != null
                    && playMode == 2) {
                playItem(currentItem.index, true);
            } else if (currentItem != null
                    && playMode == 3) {
                if (currentItem.index >= sectionItems.size() - 1) {
                    playItem(0, true);
                } else {
                    playItem(currentItem.index + 1, false);
                }
            } else if (currentItem != null
                    && playMode == 1) {
                // Mode 1 stops at the last row, pausing and showing the play button; earlier rows
                // advance to the next line.
                if (currentItem.index >= sectionItems.size() - 1) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_playdd);
                    int drawableWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                    int drawableHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                    leftDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
                    playButton.setCompoundDrawables(null, leftDrawable, null, null);
                    playButton.setText("播放");
                } else {
                    playItem(currentItem.index + 1, false);
                }
            } else {
                // In mode 0, or with no current line, playback pauses and the play button is
                // shown.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_playdd);
                int drawableWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                int drawableHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                leftDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
                playButton.setCompoundDrawables(null, leftDrawable, null, null);
                playButton.setText("播放");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Tapping a row plays it at once, with force so it starts in every mode.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JalvoniaMain.this.playItem(position, true);
        }
    }

    /**
     * Receives the microphone permission result. When it is granted and roles are known, it opens
     * the role selection dialog, whose callback gets this fragment. When it is refused, a toast is
     * shown. Results with other request codes are ignored.
     */
    public class PermissionCallback implements BaseActivity.PermissionResultCallback {
        public PermissionCallback() {
        }

        @Override
        public void onResult(int requestCode, int[] grantResults) {
            if (requestCode == 9) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (roleNames != null && roleNames.size() > 0) {
                        RoleSelectDialog roleDialog = new RoleSelectDialog(activity,
                                roleFilter, roleNames, new JalvoniaRoleCallback(JalvoniaMain.this));
                        if (roleDialog.dialog != null && roleDialog.dialog.getWindow() != null) {
                            roleDialog.dialog.getWindow().setContentView(roleDialog.contentView);
                            // The dialog is 88% of MainApp.screenWidth wide and 90% of that
                            // high.
                            roleDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), (int) (MainApp.screenWidth * 0.88 * 0.9));
                            roleDialog.dialog.setCancelable(false);
                            roleDialog.dialog.show();
                        }
                    }
                } else {
                    Toast.makeText(activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Adapter over section.dialogdatalist, the same list the fragment appends to, so playItem's
     * additions show after notifyDataSetChanged. It keeps the ListView it last drew into, which
     * getViewAtPosition needs before it can return anything.
     */
    public class DialogueAdapter extends BaseAdapter {
        public final ArrayList<DialogueItem> items;
        public ListView listView;
        public LayoutInflater inflater;

        public DialogueAdapter(Context context, ArrayList<DialogueItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("RtlHardcoded")
        public View getView(int position, View convertView, ViewGroup parent) {
            // The list is cached here because getViewAtPosition has no other way to reach it.
            listView = (ListView) parent;
            DialogueItem item = items.get(position);
            ViewHolder holder;
            // ViewHolder pattern: views are looked up once per inflated row and reused through the
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_jalvonia, parent, false);
                holder = new ViewHolder();
                holder.systemCard = convertView.findViewById(R.id.cvSystem);
                holder.systemAvatar = convertView.findViewById(R.id.ivSystem);
                holder.speakLeftIcon = convertView.findViewById(R.id.ivSpeakLeft);
                Space spSystem = convertView.findViewById(R.id.spSystem);
                holder.roleName = convertView.findViewById(R.id.tvItemRolename);
                holder.recordAgainLayout = convertView.findViewById(R.id.llRecordAgain);
                holder.starLayout = convertView.findViewById(R.id.llUserStar);
                ImageView ivRecordAgain = convertView.findViewById(R.id.ivRecordAgain);
                holder.starOne = convertView.findViewById(R.id.ivStarA_1);
                holder.starTwo = convertView.findViewById(R.id.ivStarA_2);
                holder.starThree = convertView.findViewById(R.id.ivStarA_3);
                holder.itemBase = convertView.findViewById(R.id.llItemBase);
                holder.inputLayout = convertView.findViewById(R.id.llInput);
                holder.inputText = convertView.findViewById(R.id.tvInput);
                holder.cnText = convertView.findViewById(R.id.tvCn);
                holder.userRecordLayout = convertView.findViewById(R.id.llUserRecord);
                ImageView ivUserRecord = convertView.findViewById(R.id.ivUserRecord);
                ImageView ivStar1 = convertView.findViewById(R.id.ivStar_1);
                ImageView ivStar2 = convertView.findViewById(R.id.ivStar_2);
                ImageView ivStar3 = convertView.findViewById(R.id.ivStar_3);
                holder.userCard = convertView.findViewById(R.id.cvUser);
                holder.speakRightIcon = convertView.findViewById(R.id.ivSpeakRight);
                holder.userAvatar = convertView.findViewById(R.id.ivUser);
                Space spUser = convertView.findViewById(R.id.spUser);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Type 0 rows show the user card, avatar and right speaker icon, aligned right; other
            // rows show the system side, aligned left. Both branches set every shared view, so a
            // recycled row does not keep the other side's state.
            if (item.itemType == 0) {
                holder.systemAvatar.setVisibility(View.INVISIBLE);
                holder.systemCard.setVisibility(View.INVISIBLE);
                holder.userCard.setVisibility(View.VISIBLE);
                holder.userAvatar.setVisibility(View.VISIBLE);
                holder.speakLeftIcon.setVisibility(View.GONE);
                holder.speakRightIcon.setVisibility(View.VISIBLE);
                holder.recordAgainLayout.setVisibility(View.VISIBLE);
                holder.userRecordLayout.setVisibility(View.GONE);
                holder.itemBase.setGravity(Gravity.RIGHT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_useritem);
                // Avatars are decoded from the role directory on every bind.
                holder.userAvatar.setImageBitmap(BitmapFactory.decodeFile(roleDir + item.imageFile));
                AnimationDrawable anim = (AnimationDrawable) holder.speakRightIcon.getDrawable();
                if (anim != null) {
                    if (item.animating) {
                        anim.start();
                    } else {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                }
                // The highlight follows currentItem, so a recycled or rebuilt row matches what
                // setCardHighlight applied.
                if (currentItem != null && item.index == currentItem.index) {
                    holder.userCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    holder.userCard.setCardBackgroundColor(Color.WHITE);
                }
                holder.recordAgainLayout.setOnClickListener(new RecordClickListener(position));
                // Stars light up by count: starCount 2 turns on the first two and leaves the third
                // off.
                if (item.hasStars) {
                    holder.starLayout.setVisibility(View.VISIBLE);
                    if (item.starCount > 0) {
                        holder.starOne.setImageResource(R.drawable.ic_star_on);
                    } else {
                        holder.starOne.setImageResource(R.drawable.ic_star_off);
                    }
                    if (item.starCount > 1) {
                        holder.starTwo.setImageResource(R.drawable.ic_star_on);
                    } else {
                        holder.starTwo.setImageResource(R.drawable.ic_star_off);
                    }
                    if (item.starCount > 2) {
                        holder.starThree.setImageResource(R.drawable.ic_star_on);
                    } else {
                        holder.starThree.setImageResource(R.drawable.ic_star_off);
                    }
                } else {
                    holder.starLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.systemAvatar.setVisibility(View.VISIBLE);
                holder.systemCard.setVisibility(View.VISIBLE);
                holder.userAvatar.setVisibility(View.INVISIBLE);
                holder.userCard.setVisibility(View.INVISIBLE);
                holder.speakLeftIcon.setVisibility(View.VISIBLE);
                holder.speakRightIcon.setVisibility(View.GONE);
                holder.recordAgainLayout.setVisibility(View.GONE);
                holder.userRecordLayout.setVisibility(View.VISIBLE);
                holder.itemBase.setGravity(Gravity.LEFT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_systemitem);
                holder.systemAvatar.setImageBitmap(BitmapFactory.decodeFile(roleDir + item.imageFile));
                AnimationDrawable anim = (AnimationDrawable) holder.speakLeftIcon.getDrawable();
                if (anim != null) {
                    if (item.animating) {
                        anim.start();
                    } else {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                }
                if (currentItem != null && item.index == currentItem.index) {
                    holder.systemCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    holder.systemCard.setCardBackgroundColor(Color.WHITE);
                }
                holder.userRecordLayout.setOnClickListener(new RecordClickListener(position));
            }
            holder.roleName.setText(item.roleDirName);
            // recordState overrides the record-control visibility set above. For example, a type 1
            // row with recordState 2 ends with record-again shown and the record control hidden.
            // Other values keep what the type branch chose.
            if (item.recordState == 0) {
                holder.userRecordLayout.setVisibility(View.GONE);
                holder.recordAgainLayout.setVisibility(View.GONE);
            } else if (item.recordState == 1) {
                holder.userRecordLayout.setVisibility(View.VISIBLE);
                holder.recordAgainLayout.setVisibility(View.GONE);
            } else if (item.recordState == 2) {
                holder.userRecordLayout.setVisibility(View.GONE);
                holder.recordAgainLayout.setVisibility(View.VISIBLE);
            }
            holder.inputText.setTextColor(getResources().getColor(R.color.colorLightBlack));
            holder.inputText.setText(item.inputText);
            // Short lines wrap their content; long lines take the remaining width
            LinearLayout.LayoutParams inputLayoutParams;
            // The threshold is the screen width less 168 dp, measured with the text view's own
            // paint.
            if (holder.inputText.getPaint().measureText(item.inputText) < MainApp.screenWidth - WavConverter.dpToPx(activity, 168.0F)) {
                inputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                inputLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            }
            holder.inputLayout.setLayoutParams(inputLayoutParams);
            holder.inputText.setLayoutParams(inputLayoutParams);
            if (showChinese == 0 || showChinese == 2) {
                holder.cnText.setVisibility(View.VISIBLE);
                holder.cnText.setText(item.cnTextValue);
            } else {
                holder.cnText.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Returns the live row for a visible position; with first visible 5, position 7 gives
         * child 2. For an off-screen position it builds a new, detached row through getView, so
         * changes made to it are not shown and the item flags take effect on the next bind. It
         * returns null until getView has run once.
         */
        public View getViewAtPosition(int position) {
            if (listView == null) return null;
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            if (position < first || position > last) {
                return getView(position, null, listView);
            } else {
                return listView.getChildAt(position - first);
            }
        }

        /**
         * Cached child views of one row. Both the user and system sides exist in every row and are
         * toggled by item type.
         */
        public class ViewHolder {
            public CardView systemCard;
            public ImageView userAvatar;
            public TextView cnText;
            public CardView userCard;
            public ImageView speakRightIcon;
            public ImageView systemAvatar;
            public ImageView speakLeftIcon;
            public TextView roleName;
            public LinearLayout recordAgainLayout;
            public LinearLayout userRecordLayout;
            public LinearLayout starLayout;
            public ImageView starOne;
            public ImageView starTwo;
            public ImageView starThree;
            public LinearLayout itemBase;
            public LinearLayout inputLayout;
            public TextView inputText;
        }
    }

    /**
     * Opens the recording dialog for the row it was created for. position is fixed when getView
     * binds the row, and each bind attaches a fresh listener.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final int position;
        public final JalvoniaMain main = JalvoniaMain.this;

        public RecordClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Playback is paused first, so the player and timer do not run while the dialog is
            // open.
            resetPlayButton(JalvoniaMain.this);
            // The row is looked up by list position, which equals the item's index for rows built
            // in order.
            DialogueItem item = section.dialogdatalist.get(this.position);
            RecordDialog recordDialog = new RecordDialog(activity, item,
                    playbackSpeed, new JalvoniaPageSelector(this));
            if (recordDialog.dialog != null && recordDialog.dialog.getWindow() != null) {
                Window window = recordDialog.dialog.getWindow();
                window.setContentView(recordDialog.dialogView);
                // The dialog is 90% of the screen width, with a transparent window background and
                // a 0.6 dim behind it, and it closes on back or on a tap outside.
                window.setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.6F);
                recordDialog.dialog.setCancelable(true);
                recordDialog.dialog.setCanceledOnTouchOutside(true);
                recordDialog.dialog.show();
                // The dismiss listener is attached after show and receives the record dialog
                // object.
                recordDialog.dialog.setOnDismissListener(new DismissCleanupListener(recordDialog));
            }
        }
    }
}
