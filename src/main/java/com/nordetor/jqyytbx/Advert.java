/*
 * Runs the startup screen. It either shows a logo and looks up the current book at once, or shows
 * an advert (an image, or a looping video with a still-frame placeholder) with a once-per-second
 * countdown on the skip button. When the countdown ends, skip is pressed, or the user comes back
 * from a clicked advert, fetchBookInfo picks a book id, cancels the countdown and sends request
 * 55, or goes straight to the main screen if there is no id. handleServerResponse copies the
 * positional reply array into MainApp.currentBook and downloads the book background image if it is
 * not cached. goToMain then closes all activities and opens MainActivity as the only screen in a
 * new task.
 */
package com.nordetor.jqyytbx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import app.core.common.base.ImageLoadTask;
import base.net.api.task.ApiRequestTask;
import app.audio.model.AppSettings;
import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

public class Advert extends BaseActivity {
    /**
     * Serves as the flag passed to WavConverter.setup and as the default for every integer missing
     * from the server reply array.
     */
    public static final int FLAG_NONE = 0;

    public ImageView imageView;
    public VideoView videoView;

    public Button skipButton;

    /**
     * Posted on _handler once per second while the advert shows; _icount is the seconds left,
     * shown on the skip button.
     */
    public Runnable _tCountDown;
    public int _icount;

    /**
     * Non-null only in the advert branch until fetchBookInfo cancels the countdown and clears it.
     */
    public Handler _handler;
    /**
     * Files dir plus "/app/", created in onCreate; book background images are cached here and
     * downloads are only allowed inside it.
     */
    public String cacheDir;



    /**
     * Video position saved in onPause; onResume seeks and restarts only when it is non-zero.
     */
    public int position;
    /**
     * Set only when an advert click opened another screen; it stops the countdown from fetching so
     * onResume does it instead.
     */
    public boolean _bclicked = false;

    /**
     * Read on the next countdown tick rather than acted on at once; when true, goToMain also drops
     * its one-second delay.
     */
    public boolean _bSkip = false;

    // 广告信息
    public boolean isVideo;
    /**
     * The first slot of type 1 or 2, or null if there is none; type 2 is played as a video, any
     * other picked slot as an image.
     */
    public AppSettings.Slot adInfo;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 0, so launching without it takes the logo branch.
        int ihasadv = getIntent().getIntExtra("hasadv", 0);
        WavConverter.setup(this,FLAG_NONE);
        setContentView(R.layout.activity_advert);

        Button btnPlay;

        videoView = (VideoView) findViewById(R.id.videoView);
        imageView = (ImageView)findViewById(R.id.image_view);

