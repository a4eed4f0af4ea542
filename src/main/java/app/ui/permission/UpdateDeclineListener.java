/*
 * Button handler for a refused permission request: shows a short toast saying updates cannot be
 * downloaded, then closes the sysInfo dialog.
 */
package app.ui.permission;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.jqyytbx.columns.settings.sysInfo;

public class UpdateDeclineListener implements DialogInterface.OnClickListener {
    public final sysInfo info;

    public UpdateDeclineListener(sysInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Toast.makeText(this.info.context, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        this.info.dialog.dismiss();
    }
}
