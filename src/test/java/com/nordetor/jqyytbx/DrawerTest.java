/*
 * Opens screens from the navigation drawer (sound settings, product info, the app market) and
 * checks two login flows that start from server replies: restoring a purchase from pay records,
 * and the WeChat QR login. openFromDrawer fires a menu item's action directly. findInWindows
 * searches every window root, because some views live in popups outside the activity's hierarchy.
 * addPayRecord seeds the test server with a record before the restore request reads it.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import base.net.api.task.ApiRequestTask;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.AppMarket;
import com.nordetor.jqyytbx.columns.settings.SoundSetting;
import com.nordetor.jqyytbx.columns.settings.productInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTestBase {

    public static MainActivity openFromDrawer(MainActivity main, int item) {
        // performIdentifierAction runs the item's action without the drawer being open.
        main.navView.getMenu().performIdentifierAction(item, 0);
        idle(100);
        return main;
    }

    /** A view with this id in any window (popups included). */
    public static View findInWindows(int id) {
        // WindowManagerGlobal lists the root of every attached window, dialogs and popups
        // included. The first shown view with the id is returned, and null means no window shows
        // one.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    @Test
    public void soundSettingsAreSavedAndReadBackAtNextStart() {
        MainActivity main = openFromDrawer(startApp(), R.id.menu_sysinfo);
        assertTrue(main.currentFragment instanceof SoundSetting);
        assertEquals("系统设置", ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString());
        ((Switch) main.findViewById(R.id.swSound)).setChecked(false);
        ((SeekBar) main.findViewById(R.id.sbRepeat)).setProgress(2);
        // Repeat progress 2 is shown as 3 repetitions and stored as 3. Interval progress 5 is
        // later read back as 5 seconds.
        assertEquals("重复次数：3次", ((TextView) main.findViewById(R.id.tvRepeat)).getText().toString());
        ((SeekBar) main.findViewById(R.id.sbInterval)).setProgress(5);
        main.onSupportNavigateUp();
        idle(100);
        assertEquals("HOME", main.currentFragment.currentDestination);

        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        // Running onCreate again reloads settings from storage, so these values show the screen
        // really saved them.
        assertFalse(MainApp.settings.soundEnabled);
        assertEquals(3, MainApp.settings.autoNextRepeat);
        assertEquals(5, MainApp.settings.autoNextInterval);
    }

    @Test
    public void productInfoShowsBookAndFetchedPolicy() {
        ServerTest.saveBook(1024, 12);
        MainActivity main = openFromDrawer(startApp(), R.id.menu_productinfo);
        assertTrue(main.currentFragment instanceof productInfo);
        assertEquals("当前课本：英语 三年级 上册 同步学习", ((TextView) main.findViewById(R.id.tvBook)).getText().toString());
        assertEquals("用户ID：E1024-B12", ((TextView) main.findViewById(R.id.tvUser)).getText().toString());
        main.findViewById(R.id.tvPolicy_1).performClick();
        // The policy text is fetched, so the test waits for an alert whose message contains 隐私政策.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("隐私政策"));
        // The QR image becomes visible only after its file is written under filesDirPath/app.
        waitFor(() -> main.findViewById(R.id.ivQRCode).getVisibility() == View.VISIBLE);
        assertTrue(new File(MainApp.filesDirPath + "/app/img_appqcode.jpg").length() > 0);
    }

    @Test
    public void marketListsAppsAndQrOpensBigImage() {
        MainActivity main = openFromDrawer(startApp(), R.id.menu_market);
        AppMarket market = (AppMarket) main.currentFragment;
        waitFor(() -> market.popup == null);
        ListView list = main.findViewById(R.id.lvApps);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(new File(MainApp.filesDirPath + "/app/wordgame_2.jpg").length() > 0);
        // A ListView creates child views only during layout, so it is measured at 480×2000 and
        // laid out before getChildAt(0) is called.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View row = list.getChildAt(0);
        assertEquals("单词小游戏", ((TextView) row.findViewById(R.id.tvAppTitle)).getText().toString());
        row.findViewById(R.id.tvQcode).performClick();
        // The big image opens in its own window, which is why findInWindows is used instead of
        // main.findViewById.
        assertNotNull(findInWindows(R.id.ivBigimg));
    }

    public static void addPayRecord(String code, String record) throws Exception {
        // Posts one record as a UTF-8 JSON array under the given code and requires HTTP 200.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://api.service.example/stub/payrecord?code=" + code).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(record.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void restoreListsPayRecordsAndLogsInOnlyThisDevicesOne() throws Exception {
        MainActivity main = startApp();
        // A fresh code on each run keeps records from earlier runs out of the list.
        String code = "code" + System.nanoTime();
        // The first record carries this device's cacheKey; the second names a different device.
        addPayRecord(code, "[12, 2001, 1, \"英语 三年级 上册\", \"三年级\", \"2026-01-05 10:00:00\", \"" + MainApp.cacheKey + "\", 2]");
        addPayRecord(code, "[12, 2002, 1, \"英语 三年级 上册\", \"三年级\", \"2026-02-01 09:30:00\", \"another-device\", 2]");
        new ApiRequestTask(main).findPay("96", code);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lvPayBook) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvPayBook);
        // The dialog shows three rows for the two records.
        assertEquals(3, list.getAdapter().getCount());
        // Position 2 holds the other device's record, which is refused with a toast. Position 1 is
        // the record for this device: logging in with it sets userId 2001 and BookStatus 1, and
        // starts Advert, while the book stays unactivated.
        list.performItemClick(null, 2, 2);
        assertEquals("本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.btLogin).performClick();
        assertEquals(2001, MainApp.settings.userId);
        SharedPreferences prefs = main.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("BookStatus", 0));
        assertEquals(Advert.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MainApp.currentBook.activated);
    }

    @Test
    public void wechatLoginReplyOpensQrDialogThatReportsFailure() {
        MainActivity main = startApp();
        // A reply of this kind with a three-item array opens a dialog with a QR image. Since
        // nobody scans it, a toast reports the failed authorisation.
        main.handleServerResponse(95, "", new org.json.JSONArray().put("noncestr").put("1700000000").put("signature"), "", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ivQRCode));
        waitFor(() -> "未正常扫码授权。".equals(ShadowToast.getTextOfLatestToast()));
    }
}
