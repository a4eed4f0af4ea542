/*
 * Builds an AlertDialog with OK and cancel buttons that share one click handler. The handler maps
 * the button to 1 or 0 and passes it along with the type and tag given to the constructor. Nothing
 * appears until show is called.
 */
package common.ui.dialog.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A two-button confirm dialog: OK reports choice 1, cancel choice 0, each with the dialog's type and tag.
 */
public class ConfirmDialog {
    public interface OnChoiceListener {
        void onChoice(int choice, int type, String tag);
    }

    public final AlertDialog dialog;

    public ConfirmDialog(Context context, String message, String subMessage, final String tag, final int type, final OnChoiceListener listener) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Any button but the positive one reports 0. With a null listener the buttons only
                // close the dialog, and dismissing with back or an outside tap calls no listener.
                if (listener != null) listener.onChoice(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0, type, tag);
            }
        };
        dialog = new AlertDialog.Builder(context)
                .setTitle(message)
                .setMessage(subMessage)
                .setPositiveButton("确定", click)
                .setNegativeButton("取消", click)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
