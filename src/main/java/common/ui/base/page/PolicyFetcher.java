/*
 * Shows the given HTML in an alert titled with the app name. The markup is converted with
 * Html.fromHtml in compact mode, and the dialog's single button only closes it.
 */
package common.ui.base.page;

import android.app.AlertDialog;
import android.text.Html;

import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;

/**
 * Shows a document the server sent (the privacy policy, the user licence) as formatted text in a
 * scrolling dialog.
 */
public class PolicyFetcher {
    public final MainActivity activity;
    public final String html;

    public PolicyFetcher(MainActivity activity, String html) {
        this.activity = activity;
        this.html = html;
    }

    public void execute() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT))
                .setPositiveButton("关闭", null)
                .show();
    }
}
