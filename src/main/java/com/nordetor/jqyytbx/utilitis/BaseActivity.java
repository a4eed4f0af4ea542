/*
 * Shared base for the app's activities. On creation each instance registers itself in
 * MainApp.activityStack under its class name, and it loads five short sound clips from
 * MainApp.filesDirPath, which onDestroy releases again. Network replies from ApiRequestTask arrive
 * in onTaskDone, which checks and unpacks the JSON array and passes successful results to
 * handleServerResponse for subclasses to override. Permission requests go through
 * requestPermissionsWithRationale, which stores the callback in a static field and the expected
 * grant count in permissionCount. The EasyPermissions grant and deny callbacks later read these
 * fields to report the outcome. The back key closes secondary screens directly and gives
 * MainActivity a staged exit on its home page.
 */
package com.nordetor.jqyytbx.utilitis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import pub.devrel.easypermissions.EasyPermissions;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.helper.PermissionHelper;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public abstract class BaseActivity extends AppCompatActivity implements ApiRequestTask.TaskListener, EasyPermissions.PermissionCallbacks {

    /**
     * Static, so one pending permission request is shared by every activity instance; a new
     * request replaces the callback of any earlier one still waiting.
     */
    public static PermissionResultCallback permissionCallback;

    public AlertDialog permissionDialog;
    /**
     * Set only when the first missing permission is record-audio or install-packages. Otherwise it
     * keeps its previous value, and it is reset to an empty string when everything is already
     * granted.
     */
    public String rationaleMessage;
    /**
     * Number of granted permissions onPermissionsGranted needs to see before it reports success.
     */
    public int permissionCount;
    public NavController navController;
    /**
     * Read by dismissWaitingPopup, which closes and clears its popup when a reply fails.
     */
    public BaseFragment currentFragment;

    public MediaPlayer clickPlayer;
    public MediaPlayer wrongPlayer;
    public MediaPlayer rightPlayer;
    public MediaPlayer successPlayer;
    public MediaPlayer failPlayer;

    /**
     * Counts back presses at MainActivity's home destination, cycling 0, 1, 2 and back to 0.
     */
    public int backPressCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keyed by class name, so a second instance of the same class replaces the first in the
        // map.
        MainApp.activityStack.put(this.getClass().getName(),this);

        backPressCount = 0;
        clickPlayer = new MediaPlayer();
        // On a playback error the player is reset to idle, then given the same file and prepared
        // again so the next play call can work. Returning false leaves the error unhandled, so any
        // completion listener is also called.
        clickPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                // 设置数据源
                try {
                    mp.setDataSource(MainApp.filesDirPath+"/click.mp3");
                    // 准备播放
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Same recovery as clickPlayer, using wrong.mp3.
        wrongPlayer = new MediaPlayer();
        wrongPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                // 设置数据源
                try {
                    mp.setDataSource(MainApp.filesDirPath+"/wrong.mp3");
                    // 准备播放
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        rightPlayer = new MediaPlayer();
        rightPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                // 设置数据源
                try {
                    mp.setDataSource(MainApp.filesDirPath+"/right.mp3");
                    // 准备播放
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        successPlayer = new MediaPlayer();
        successPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                // 设置数据源
                try {
                    mp.setDataSource(MainApp.filesDirPath+"/sucess.mp3");
                    // 准备播放
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        failPlayer = new MediaPlayer();
        failPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                // 设置数据源
                try {
                    mp.setDataSource(MainApp.filesDirPath+"/fail.mp3");
                    // 准备播放
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // All five players are prepared synchronously. An IOException on any file leaves that
        // player and every later one in this block unprepared, and only the stack trace records
        // it.
        try {
            clickPlayer.setDataSource(MainApp.filesDirPath+"/click.mp3");
            clickPlayer.prepare();
            // The wrong and fail clips get volume 0.1, and the other clips get 0.3.
            clickPlayer.setVolume(0.3f, 0.3f);

            wrongPlayer.setDataSource(MainApp.filesDirPath+"/wrong.mp3");
            wrongPlayer.prepare();
            wrongPlayer.setVolume(0.1f, 0.1f);

            rightPlayer.setDataSource(MainApp.filesDirPath+"/right.mp3");
            rightPlayer.prepare();
            rightPlayer.setVolume(0.3f, 0.3f);

            successPlayer.setDataSource(MainApp.filesDirPath+"/sucess.mp3");
            successPlayer.prepare();
            successPlayer.setVolume(0.3f, 0.3f);

            failPlayer.setDataSource(MainApp.filesDirPath+"/fail.mp3");
            failPlayer.prepare();
            failPlayer.setVolume(0.1f, 0.1f);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays only while MainApp.settings.soundEnabled is true. seekTo(0) restarts the clip, so
     * quick repeated taps replay it from the beginning.
     */
    public void playClickSound() {
        if (clickPlayer != null) {
            if (MainApp.settings.soundEnabled) {
                clickPlayer.seekTo(0);
                clickPlayer.start();
            }
        }
    }

    /**
     * Same sound-setting check and restart from the start as playClickSound.
     */
    public void playWrongSound() {
        if (wrongPlayer != null) {
            if (MainApp.settings.soundEnabled) {
                wrongPlayer.seekTo(0);
                wrongPlayer.start();
            }
        }
    }

    public void playRightSound() {
        if (rightPlayer != null) {
            if (MainApp.settings.soundEnabled) {
                rightPlayer.seekTo(0);
                rightPlayer.start();
            }
        }
    }

    public void playSuccessSound() {
        if (successPlayer != null) {
            if (MainApp.settings.soundEnabled) {
                successPlayer.seekTo(0);
                successPlayer.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing through values() drops the map entry holding this instance. If a newer instance
        // of the same class has already replaced it under the key, nothing is removed.
        MainApp.activityStack.values().remove(this);
        finish();

        super.onDestroy();

        // Each player is stopped if playing, then released and set to null, so the null checks in
        // the play methods skip any later calls.
        if (clickPlayer != null) {
            if (clickPlayer.isPlaying()) {
                clickPlayer.stop();
            }

            clickPlayer.release();
            clickPlayer = null;
        }
        if (wrongPlayer != null) {
            if (wrongPlayer.isPlaying()) {
                wrongPlayer.stop();
            }

            wrongPlayer.release();
            wrongPlayer = null;
        }
        if (rightPlayer != null) {
            if (rightPlayer.isPlaying()) {
                rightPlayer.stop();
            }

            rightPlayer.release();
            rightPlayer = null;
        }
        if (successPlayer != null) {
            if (successPlayer.isPlaying()) {
                successPlayer.stop();
            }

            successPlayer.release();
            successPlayer = null;
        }
        if (failPlayer != null) {
            if (failPlayer.isPlaying()) {
                failPlayer.stop();
            }

            failPlayer.release();
            failPlayer = null;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any activity other than MainActivity removes itself from the stack and closes on
            // back, and the key counts as consumed.
            if (! this.getClass().getName().equals("com.nordetor.jqyytbx.MainActivity")) {
                MainApp.activityStack.values().remove(this);
                finish();
                return true;
            } else {
                MainActivity mainActivity = (MainActivity) this;
                // While the current fragment's popup is showing, back is swallowed and nothing
                // else happens.
                if (mainActivity.currentFragment.popup!= null) {
                    if (mainActivity.currentFragment.popup.isShowing()) return true;
                }

                playClickSound();
                if ("HOME".equals(mainActivity.currentFragment.currentDestination)) {
                    // Example at HOME: the first press only sets the count to 1, the second shows
                    // the exit toast and sets it to 2, and the third opens the exit dialog and
                    // resets it to 0. Away from HOME, back navigates up one step instead.
                    if (backPressCount == 0) backPressCount = 1;
                    else if (backPressCount == 1) {
                        android.widget.Toast.makeText(this, "再按一次返回键将退出程序。", android.widget.Toast.LENGTH_LONG).show();
                        backPressCount = 2;
                    } else if (backPressCount == 2) {
                        mainActivity.showExitDialog();
                        backPressCount = 0;
                    }
                } else return onSupportNavigateUp();
                // After home-page handling the key is reported as not handled, and super.onKeyDown
                // is not called.
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty here, so subclasses may override it.
     */
    @Override
    public void onTaskStart(String action) {

    }

    @Override
    public void onTaskProgress(String action, int current, int total) {

    }

    /**
     * The body must be a JSON array [status, info, funcId, nonce, param]. Any status other than 0
     * just shows info. For example, [0,"ok",1,"done",[]] with an empty detail gives
     * handleServerResponse(1, "done", [], "ok", null). A missing status reads as -1 and counts as
     * failure. Every failure also closes the screen's waiting popup.
     */
    @Override
    public void onTaskDone(ApiRequestTask task, ApiRequestTask.ResultHolder resultHolder) {
        if (TextUtils.isEmpty(resultHolder.body)) {
            android.widget.Toast.makeText(this, "服务器数据为空。", android.widget.Toast.LENGTH_LONG).show();
            dismissWaitingPopup();
            return;
        }

        JSONArray responseArray;

        try {
            // The plain-text reply "wxappid error" is checked before parsing, because it is not
            // JSON and would otherwise show the generic parse-error toast.
            if (resultHolder.body.equals("wxappid error")) {
                android.widget.Toast.makeText(this,"暂时无法使用微信，请尝试其他方式。",android.widget.Toast.LENGTH_LONG).show();
                dismissWaitingPopup();
                return;
            }
            responseArray = new JSONArray(resultHolder.body);

        } catch (JSONException e) {
            android.widget.Toast.makeText(this, "解析数据错误。", android.widget.Toast.LENGTH_LONG).show();
            e.printStackTrace();
            dismissWaitingPopup();
            return;
        }

        int status = responseArray.optInt(0,-1);
        String info = responseArray.optString(1,"");

        if (status != 0) {
            android.widget.Toast.makeText(this, info, android.widget.Toast.LENGTH_LONG).show();
            dismissWaitingPopup();
            return;
        }

        // Missing fields default to funcId 0 and an empty nonce; param is null when index 4 is
        // absent or not an array.
        int funcId = responseArray.optInt(2,0);
        String nonce = responseArray.optString(3,"");
        JSONArray param = responseArray.optJSONArray(4);

        // resultHolder.detail must not be null here. An empty detail is overwritten with info on
        // the holder itself.
        if (resultHolder.detail.equals("")) resultHolder.detail = info;
        handleServerResponse(funcId, nonce, param, resultHolder.detail,null);
    }

    /**
     * A failed request never reaches the screen, which closes its waiting popup only on the reply;
     * the popup is closed here, or MainActivity would go on blocking every touch.
     */
    public void dismissWaitingPopup() {
        if (currentFragment != null && currentFragment.popup != null) {
            currentFragment.popup.dismiss();
            // Cleared to null, so a second call does nothing.
            currentFragment.popup = null;
        }
    }

    @Override
    public void onTaskCancelled(String reason) {

    }

    /**
     * mark carries the request's detail text, or the server info when the detail was empty.
     * onTaskDone always passes null for audioBytes.
     */
    public void handleServerResponse(int funcId,String nonce,JSONArray param, String mark, byte[] audioBytes) {
        // 不同Activity 可覆写此函数 , 来处理服务器返回的数据. 返回说明和数据都在参数中 .
    }

    /**
     * Checks the permissions in order and stops at the first one not granted. If all are granted,
     * the callback fires at once with a single PERMISSION_GRANTED entry and no request is made.
     */
    public void requestPermissionsWithRationale(int requestCode, PermissionResultCallback callback, String... permissions) {

        boolean deny = false;

        // Stored first, because the EasyPermissions callbacks arrive later and read this field and
        // permissionCount.
        permissionCallback = callback;
        permissionCount = permissions.length;

        for (String permission : permissions) {
            int selfPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);
            if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                if (permission.contains("RECORD_AUDIO")) {
                    rationaleMessage = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
                } else if (permission.contains("REQUEST_INSTALL_PACKAGES")) {
                    rationaleMessage = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
                }

                deny = true;
                break;
            }
        }

        if (!deny) {
            rationaleMessage = "";
            if (permissionCallback != null) permissionCallback.onResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
            return;
        }

        PermissionRequest request;
        // With MainApp.autoNextPaused set, only the first permission for which the system wants a
        // rationale is requested. If no permission needs one, an in-app agree/refuse dialog comes
        // first.
        if (MainApp.autoNextPaused) {
            String requestPermission = "";
            for (String permission : permissions) {
                boolean rationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (rationale) {
                    requestPermission = permission;
                    break;
                }
            }

            // No permission needs a rationale, as on a first request or after a permanent denial.
            // The dialog asks the user, and agreeing then requests all the permissions.
            if (TextUtils.isEmpty(requestPermission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name)
                        .setMessage(rationaleMessage)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(BaseActivity.this);
                                // Null means no rationale has been set on this instance yet, and
                                // the library's rationale_ask string is used instead.
                                String rationale = rationaleMessage == null ? helper.getContext().getString(R.string.rationale_ask) : rationaleMessage;
                                EasyPermissions.requestPermissions(new PermissionRequest.Builder(BaseActivity.this, requestCode, permissions).setRationale(rationale).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build());

                                permissionDialog.dismiss();
                            }
                        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Refusing passes an empty results array to signal that nothing
                                // was granted.
                                if (permissionCallback != null) permissionCallback.onResult(requestCode, new int[0]);
                                permissionDialog.dismiss();
                            }
                        });

                // permissionDialog must be assigned before either button can run, because both
                // click handlers dismiss it through this field.
                permissionDialog = builder.create();
                permissionDialog.show();
                return;

            } else {
                PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
                String rationale = rationaleMessage == null ? helper.getContext().getString(R.string.rationale_ask) : rationaleMessage;
                // Only this one permission is asked for, so one grant is enough for the callback.
                permissionCount = 1;
                request = new PermissionRequest.Builder(this, requestCode, requestPermission).setRationale(rationale).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build();
            }

        } else {
            PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
            String rationale = rationaleMessage == null ? helper.getContext().getString(R.string.rationale_ask) : rationaleMessage;
            request = new PermissionRequest.Builder(this, requestCode, permissions).setRationale(rationale).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build();
        }
        EasyPermissions.requestPermissions(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to EasyPermissions, which then calls onPermissionsGranted
        // and/or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {//权限被授予
        // A partial grant reports nothing here. For example, with permissionCount 2 and one
        // permission granted, no callback fires, and the refused permission is reported through
        // onPermissionsDenied.
        if (perms.size() >= permissionCount) {
            if (permissionCallback != null) permissionCallback.onResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {//权限被拒绝
        String permissionMessage = "";
        // A denied install-packages permission reports refusal at once and skips the settings
        // dialog, but only when a callback is set.
        for (int i=0; i<perms.size(); i++) {
            if (perms.get(i).contains("REQUEST_INSTALL_PACKAGES")) {
                if (permissionCallback != null) {
                    permissionCallback.onResult(requestCode, new int[0]);
                    return;
                }
            }
        }

        PermissionHelper<? extends Activity> permissionHelper = PermissionHelper.newInstance(this);

        // 有权限不再显示说明时，需要到设置界面手动授权
        boolean userReject = false;
        // One permanently denied permission is enough to send the user to the app settings screen,
        // because the system will no longer show its request.
        for (String permission : perms) {
            if (!permissionHelper.shouldShowRequestPermissionRationale(permission)) {
                userReject = true;
                break;
            }
        }

        if (userReject) {
            // Example: with rationaleMessage "A", the text becomes "A", a line break, then the
            // fixed settings notice. A null rationaleMessage leaves just the notice.
            permissionMessage = (rationaleMessage == null ? "" : rationaleMessage + "\r\n") + "您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。";

            String rationale = TextUtils.isEmpty(permissionMessage) ? getString(R.string.rationale_ask_again) : permissionMessage;
            String title = TextUtils.isEmpty("需要手动设置权限") ? getString(R.string.title_settings_dialog) : "需要手动设置权限";
            String positiveBtn = TextUtils.isEmpty("前往设置界面") ? getString(android.R.string.ok) : "前往设置界面";
            String negativeBtn = TextUtils.isEmpty("不使用该功能") ? getString(android.R.string.cancel) : "不使用该功能";
            AppSettingsDialog settingsDialog = new AppSettingsDialog.Builder(this).setThemeResId(-1).setRationale(rationale).setTitle(title).setPositiveButton(positiveBtn).setNegativeButton(negativeBtn).setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE).build();

            Context context = this;
            // The settings dialog is shown by starting the library's holder activity with the
            // built dialog as an extra, for a result under the default settings request code.
            Intent intent = new Intent(context, AppSettingsDialogHolderActivity.class);
            intent.putExtra("extra_app_settings", settingsDialog);
            Object host = this;
            if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
            } else if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
            }

        } else {
            // Denials that can still be asked again report an empty result to the callback.
            if (permissionCallback != null) permissionCallback.onResult(requestCode, new int[0]);
        }
    }

    /**
     * Every call from this class passes either one PERMISSION_GRANTED entry on success or an empty
     * array on refusal.
     */
    public interface PermissionResultCallback {
        void onResult(int code, int[] grantResults);
    }
}
