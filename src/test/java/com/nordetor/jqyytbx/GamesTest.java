/*
 * Covers the word-matching game reached from Home's 游戏 shortcut: the unit grid with the user's
 * stored rates and times, a full play of one unit through to the result dialog and on to the next
 * unit, and the purchase prompt of a locked unit. openLinkUnits is the way in. tap sends raw touch
 * events, for tiles that respond to touches instead of clicks. tile finds a tile by its word and
 * by which side of the pair it shows.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nordetor.jqyytbx.columns.games.gameHome;
import com.nordetor.jqyytbx.columns.games.gameLink;
import com.nordetor.jqyytbx.columns.games.gameUnit;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class GamesTest extends AppTestBase {

    /** Home's 游戏 shortcut, then 单词连连看, as a user goes; returns once the units are listed. */
    public static gameUnit openLinkUnits(MainActivity main) {
        main.findViewById(R.id.llGames).performClick();
        idle(100);
        gameHome home = (gameHome) main.currentFragment;
        // A click before the layout has a listener would do nothing, so the test waits for one
        // first.
        waitFor(() -> home.linkLinkLayout.hasOnClickListeners());
        home.linkLinkLayout.performClick();
        idle(100);
        gameUnit units = (gameUnit) main.currentFragment;
        waitFor(() -> units.popup == null);
        return units;
    }

    /** Title, rate and time of a unit as the grid shows it. */
    public static List<String> unit(GridView grid, int position) {
        // Builds a fresh cell with getView, so cells that are not on screen can be read too.
        View cell = grid.getAdapter().getView(position, null, grid);
        return List.of(((TextView) cell.findViewById(R.id.tvTitle)).getText().toString(),
                ((TextView) cell.findViewById(R.id.tvRate)).getText().toString(),
                ((TextView) cell.findViewById(R.id.tvTime)).getText().toString());
    }

    public static void tap(View view) {
        // A DOWN followed by an UP at the same moment at (0,0) reaches onTouch listeners, which
        // performClick would bypass.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    public static gameLink.Tile tile(gameLink link, String word, boolean isWord) {
        // Returns the first tile matching both word and side; isWord tells the English tile from
        // its meaning tile. If nothing matches, an AssertionError carrying the word fails the
        // test.
        for (gameLink.Tile tile : link.tiles) {
            if (tile.word.equals(word) && tile.isWord == isWord) return tile;
        }
        throw new AssertionError(word);
    }

    @Test
    public void unitsAreListedWithTheUsersRatesAndTimes() {
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        openLinkUnits(main);
        assertEquals("GameUnit", main.currentFragment.currentDestination);
        GridView grid = main.findViewById(R.id.gvGameUnit);
        assertEquals(3, grid.getAdapter().getCount());
        // Times are shown as minutes'seconds", e.g. 2'5"; units with no result show -- for both
        // rate and time.
        assertEquals(List.of("Unit 1 Hello!", "95%", "2'5\""), unit(grid, 0));
        assertEquals(List.of("Unit 2 Colours", "--", "--"), unit(grid, 1));
        assertEquals("已连过3关", ((TextView) main.findViewById(R.id.tvContinueCount)).getText().toString());
        assertEquals("总正确率92%", ((TextView) main.findViewById(R.id.tvContinueRate)).getText().toString());
    }

    @Test
    public void gamePlayedThroughEndsInResultAndTheUnitShowsIt() {
        // The user id changes from run to run, so the rate read back at the end belongs to this
        // play.
        ServerTest.saveBook(3000 + (int) (System.nanoTime() % 1000), 12);
        MainActivity main = startApp();
        GridView grid = openLinkUnits(main).rootView.findViewById(R.id.gvGameUnit);
        grid.performItemClick(null, 0, 0);
        idle(100);
        gameLink link = (gameLink) main.currentFragment;
        waitFor(() -> link.popup == null);
        // Twelve tiles: six words, each with a word side and a meaning side.
        assertEquals(12, link.tiles.size());

        // 配错：两格都变红，播放错误音，0.5 秒后恢复
        gameLink.Tile hello = tile(link, "hello", true);
        gameLink.Tile hi = tile(link, "hi", false);
        tap(hello.view);
        tap(hi.view);
        assertTrue(main.wrongPlayer.isPlaying());
        // State 4 marks a wrongly paired tile, and it returns to 0 once 600 ms have passed.
        assertEquals(4, hello.state);
        idle(600);
        assertEquals(0, hello.state);
        assertEquals(0, hi.state);

        String[] words = {"hello", "hi", "goodbye", "I", "name", "friend"};
        // Each pair is tapped with 300 ms between the taps, then given 600 ms to vanish: state 5
        // and a null tag on the cell.
        for (String word : words) {
            gameLink.Tile a = tile(link, word, true);
            gameLink.Tile b = tile(link, word, false);
            View cell = a.view;
            tap(a.view);
            idle(300);
            tap(b.view);
            idle(600);
            // 配对的两格消失
            assertEquals(5, a.state);
            assertEquals(5, b.state);
            assertEquals(null, cell.getTag());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String time = ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(time, time.startsWith("用时  0:"));
        // One wrong attempt and six right ones give 6/7 = 85.714…, shown as 85.71%.
        assertEquals("正确率  85.71%", ((TextView) dialog.findViewById(R.id.tvRate)).getText().toString());
        // The seconds after the colon are parsed and rounded so they can be compared with the unit
        // grid later.
        long seconds = Math.round(Double.parseDouble(time.substring(time.indexOf(':') + 1)));

        // 下一单元：第二单元的词
        dialog.findViewById(R.id.btNext).performClick();
        waitFor(() -> link.popup == null);
        assertFalse(dialog.isShowing());
        // Next loads the unit with id 1202, whose words include red.
        assertEquals("1202", app.audio.model.RecordState.unitId);
        assertEquals(12, link.tiles.size());
        tile(link, "red", true);

        // 返回单元列表：第一单元显示刚才上报的成绩
        main.findViewById(R.id.ivBack).performClick();
        idle(100);
        gameUnit units = (gameUnit) main.currentFragment;
        waitFor(() -> units.popup == null);
        GridView list = main.findViewById(R.id.gvGameUnit);
        // The grid shows the rate cut down to 85% and the time as 0' plus the rounded seconds.
        assertEquals(List.of("Unit 1 Hello!", "85%", "0'" + seconds + "\""), unit(list, 0));
    }

    @Test
    public void lockedUnitPromptsPurchase() {
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        GridView grid = openLinkUnits(main).rootView.findViewById(R.id.gvGameUnit);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 is a locked unit. Tapping it must prompt for purchase and keep the grid on
        // screen.
        grid.performItemClick(null, 2, 2);
        idle(100);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, prompt);
        assertTrue(prompt.isShowing());
        assertEquals("本课本尚未激活，激活后可使用全部内容。", String.valueOf(org.robolectric.Shadows.shadowOf(prompt).getMessage()));
        assertEquals("GameUnit", main.currentFragment.currentDestination);
    }
}
