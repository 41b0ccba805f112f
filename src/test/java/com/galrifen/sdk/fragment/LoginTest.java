/*
 * Tests the login screen against a local server that gets two accounts in setUp. It covers the
 * event handed to the game's listener, refusals from the server and from the device, and the
 * auto-login after a restart. It also covers the arrow list of saved accounts and the eye that
 * masks the password.
 */
package com.galrifen.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.pellalix.Game;
import com.zalrelor.axx2lz2.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Game game;

    @Before
    public void setUp() throws Exception {
        // A new server and a cleared account table for each test, with no real-name check and one
        // pay kind.
        game = Game.started(false, 1);
        // The tests expect ids to follow registration order, so player1 is 10001 and player2 is
        // 10002.
        game.account("player1", "secret1");
        game.account("player2", "secret2");
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void loginHandsTheGameTheUserIdAndSession() throws Exception {
        game.login("player2", "secret2");
        // The listener may be called after the success toast, so the test polls for the event.
        Game.waitFor(() -> game.events.size() == 1);
        assertEquals("10002", QTUserData.s_curUserId);
        // The expected event reads "login", the user id, then a 36-character token of hex digits
        // and hyphens. The message argument shows the real event text if it fails.
        assertTrue(game.events.get(0), game.events.get(0).matches("login 10002 [0-9a-f-]{36}"));
    }

    @Test
    public void wrongPasswordUnknownAccountAndEmptyPasswordAreRefused() {
        Activity login = game.openLogin();
        Game.submitLogin(login, "player1", "wrong11");
        // The server refuses each of the first two attempts with its own toast.
        Game.waitToast("密码错误");
        Game.submitLogin(login, "nobody1", "secret1");
        Game.waitToast("帐号不存在");

        // The empty password is refused on the device. The server still has only the two earlier
        // login requests, and the game has received no event.
        Game.submitLogin(login, "player1", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(2, game.server.requests("login").size());
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void afterARestartTheLastAccountIsFilledInAndLogsInByItself() throws Exception {
        // With external storage mounted, a database kept there would appear as the file checked
        // below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game.login("player1", "secret1");
        // The restart clears static state but keeps the saved-account database and the server's
        // accounts and request log.
        game.restart();
        // Saved in the app's own storage, and not as plain text.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "quantumsdk/db/quantum_sdk.db").exists());
        // The stored password field is not the typed text.
        assertNotEquals("secret1", QTUtil.getInstance().getUserData(RuntimeEnvironment.getApplication(), "player1").password);

        Activity login = game.openLogin();
        assertEquals("player1", Game.text(login, R.id.quantum_login_edit_user));
        // The password field shows the plain password, recovered from its stored form.
        assertEquals("secret1", Game.text(login, R.id.quantum_login_edit_password));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertEquals("3秒后自动登录", ((TextView) wait.findViewById(R.id.quantum_wait_text)).getText().toString());
        Game.waitToast("登录成功 ");
        // The server has seen two logins: the one before the restart and the automatic one.
        assertEquals(2, game.server.requests("login").size());

        // Cancelled, the countdown logs nobody in.
        game.restart();
        game.openLogin();
        ShadowDialog.getLatestDialog().findViewById(R.id.quantum_wait_btn_cancel).performClick();
        // Lets both real time and main-looper time pass after the cancel, so any login still
        // scheduled would have run.
        Thread.sleep(2500);
        Game.idleFor(1);
        // Still two: the cancelled countdown sent no third login, and nobody is marked logged in.
        assertEquals(2, game.server.requests("login").size());
        assertFalse(QTUserData.s_isLogin);
    }

    @Test
    public void theArrowListsSavedAccountsToPickAndDelete() throws Exception {
        game.login("player1", "secret1");
        // player2 logs in last, so it heads the saved list.
        Activity login = game.login("player2", "secret2");

        PopupWindow popup = openArrow(login);
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("player2", ((TextView) first.findViewById(R.id.quantum_login_list_user_name)).getText().toString());
        // Picking row 1 fills in both the name and the password of player1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals("player1", Game.text(login, R.id.quantum_login_edit_user));
        assertEquals("secret1", Game.text(login, R.id.quantum_login_edit_password));

        list = (ListView) openArrow(login).getContentView();
        // Row 0 is player2, and its delete button removes only that saved row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.quantum_login_list_dele).performClick();
        assertEquals(1, QTUtil.getInstance().getUserDataList(login).size());
        assertNull(QTUtil.getInstance().getUserData(login, "player2"));
    }

    @Test
    public void theEyeHidesAndShowsThePassword() {
        Activity login = game.openLogin();
        EditText password = login.findViewById(R.id.quantum_login_edit_password);
        // Each click toggles the mask. From a freshly opened screen, the first click masks the
        // password and the second unmasks it.
        Game.click(login, R.id.quantum_login_layout_eye);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        Game.click(login, R.id.quantum_login_layout_eye);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Clicks the arrow and returns the newest popup the application recorded. It fails if no popup
     * was shown.
     */
    private static PopupWindow openArrow(Activity login) {
        Game.click(login, R.id.quantum_login_layout_arrow);
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }
}