        btnPlay = (Button) findViewById(R.id.btGoAdv);
        skipButton = (Button) findViewById(R.id.btJump);

        ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);

        cacheDir = AudioFiles.buildPath(new StringBuilder(), MainApp.filesDirPath, "/app/");
        File dir = new File(cacheDir);

        // If the directory cannot be created, onCreate stops after setting the layout, with no
        // countdown or fetch started.
        if( dir.exists() == false ) {
            if( !dir.mkdirs() ) {
                return;
            }
        }

        // 隐藏广告相关按钮，显示LOGO。
        if (ihasadv == 0) {
            // 没有广告，不倒计时，直接取书籍信息。
            btnPlay.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);

            ivLogo.setVisibility(View.VISIBLE);
            ivLogo.setImageResource(R.drawable.ic_launcher_playstore);

            _bSkip = false;

            fetchBookInfo();

        // 显示广告相关按钮，隐藏LOGO。
        } else {

            // 开启倒计时，计时完毕时请求服务器取书籍信息。
            btnPlay.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);

            ivLogo.setVisibility(View.GONE);

            // 取倒计时
            String advtime = MainApp.settings.extras.get("AdvTime");
            // A missing or empty AdvTime setting gives a five-second countdown.
            if (advtime == null || advtime.length() == 0) {
                _icount = 5;
            } else {
                _icount = Integer.parseInt(advtime);
            }

            // 绑定广告点击处理
            View.OnClickListener adClickListener = new AdClickListener();
            // The play button was made visible just above and is hidden again here, so the image
            // view is the only view given the advert click listener.
            btnPlay.setVisibility(View.GONE);

            imageView.setOnClickListener(adClickListener);

            // 准备取广告信息
            if (MainApp.settings.slots != null && MainApp.settings.slots.size() > 0) {
                // Slots of any other type are skipped; only the first match is used.
                for (AppSettings.Slot curSlot : MainApp.settings.slots) {
                    if ( 1 == curSlot.type || 2 == curSlot.type) {
                        adInfo = curSlot;
                        break;
                    }
                }
            }

            isVideo = false;

            if (adInfo != null) {
                // Advert files live under the files dir in "/advs/"; if the file is missing
                // nothing is drawn, but the countdown still runs.
                String filepath = MainApp.filesDirPath + "/advs/" + adInfo.fileName;
                File adfile = new File(filepath);
                boolean bexists = adfile.exists();

                if( 2 == adInfo.type ) {
                    if( bexists ) {
                        isVideo = true;
                        // The frame nearest one microsecond, snapped to a sync frame, is shown in
                        // imageView as a placeholder until the video actually draws.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(filepath);
                        Bitmap frameBitmap = media.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        imageView.setImageBitmap(frameBitmap);
                        try {
                            media.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        videoView.setVideoPath(filepath);
                        videoView.start();

                        // Looping keeps the video running for the whole countdown; the info
                        // listener hides the placeholder image once the first video frame renders.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.setLooping(true);
                                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                            imageView.setVisibility(View.GONE);
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                            }
                        });
                    }
                } else if( bexists ) {
                    Uri mUri = Uri.fromFile(adfile);
                    imageView.setImageURI(mUri);
                }
            }

            // 跳过广告按钮。
            skipButton.setText(_icount + "  " + "跳过广告");
            // Only sets the flag; the fetch happens on the next tick, up to a second later.
            skipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _bSkip = true;
                }
            });

            // 开启计时。
            _bclicked = false;
            _bSkip = false;
            _handler = new Handler();

            // With _icount 5, ticks at 1 to 5 s show 4, 3, 2, 1, 0; the tick at 6 s drops it to
            // -1, sets _bSkip and reposts with no delay, and that run fetches the book info.
            _tCountDown = new Runnable() {
                public void run() {
                    if (_bSkip == true) {
                        // After an advert click the tick stops without reposting, leaving the
                        // fetch to onResume.
                        if( _bclicked == false )
                            // 取当前书籍信息。
                            fetchBookInfo();
                    } else {
                        --_icount;
                        if (_icount >= 0) {
                            skipButton.setText(_icount + "  " + "跳过广告");
                            _handler.postDelayed(this, 1000);
                        } else {
                            _bSkip = true;
                            _handler.postDelayed(this, 0);
                        }
                    }
                }
            };

            _handler.postDelayed(_tCountDown, 1000);
        }
    }

    public final void fetchBookInfo() {
        // Each call replaces the shared currentBook with a fresh object, so only bookId is set
        // until the server reply arrives.
        MainApp.currentBook = new BookInfo();

        // When auto-next is paused, a positive playbackMode is used as the book id; otherwise the
        // saved "CurBook" value is used, or 0 if none is stored.
        if (MainApp.autoNextPaused && MainApp.playbackMode > 0) {
            MainApp.currentBook.bookId = MainApp.playbackMode;
        } else {
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            MainApp.currentBook.bookId = sharedPreferences.getInt("CurBook", 0);
        }

        // Removing the pending tick keeps a later countdown run from calling this method a second
        // time.
        if (_handler != null) {
            _handler.removeCallbacks(_tCountDown);
            _handler = null;
        }

        // A book id of 0 or less skips the request and goes straight to the main screen.
        if( 0 < MainApp.currentBook.bookId ) {
            ApiRequestTask reqTask1 = new ApiRequestTask(Advert.this);
            // handleServerResponse acts only on reqFuncId 55, the funcid sent here.
            HashMap<String, String> params = AudioFiles.paramsOf("funcid", String.valueOf(55));
            AudioFiles.addBookParams(MainApp.currentBook.bookId, params, "bookid", "marketid", "E");
            reqTask1.addCommonParams(params);
            reqTask1.mode = 0x01;
            reqTask1.url = "https://app.server.example/v3/bookdata/bookinfo2";
            //  开始访问服务器，取得书籍信息
            reqTask1.executeOnExecutor(ApiRequestTask.threadPool);
        } else {
            goToMain();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first; a
     * separator is added to the base so that, say, "/x/app" does not match "/x/apple/img". Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String dirPath, File file) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void goToMain() {
        // In the logo branch _bSkip stays false, so a one-second pause follows the reply. In the
        // advert flow it is already true, so the main screen opens at once.
        final int delay = _bSkip ? 0 : 1000;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Closing every activity and starting with NEW_TASK and CLEAR_TASK leaves
                // MainActivity alone in its task, so Back does not return here.
                MainApp.instance.finishAllActivities();
                Intent intent = new Intent(Advert.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }, delay);
    }

    // 广告的点击处理，按广告类型打开链接或应用市场
    public class AdClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while auto-next is paused.
            if (MainApp.autoNextPaused) {
                return;
            }
            // 没有可用的广告
            if (adInfo == null) {
                return;
            }

            // 点击过按钮: set only once a screen has opened, so onResume does the fetch then and
            // the countdown does it otherwise.
            String url;
            // actionType 0 opens actionTarget as a URL, and 2 opens the market page for
            // actionTarget as a package id. Any other value does nothing and leaves the countdown
            // in charge.
            if( adInfo.actionType == 0 ) {
                url = adInfo.actionTarget;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                _bclicked = true;
            }
            else if( adInfo.actionType == 2 ) {
                try {
                    // startActivity throws when no app handles the market URI. The toast is shown
                    // and _bclicked stays false, so the countdown keeps going.
                    Uri uri = Uri.parse("market://details?id=" + adInfo.actionTarget);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    _bclicked = true;
                } catch (Exception e) {
                    Toast toast = Toast.makeText(Advert.this, "您的手机没有安装Android应用市场。", Toast.LENGTH_SHORT);
                    toast.show();
                    e.printStackTrace();
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        // Only a video advert has a position to keep; image adverts need nothing here.
        if (isVideo) {
            videoView.pause();
            position = videoView.getCurrentPosition();
        }
    }

    public void onResume() {
        super.onResume();


        // Also runs on the first start, when both _bclicked and position are false or zero, so
        // nothing happens then. After returning from a clicked advert, _bSkip is set first so
        // goToMain runs without delay.
        if (_bclicked) {
            _bSkip = true;
            fetchBookInfo();
        } else if (isVideo) {
            if (position != 0) {
                videoView.seekTo(position);
                videoView.start();
            }
        }
    }

    @Override
    public void handleServerResponse(int reqFuncId, String nonce, JSONArray arrTemaps, String flag, byte[] fileData) {
        // Replies for any other function id are ignored here and do not lead to the main screen.
        if (reqFuncId == 55) {
            if( arrTemaps != null ) {
                // Fields are read by fixed position; the book's feature counters sit at the indices
                // between the named fields. Missing entries become 0 or "".
                int ibootprogress = arrTemaps.optInt(0, FLAG_NONE);
                MainApp.currentBook.gameCount = arrTemaps.optInt(1, FLAG_NONE);
                MainApp.currentBook.signatureHash = arrTemaps.optInt(2, FLAG_NONE);
                int idownloading = arrTemaps.optInt(3, FLAG_NONE);
                MainApp.currentBook.exerciseCount = arrTemaps.optInt(4, FLAG_NONE);
                MainApp.currentBook.playbackMode = arrTemaps.optInt(5, FLAG_NONE);
                MainApp.currentBook.textbookCount = arrTemaps.optInt(6, FLAG_NONE);
                MainApp.currentBook.letterCount = arrTemaps.optInt(7, FLAG_NONE);
                int ibooktime    = arrTemaps.optInt(8, FLAG_NONE);
                int itablenum = arrTemaps.optInt(9, FLAG_NONE);
                int iwitsflag    = arrTemaps.optInt(10, FLAG_NONE);
                int itransflag= arrTemaps.optInt(11, FLAG_NONE);
                int ibookgrade = arrTemaps.optInt(12, FLAG_NONE);
                MainApp.currentBook.huibenCount = arrTemaps.optInt(13, FLAG_NONE);
                int ibooktypeid= arrTemaps.optInt(14, FLAG_NONE);
                int ibooklang     = arrTemaps.optInt(15, FLAG_NONE);
                int ihkgflag= arrTemaps.optInt(16, FLAG_NONE);
                int ibitablenum= arrTemaps.optInt(17, FLAG_NONE);
                int ibookzip= arrTemaps.optInt(18, FLAG_NONE);
                MainApp.currentBook.pinyinCount = arrTemaps.optInt(19, FLAG_NONE);
                int iuseday     = arrTemaps.optInt(20, FLAG_NONE);
                int iuserset     = arrTemaps.optInt(21, FLAG_NONE);

                String bookname     = arrTemaps.optString(22, "");
                String subname        = arrTemaps.optString(23, "");
                String bigbgimg        = arrTemaps.optString(24, "");//图片文件名
                String bookImageUrl    = arrTemaps.optString(25, "");//图片url

                MainApp.currentBook.rhymeCount = arrTemaps.optInt(26, FLAG_NONE);
                MainApp.currentBook.videoCount = arrTemaps.optInt(27, FLAG_NONE);
                MainApp.currentBook.songCount = arrTemaps.optInt(28, FLAG_NONE);
                MainApp.currentBook.patternCount = arrTemaps.optInt(29, FLAG_NONE);
                int iishd= arrTemaps.optInt(33, FLAG_NONE);

                MainApp.currentBook.bootProgress = ibootprogress;
                MainApp.currentBook.downloading = idownloading;

                MainApp.currentBook.bookTime = ibooktime;
                MainApp.currentBook.tableNum = itablenum;
                MainApp.currentBook.witsFlag = iwitsflag;
                MainApp.currentBook.transFlag = itransflag;
                MainApp.currentBook.bookGrade = ibookgrade;

                MainApp.currentBook.bookTypeId = ibooktypeid;
                MainApp.currentBook.bookLang = ibooklang;
                MainApp.currentBook.hkgFlag = ihkgflag;
                MainApp.currentBook.biTableNum = ibitablenum;
                MainApp.currentBook.bookZip = ibookzip;

                MainApp.currentBook.bigBgImage = bigbgimg;

                MainApp.currentBook.bookName = bookname;
                MainApp.currentBook.bookSubName = subname;
                MainApp.currentBook.useDay = iuseday;
                MainApp.currentBook.isHd = iishd>0;
                MainApp.currentBook.userSet = iuserset;

                // 本地没有课本图片时先下载，下载完成后进入主界面
                String bookImageFullName = AudioFiles.buildPath(new StringBuilder(), cacheDir, bigbgimg);
                File newBookImageFile = new File(bookImageFullName);

                // The download starts only if the path resolves inside cacheDir and the file is
                // missing, is not a regular file, or is empty. Otherwise control falls through to
                // goToMain at once.
                if( isInsideDir(cacheDir, newBookImageFile)
                        && (!newBookImageFile.exists() || !newBookImageFile.isFile() || newBookImageFile.length()<=0)) {
                    // The return below keeps goToMain from also running right away, so the main
                    // screen opens from this callback once the image task reports back.
                    ImageLoadTask bkImgTask = new ImageLoadTask(new ImageLoadTask.Callback() {
                        @Override
                        public void onImageLoaded(Bitmap imgBitmap) {
                            goToMain();
                        }
                    }, true);
                    bkImgTask.executeOnExecutor(ApiRequestTask.threadPool, new String[]{bookImageUrl, bookImageFullName});
                    return;
                }
            } else {
                // With no reply array, the toast is shown and the main screen still opens, with
                // currentBook holding only its bookId.
                Toast toast = Toast.makeText(this, "未能获取书本信息，请您重新选书或稍后再试。", Toast.LENGTH_LONG);
                toast.show();
            }

            goToMain();
        }
    }
}
