/*
 * Works on a book selection table, where each row is a LinearLayout child of the row container.
 * Each row is scanned twice: once to find its tallest TextView, then again to raise shorter
 * TextViews to that height. Cells that are not TextViews are skipped in both passes.
 */
package app.ui.common.callbacks;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.jqyytbx.columns.selectBook;

// Gives every TextView in a row the height of the tallest one.
public class RowHeightAligner implements Runnable {
    public final selectBook book;

    public RowHeightAligner(selectBook book) {
        this.book = book;
    }

    @Override
    public void run() {
        for (int i = 0; i < book.rowContainer.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) book.rowContainer.getChildAt(i);
            // Example: cells of 40, 60 and 50 give 60, so the other two are raised to 60. Before
            // layout every height is 0, so nothing changes.
            int maxHeight = 0;
            for (int j = 0; j < row.getChildCount(); j++) {
                if (!(row.getChildAt(j) instanceof TextView)) continue;
                TextView cellText = (TextView) row.getChildAt(j);
                if (cellText.getHeight() > maxHeight) {
                    maxHeight = cellText.getHeight();
                }
            }
            for (int j = 0; j < row.getChildCount(); j++) {
                if (!(row.getChildAt(j) instanceof TextView)) continue;
                TextView tvText = (TextView) row.getChildAt(j);
                LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) tvText.getLayoutParams();
                if (maxHeight > tvText.getHeight()) {
                    layParams.height = maxHeight;
                    tvText.setLayoutParams(layParams);
                    tvText.setHeight(maxHeight);
                }
            }

            // With baseline alignment off, the cells are placed by gravity rather than shifted to
            // share a text baseline.
            row.setBaselineAligned(false);

        }
    }
}
