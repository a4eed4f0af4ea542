/*
 * Shows a two-button dialog whose text and positive action depend on whether a book is chosen:
 * with no book it leads to book selection, otherwise to the purchase screen, and cancelling only
 * dismisses it.
 */
package app.core.common;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

/**
 * The purchase / activation prompt for a book that is not activated (or no book at all). It only
 * offers the way to the purchase or book selection screen; it never unlocks anything itself.
 */
public class AdLauncher {
    public final MainActivity activity;

    public AdLauncher(MainActivity activity) {
        this.activity = activity;
    }

    public void launch() {
        // A bookId of 0 means no book has been chosen; this one flag picks the message, the button
        // label and the destination.
        final boolean noBook = MainApp.currentBook.bookId == 0;
        final int target = noBook ? R.id.id_selectBook : R.id.id_goBuy;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(noBook ? "您还没有选择课本，请先选择课本。" : "本课本尚未激活，激活后可使用全部内容。")
                .setPositiveButton(noBook ? "选择课本" : "激活使用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 购买和选书界面属于完整程序，导航图中没有时不跳转
                        if (activity.navController.getGraph().findNode(target) != null)
                            activity.navController.navigate(target, null, null);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Same as launch(); each call builds and shows a new dialog, so two calls show two dialogs.
     */
    public void show() {
        launch();
    }
}
