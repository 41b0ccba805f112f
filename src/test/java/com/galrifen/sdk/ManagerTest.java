/*
 * Runs Robolectric tests that drive the SDK through the Game harness and its server. They cover
 * init waiting for the permission and fetching config, a refused permission, logout, and the role
 * report. Each test builds its own Game, and tearDown stops it.
 */
package com.galrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.pellalix.Game;
import com.pellalix.channelagent.Accessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/** Init, logout and the role report. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    /**
     * Each test must assign it, because tearDown stops it without checking.
     */
    private Game game;

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void initWaitsForThePermissionThenFetchesTheConfigOnce() throws Exception {
        game = new Game(true, 1, 10).launch();
        // Init and Login run before the permission is answered, so Login only shows the
        // init-failure toast.
        Accessor.Singleton().Init();
        Accessor.Singleton().Login();
        assertEquals("初始化失败，请重启游戏", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game.main).getNextStartedActivity().getComponent()); // the permission prompt only

        // Once the permission is granted, init finishes: firstStart.txt appears and the config
        // request carries first_start 1.
        game.init(true);
        assertTrue(new File(game.main.getFilesDir(), "firstStart.txt").exists());
        assertEquals(1, QTUtil.s_isfirstStart);
        assertEquals("1", game.server.requests("config").get(0).get("first_start"));
        // Pay type 10 is open and 20 is not, and real-name auth is on, all taken from the config
        // reply the harness serves.
        assertTrue(QTUtil.getInstance().isOpenPayType(10));
        assertFalse(QTUtil.getInstance().isOpenPayType(20));
        assertEquals(1, QTUtil.s_idAuth);

        // After a restart the flag drops to 0, and the second config request carries it.
        game.restart();
        assertEquals(0, QTUtil.s_isfirstStart);
        assertEquals("0", game.server.requests("config").get(1).get("first_start"));
    }

    @Test
    public void aRefusedPermissionSaysSo() throws Exception {
        // With the permission refused, init shows a toast beginning with 拒绝授权, and Login still
        // only reports the init failure.
        game = new Game(false, 1).launch().init(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("拒绝授权"));
        Accessor.Singleton().Login();
        assertEquals("初始化失败，请重启游戏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutSavesWithoutAutoLoginAndTheGameHearsItOnce() throws Exception {
        game = Game.started(false, 1);
        game.account("player1", "secret1");
        game.login("player1", "secret1");
        // A successful login saves the account with isLogin true.
        assertTrue(QTUtil.getInstance().getUserData(game.main, "player1").isLogin);

        // Logout clears the current user id, tells the game and saves the account again with
        // isLogin false. The second Logout proves that no further event is sent once logged out.
        Accessor.Singleton().Logout();
        assertTrue(game.events.contains("logout "));
        assertEquals("", QTUserData.s_curUserId);
        assertFalse(QTUtil.getInstance().getUserData(game.main, "player1").isLogin);

        Accessor.Singleton().Logout();
        assertEquals(1, Collections.frequency(game.events, "logout "));
    }

    @Test
    public void roleReportReachesTheServer() throws Exception {
        game = Game.started(false, 1);
        game.account("player1", "secret1");
        game.login("player1", "secret1");

        // The report goes out on the HTTP thread, so the test waits until the server has seen
        // exactly one. The Chinese role name also checks that URL encoding survives the round
        // trip.
        QuanTumManager.setUserInfo("s7", "r42", "龙骑士", "12");
        Game.waitFor(() -> game.server.requests("report").size() == 1);
        Map<String, String> report = game.server.requests("report").get(0);
        assertEquals(QTUserData.s_curUserId, report.get("user_id"));
        assertEquals("s7", report.get("server_id"));
        assertEquals("r42", report.get("role_id"));
        assertEquals("龙骑士", report.get("role_name"));
        assertEquals("12", report.get("role_level"));
    }
}
