/*
 * Runs Robolectric tests with native graphics for the WeChat share paths and the float ball. The
 * share test serves a red PNG from a local HTTP server, triggers an image share and a link share
 * through QuanTumManager, and waits for the log line naming each scene. The float test shows the
 * ball twice and checks that one window was added at the right edge, halfway down. It then drags
 * the ball and removes it.
 */
package com.galrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galrifen.sdk.Util.FloatWindowUtil;
import com.pellalix.Game;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** WeChat share on the real OpenSDK, and the float ball. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndFloatTest {
    private Game game;
    /**
     * Started only by the share test; tearDown stops it when present.
     */
    private HttpServer images;

    @After
    public void tearDown() {
        game.stop();
        if (images != null) {
            images.stop(0);
        }
    }

    @Test
    public void sharesFetchTheImageAndHandWeChatARequestForTheScene() throws Exception {
        game = Game.started(false, 1);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger fetched = new AtomicInteger();
        // Port 0 asks the system for a free port, which is read back to build the URL.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/share.png", exchange -> {
            // Counting fetches proves that each share downloaded the image exactly once.
            fetched.incrementAndGet();
            // Sending the exact length lets the client read the whole PNG.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/share.png";

        QuanTumManager.wx_sharing_appid = "wx0123456789";
        QuanTumManager.wx_sharing_img = url;
        QuanTumManager.wxSharingImg(1);
        // Sharing runs on its own thread, so the test waits for send's log line. The logged scene
        // is the OpenSDK constant, 1 for the timeline.
        Game.waitFor(() -> logged("wx sendReq scene 1"));
        assertEquals(1, fetched.get());

        QuanTumManager.wx_sharing_title = "来玩";
        QuanTumManager.wx_sharing_title_img = url;
        QuanTumManager.wx_sharing_web_url = "http://127.0.0.1/game";
        // State 0 picks the chat session, logged as scene 0, and the title image is fetched a
        // second time.
        QuanTumManager.wxSharingUrl(0);
        Game.waitFor(() -> logged("wx sendReq scene 0"));
        assertEquals(2, fetched.get());
    }

    @Test
    public void theFloatBallShowsOnceAtTheRightEdgeMovesWhenDraggedAndGoes() throws Exception {
        game = new Game(false, 1).launch();
        WindowManager windows = game.main.getWindowManager();
        int before = views(windows).size();
        FloatWindowUtil.show(game.main);
        // A second show must not add another window.
        FloatWindowUtil.show(game.main);
        List<View> shown = views(windows);
        assertEquals(before + 1, shown.size());
        // The newest view added to the window manager is the ball.
        View ball = shown.get(shown.size() - 1);
        assertTrue(ball instanceof AVCallFloatView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        Point size = new Point();
        windows.getDefaultDisplay().getSize(size);
        // The ball starts at the display width for x and half the display height for y.
        assertEquals(size.x, params.x);
        assertEquals(size.y / 2, params.y);

        long t = SystemClock.uptimeMillis();
        // The down at (100,100) sets the last position, then the move to (80,130) shifts x by 80 -
        // 100 = -20 and y by 130 - 100 = +30.
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 130, 0));
        assertEquals(size.x - 20, params.x);
        assertEquals(size.y / 2 + 30, params.y);

        FloatWindowUtil.removeView();
        // Removing the ball takes the window count back to where it began.
        assertEquals(before, views(windows).size());
    }

    private static List<View> views(WindowManager windows) {
        // Robolectric's shadow lists the views currently added to this window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /**
     * True once any quantumSdk log message starts with the text, so "wx sendReq scene 1" matches
     * whether WeChat accepted the request or not.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("quantumSdk")) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
