/*
 * Click listener that consumes clicks on a view and does nothing; the hbMain passed in is not
 * kept.
 */
package app.audio.playback;

import android.view.View;

import com.nordetor.jqyytbx.columns.huiben.hbMain;

// 空实现：吞掉点击事件，无任何逻辑
public class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener(hbMain fragment) {
    }

    @Override
    public void onClick(View v) {
        // 什么都不做
    }
}
