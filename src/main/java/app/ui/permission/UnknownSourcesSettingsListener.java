/*
 * Button handler that opens the system screen for allowing installs from unknown sources, scoped
 * to this app's package, then dismisses the sysInfo dialog.
 */
package app.ui.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.common.util.helper.AudioFiles;

import com.nordetor.jqyytbx.columns.settings.sysInfo;

public class UnknownSourcesSettingsListener implements DialogInterface.OnClickListener {
    public final sysInfo info;

    public UnknownSourcesSettingsListener(sysInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The URI is "package:" plus the package name; request code 3 is returned with the result.
        this.info.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse(AudioFiles.builderOf("package:").append(this.info.context.getPackageName()).toString())), 3);
        this.info.dialog.dismiss();
    }
}
