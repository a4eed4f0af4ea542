/*
 * Tests of start-up and the main activity's shell: Home for a new user with no book, the purchase
 * prompt for a book that is not activated, the drawer header, the toolbar exit action, the back
 * key on Home and the advert countdown. Most tests start through startApp.
 * purchasePromptForBookNotActivated sets MainApp.currentBook.bookId itself and builds MainActivity
 * directly, without saveBook. The advert test fills MainApp.settings with a single slot before
 * building Advert.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.HomeFragment;

import app.audio.model.AppSettings;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void newUserStartReachesHomeWithNoBookPrompt() {
        MainActivity main = startApp();
        assertTrue(main.currentFragment instanceof HomeFragment);
        // With no book chosen the activity still lands on Home, with destination "HOME", a prompt
        // dialog showing and the toolbar gone.
        assertEquals("HOME", main.currentFragment.currentDestination);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("您还没有选择课本，请先选择课本。", shadowOf(prompt).getMessage().toString());
        assertEquals(View.GONE, main.findViewById(R.id.llToolbar).getVisibility());
    }

    @Test
    public void purchasePromptForBookNotActivated() {
        // The id must be set before the activity is built so that setup already sees book 12.
        MainApp.currentBook.bookId = 12;
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本课本尚未激活，激活后可使用全部内容。", shadowOf(prompt).getMessage().toString());
        // Pressing the positive button must leave the book not activated.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(MainApp.currentBook.activated);
    }

    @Test
    public void drawerHeaderShowsUserAndBook() {
        MainActivity main = startApp();
        // The user id is set after startup and before the drawer opens; the header must show 1024,
        // so it reflects the id at the time the drawer opens.
        MainApp.settings.setUserId(main, 1024);
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        assertEquals("ID：E1024-B0", ((TextView) main.userIdView).getText().toString());
        // The item is the second entry in the submenu of the drawer menu's second item.
        assertEquals("产品信息", main.navView.getMenu().getItem(1).getSubMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void toolbarExitActionConfirmsAndExits() {
        MainActivity main = startApp();
        // Home's back menu item is titled as an exit action.
        assertEquals("退出", main.backMenuItem.getTitle().toString());
        main.findViewById(R.id.action_menu_back).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(confirm).getMessage().toString());
        // Only the positive button of the confirm dialog finishes the activity.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void thirdBackOnHomeAsksToExit() {
        MainActivity main = startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // before records the latest dialog after the first press, so the final check proves the
        // third press opened a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second press only warns with a toast.
        assertEquals("再按一次返回键将退出程序。", ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm != before && confirm.isShowing());
        // The third press asks for confirmation and does not finish the activity by itself.
        assertFalse(main.isFinishing());
    }

    @Test
    public void tappedAdThatOpensNothingStillLeadsOnWhenTheCountdownEnds() {
        AppSettings.Slot slot = new AppSettings.Slot();
        // One image slot whose tap opens nothing, with AdvTime "1" as the countdown, is the setup
        // for the tap.
        slot.type = 1;
        slot.fileName = "ad.jpg";
        slot.actionType = 1;
        MainApp.settings.slots = new ArrayList<>();
        MainApp.settings.slots.add(slot);
        MainApp.settings.extras.put("AdvTime", "1");
        Advert advert = Robolectric.buildActivity(Advert.class, new Intent().putExtra("hasadv", 1)).setup().get();
        advert.imageView.performClick();
        // Even after the tap the countdown must still end by starting the next activity; the wait
        // fails if nothing is ever started.
        waitFor(() -> shadowOf(advert).getNextStartedActivity() != null);
    }
}
