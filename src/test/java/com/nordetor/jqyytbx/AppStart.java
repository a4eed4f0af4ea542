/*
 * Two Robolectric tests that start the app and dump the screen it reaches: one with no saved book,
 * and one after saving a book and waiting for its unit list. show prints the activity and
 * destination, every visible text and those of a showing dialog. It then draws the decor view into
 * a bitmap and saves it as a PNG.
 */
package com.nordetor.jqyytbx;

import com.nordetor.jqyytbx.application.MainApp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the app from its launcher activity, prints the texts of
 * the screen it reaches and writes a PNG of it to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void newUser() throws Exception {
        show("new-user", startApp());
    }

    @Test
    public void returningUser() throws Exception {
        ServerTest.saveBook(1024, 12);
        MainActivity main = startApp();
        waitFor(() -> MainApp.currentBook.unitList != null);
        show("returning-user", main);
    }

    public static void show(String name, MainActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " / " + activity.currentFragment.currentDestination);
        for (String text : texts(root)) System.out.println("  " + text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so its texts are listed
        // only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            for (String text : texts(dialog.getWindow().getDecorView())) System.out.println("    " + text);
        }
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist because it is not created here.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }
}
