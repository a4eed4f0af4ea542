/*
 * Base for Robolectric tests. A stub server process starts before the class, and before each test
 * every media source reports an 8 s duration. Helpers start the app, pump the main looper until a
 * condition holds, complete a video view's preparation by hand and collect the visible texts of a
 * view tree.
 */
package com.nordetor.jqyytbx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

/**
 * Runs the app under Robolectric: the device's part (media the players can open) and the way a
 * user starts it, through the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerShadow.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startProcess();
    }

    @Before
    public void registerMedia() {
        // Every data source gets a MediaInfo with an 8000 ms duration and no preparation delay, so
        // players open any path and prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    /** Starts Advert as the launcher does and follows it to the screen it opens. */
    public static MainActivity startApp() {
        ActivityController<Advert> advert = Robolectric.buildActivity(Advert.class).setup();
        // A one-element array lets the lambda store the intent it finds, since lambdas can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // Robolectric records the intent Advert starts instead of launching it, so MainActivity is
        // built here from that intent.
        waitFor(() -> (next[0] = shadowOf(advert.get()).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // A short idle lets work posted during MainActivity's setup run before callers inspect it.
        idle(100);
        return main;
    }

    /** Runs the main looper (and lets the network threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds of 100 ms looper time plus a 25 ms real sleep. That is about 40 s of
        // simulated time and 10 s of wall time before the wait fails.
        for (int i = 0; i < 400; i++) {
            idle(100);
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep gives background threads time, which idling the looper alone does
                // not.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The device's part for a video view (Robolectric plays none): its player has prepared the media. */
    public static android.media.MediaPlayer prepareVideo(android.widget.VideoView view) throws Exception {
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        player.setDataSource(shadowOf(view).getVideoPath());
        player.prepare();
        shadowOf(view).setDuration(player.getDuration());
        // Calls the listener the view registered, as a device would after preparing. The duration
        // is set first, so code in onPrepared can read it.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        return player;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view drops its whole subtree, since isShown also checks every ancestor.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }
}
