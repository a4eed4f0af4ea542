/*
 * Tests of app start against the book data, and of ApiRequestTask's requests. saveBook writes the
 * user id through MainApp.settings and the book id under "CurBook" in the "YSMJFiles" preferences.
 * The other test classes call it before startApp so the app starts as a returning user with a
 * chosen book. The last test runs a local HttpServer and checks the raw body sent in both
 * form-post modes.
 */
package com.nordetor.jqyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import base.net.api.task.ApiRequestTask;

import com.nordetor.jqyytbx.application.MainApp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServerTest extends AppTestBase {

    public static void saveBook(int userId, int bookId) {
        Context context = RuntimeEnvironment.getApplication();
        MainApp.settings.setUserId(context, userId);
        // commit writes synchronously, so the book id is stored before a following startApp reads
        // it.
        context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", bookId).commit();
    }

    @Test
    public void returningUserReachesHomeWithBookAndGrid() {
        saveBook(1024, 12);
        MainActivity main = startApp();
        // Book 12's name and the sub-title are shown in the bar as soon as startApp returns.
        assertEquals("英语 三年级 上册", ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString());
        assertEquals("同步学习", ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString());
        // The cover is stored in the files directory under a name that includes the book id 12.
        assertTrue(new File(MainApp.filesDirPath + "/app/cover_12.jpg").length() > 0);
        waitFor(() -> MainApp.currentBook.unitList != null);
        assertEquals(3, MainApp.currentBook.unitList.size());
        GridView grid = main.findViewById(R.id.gvFunctions);
        // Book 12 yields seven grid items, one of them the rhyme column's title.
        assertEquals(7, grid.getAdapter().getCount());
        assertTrue(texts(main.getWindow().getDecorView()).contains("经典童谣"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llToolbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llGames).getVisibility());
    }

    @Test
    public void unknownBookLeavesHomeWithoutGrid() {
        // Book 99 gets no book data. The app shows a toast, leaves bookName null and gives the
        // grid an empty adapter.
        saveBook(1024, 99);
        MainActivity main = startApp();
        assertEquals("未能获取书本信息，请您重新选书或稍后再试。", ShadowToast.getTextOfLatestToast());
        assertNull(MainApp.currentBook.bookName);
        assertEquals(0, ((GridView) main.findViewById(R.id.gvFunctions)).getAdapter().getCount());
    }

    @Test
    public void refusedRequestShowsItsInfo() {
        MainActivity main = startApp();
        new ApiRequestTask(main).loadAppInfo("7");
        // The refused request's info text is shown as a toast.
        waitFor(() -> "不支持的请求".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void formPostsEndWithTheClosingBoundary() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system choose a free port, read back below through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Bodies are stored in arrival order, so index mode - 1 holds the body sent in that
            // mode.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            for (int mode = 1; mode <= 2; mode++) {
                // A null context is passed, and doInBackground is called directly on the test
                // thread, so each request has finished before its body is checked.
                ApiRequestTask task = new ApiRequestTask(null);
                task.mode = mode;
                task.jsonBody = "{\"funcid\":\"7\"}";
                task.url = "http://localhost:" + server.getAddress().getPort() + "/";
                task.doInBackground(new String[0]);
                // The body must end with CRLF, two dashes, the task's boundary, two more dashes
                // and a final CRLF.
                assertTrue(bodies.get(mode - 1).endsWith("\r\n--" + task.boundary + "--\r\n"));
            }
        } finally {
            server.stop(0);
        }
    }
}
