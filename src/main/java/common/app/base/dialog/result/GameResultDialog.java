/*
 * Builds a non-cancellable result dialog from the dialog_gameresult layout, filling in the title
 * and rate texts and wiring its three buttons. Each button first dismisses the dialog and then
 * calls the matching Listener method, so the listener always acts with the dialog closed. The
 * content is inflated in the constructor, but it is attached to the window and sized to 88% of the
 * screen width only when show is called.
 */
package common.app.base.dialog.result;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

/**
 * The result of a word game: its time (or levels passed) and rate, with the way on: again, next
 * (when nextAction is 1) and back.
 */
public class GameResultDialog {
    public final Dialog dialog;
    public final View contentView;
    public final Listener listener;

    public interface Listener {
        void onAgain();

        void onNext();

        void onBack();
    }

    public GameResultDialog(BaseActivity activity, String title, String rate, int nextAction, Listener listener) {
        this.listener = listener;
        dialog = new Dialog(activity, R.style.DialogTools);
        contentView = View.inflate(activity, R.layout.dialog_gameresult, null);
        ((TextView) contentView.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) contentView.findViewById(R.id.tvRate)).setText(rate);
        Button next = contentView.findViewById(R.id.btNext);
        // Any nextAction other than 1 hides the next button entirely, so onNext can be reached
        // only when the caller passes 1.
        next.setVisibility(nextAction == 1 ? View.VISIBLE : View.GONE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                GameResultDialog.this.listener.onNext();
            }
        });
        contentView.findViewById(R.id.btAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                GameResultDialog.this.listener.onAgain();
            }
        });
        contentView.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                GameResultDialog.this.listener.onBack();
            }
        });
    }

    public void show() {
        // Without a window nothing is set up or shown.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // The width is 0.88 of MainApp.screenWidth truncated to an int, so 1080 px gives 950.
            // The height follows the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back presses and outside taps cannot close the dialog, so the user leaves only
            // through one of the three buttons.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
