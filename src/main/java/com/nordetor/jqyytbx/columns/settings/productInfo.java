/*
 * Builds the product information screen from the current book and user settings: cover, book and
 * user labels, policy and licence rows, a book-selection row, a share row and an app QR code. One
 * ClickListener handles every clickable row by view id. The policy and licence rows start HTML
 * requests whose replies return through dispatchResponse to PolicyFetcher. The QR image is cached
 * as a file in the app directory, generated on a worker thread on the first visit and read from
 * that file later. One paused-playback-or-book-533 test sets the label prefix, the product icon
 * and whether book selection is allowed.
 */
package com.nordetor.jqyytbx.columns.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import common.ui.base.page.PolicyFetcher;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class productInfo extends BaseFragment {

    /**
     * These views are kept as fields rather than locals because ClickListener toggles them on
     * later clicks, after onViewCreated has returned.
     */
    public TextView policyLink;
    public TextView policyDetail;
    public ImageView policyArrow;
    public String appDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "ProductInfo";
        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "产品信息");

        LinearLayout llPolicy = (LinearLayout) rootView.findViewById(R.id.llPolicy);
        LinearLayout llLicense = (LinearLayout) rootView.findViewById(R.id.llLicense);
        LinearLayout llProduct = (LinearLayout) rootView.findViewById(R.id.llProduct);
        LinearLayout llRecommend = (LinearLayout) rootView.findViewById(R.id.llRecommend);
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);

        policyLink = (TextView) rootView.findViewById(R.id.tvPolicy_1);
        policyDetail = (TextView) rootView.findViewById(R.id.tvPolicy_2);
        // The policy detail text starts hidden; the policy row click toggles only the link.
        policyDetail.setVisibility(View.GONE);
        policyArrow  = (ImageView) rootView.findViewById(R.id.ivPolicyArrow);

        // If the app directory is missing and cannot be created, onViewCreated returns here. The
        // version, cover, labels, click listeners and QR code are then all left unset.
        appDir = AudioFiles.buildPath(new StringBuilder(), MainApp.filesDirPath, "/app/");
        File appDirFile = new File(appDir);
        if ( !appDirFile.exists() )
            if (!appDirFile.mkdirs()) {
                return;
            }

        tvVersion.setText("版本：1.0.1(10000100)");

        Bitmap coverBitmap = BitmapFactory.decodeFile(appDir + MainApp.currentBook.bigBgImage);
        ((ImageView) rootView.findViewById(R.id.ivBook)).setImageBitmap(coverBitmap);

        // When playback is paused in a mode above 0, or the book id is 533, the label gets an
        // empty builder and shows only the book name and sub-name. Otherwise a fixed prefix
        // precedes them.
        String txt =
                ((MainApp.autoNextPaused && MainApp.playbackMode > 0)||MainApp.currentBook.bookId==533 ?
                        new StringBuilder() :
                AudioFiles.newBuilder("当前课本："))
                .append(MainApp.currentBook.bookName)
                .append(" ")
                .append(MainApp.currentBook.bookSubName)
                .toString();
        ((TextView)(rootView.findViewById(R.id.tvBook))).setText(txt);

        // For example, user id 42 and book id 7 give the suffix "E42-B7" after the label.
        txt = new StringBuilder().append("用户ID：")
                .append("E").append(MainApp.settings.userId).append("-")
                .append("B").append(MainApp.currentBook.bookId).toString();

        ((TextView)(rootView.findViewById(R.id.tvUser))).setText(txt);

        ClickListener cl = new ClickListener();
        llPolicy.setOnClickListener(cl);
        llLicense.setOnClickListener(cl);

        policyLink.setOnClickListener(cl);
        // setFlags replaces every paint flag, which drops anti-aliasing; the next line turns it
        // back on.
        policyLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        policyLink.getPaint().setAntiAlias(true);

        ImageView ivProduct = (ImageView) rootView.findViewById(R.id.ivProduct);
        // The product row gets a click listener only when its icon is visible, so in the hidden
        // case tapping it does nothing.
        if ( (MainApp.autoNextPaused && MainApp.playbackMode > 0)||MainApp.currentBook.bookId==533 ){
            ivProduct.setVisibility(View.INVISIBLE);
        } else {
            ivProduct.setVisibility(View.VISIBLE);
            llProduct.setOnClickListener(cl);
        }
        // The recommend row is removed only when playback is paused and the current book disallows
        // recommendations. In every other case it becomes clickable.
        if ( MainApp.autoNextPaused&&!MainApp.currentBook.recommendEnabled )
            llRecommend.setVisibility(View.GONE);
        else
            llRecommend.setOnClickListener(cl);

        TextView tvAppName = (TextView) rootView.findViewById(R.id.tvAppname);
        tvAppName.setText(getString(R.string.app_name));

        final ImageView qrCode = (ImageView) rootView.findViewById(R.id.ivQRCode);
        // The QR view stays invisible until a bitmap is ready, either read from the cached file or
        // drawn by the worker thread.
        qrCode.setVisibility(View.INVISIBLE);
        final String qrCodePic = AudioFiles.buildPath(new StringBuilder(), appDir, "img_appqcode.jpg");
        final File qrCodeFile = new File(qrCodePic);
        // A missing file means the QR code has not been cached yet, so it is drawn off the UI
        // thread. An existing file is loaded directly in the else branch.
        if (!qrCodeFile.exists()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // createNewFile returns false if the file appeared in the meantime, in
                        // which case nothing is drawn or shown on this visit.
                        if (qrCodeFile.createNewFile()) {
                            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
                            // The QR code is 200 by 200 pixels in the theme's dark primary colour
                            // on a transparent background, combined with the logo bitmap and a 0.2
                            // factor.
                            final Bitmap qrBitmap = WavConverter.createQr(
                                    "https://app.example/v3/Ufiles/wxlink?appid=com.example.app&source=com.example.app",
                                    200, 200,
                                    "UTF-8",
                                    "H",
                                    "0",
                                    getResources().getColor(R.color.colorPrimaryDark),
                                    Color.TRANSPARENT,
                                    logo, 0.2F);
                            // A null bitmap means generation failed. Deleting the empty
                            // placeholder file lets the next visit try again instead of finding a
                            // zero-byte cache.
                            if (qrBitmap != null) {
                                FileOutputStream out = new FileOutputStream(qrCodeFile);
                                qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                // The stream is flushed and closed before the image is shown, so
                                // the cached file is complete for later visits.
                                out.flush();
                                out.close();
                                // Views may only be changed on the UI thread, so the bitmap is
                                // handed over through post().
                                qrCode.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        qrCode.setImageBitmap(qrBitmap);
                                        qrCode.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                qrCodeFile.delete();
                            }
                        }
                    } catch (IOException ex) {
                        // On an I/O error the failure is logged, the QR code stays hidden and the
                        // unfinished file is removed so that the next visit builds it again.
                        ex.printStackTrace();
                        qrCodeFile.delete();
                    }
                }
            }.start();
        } else {
            qrCode.setImageURI(Uri.fromFile(qrCodeFile));
            qrCode.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Every click plays the click sound before the switch on the view id picks the action.
     */
    public class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            activity.playClickSound();

            switch (v.getId()) {
                case R.id.llPolicy:
                    // If the link is visible, the policy row hides it and points the arrow down;
                    // otherwise it reveals the link and points the arrow up.
                    if ( policyLink.getVisibility() == View.VISIBLE && policyLink.getVisibility() == View.VISIBLE ){
                        policyLink.setVisibility(View.GONE);
                        policyDetail.setVisibility(View.GONE);
                        policyArrow.setImageResource(R.drawable.ic_arrow_down);
                    } else {
                        policyArrow.setImageResource(R.drawable.ic_arrow_up);
                        policyLink.setVisibility(View.VISIBLE);
                        policyDetail.setVisibility(View.GONE);
                    }
                    break;

                case R.id.tvPolicy_1:
                    // The code 101 sent here comes back in dispatchResponse to pick the handler.
                    // The license request uses 102.
                    new ApiRequestTask(activity).getHtml(String.valueOf(101), getString(R.string.policy_file));
                    break;

                case R.id.llLicense:
                    new ApiRequestTask(activity).getHtml(String.valueOf(102), getString(R.string.license_file));
                    break;

                case R.id.llProduct:
                    // Repeating the check at click time blocks navigation whenever the
                    // paused-or-533 state holds at the moment of the tap, even though the listener
                    // was attached under the earlier test.
                    if ( (MainApp.autoNextPaused && MainApp.playbackMode > 0)||MainApp.currentBook.bookId==533 ){
                        return;
                    }
                    activity.navController.navigate(R.id.id_selectBook, null, null);
                    break;

                case R.id.llRecommend:
                    // The SDK client is created with signature checking on and registered with the
                    // app id before any request is sent.
                    IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.wxAppId, true);
                    api.registerApp(MainApp.wxAppId);
                    WXWebpageObject webPage = new WXWebpageObject();
                    webPage.webpageUrl = "https://mp.weixin.qq.com/s/placeholder";
                    WXMediaMessage msg = new WXMediaMessage(webPage);
                    msg.title = getString(R.string.app_name)+"App下载链接";
                    msg.description = msg.title;
                    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 96, 96, true);
                    msg.thumbData = WavConverter.bitmapToBytes(thumbBmp, true);
                    // Each share stores a new settings.shareText made of "Share" followed by eight
                    // random characters.
                    MainApp.settings.shareText = AudioFiles.newBuilder("Share").append(WavConverter.randomString(8)).toString();

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = WavConverter.createTransaction("webpage");
                    // WXSceneSession sends the webpage to a chat conversation rather than a
                    // timeline.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    req.message = msg;
                    api.sendReq(req);
                    break;
            }
        }
    }

    /**
     * Handles replies to the requests above: the licence (102) and the policy (101) are each
     * shown by PolicyFetcher. Each uses only the first array element, or "" if it is absent, and ignores a
     * null array.
     */
    @Override
    public void dispatchResponse(final int code, String nonce, JSONArray jsonArray, String message, byte[] stream)  {

        if ( code == 102 ){
            if ( jsonArray != null ) {
                String html = jsonArray.optString(0, "");
                // An empty string from a missing element is still passed to a new PolicyFetcher;
                // nothing here filters it out.
                new PolicyFetcher(activity, html).execute();
            }
        } else if ( code == 101 ) {     //政策页
            if ( jsonArray != null ) {
                String html = jsonArray.optString(0, "");
                new PolicyFetcher(activity, html).execute();
            }
        }

    }
}
