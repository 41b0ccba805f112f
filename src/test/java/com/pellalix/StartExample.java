/*
 * Runs the start-up and login flow once and prints what each step leaves behind instead of
 * asserting on it. The output shows the channel picked, the permission Init asks for, the config
 * calls the game sent, the login screen's texts, the toast, and the events the game received
 * before and after a back key.
 */
package com.pellalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.pellalix.channelagent.Accessor;
import com.pellalix.nativeaccess.ApplicationNative;
import com.zalrelor.axx2lz2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the engine's part under Robolectric. It starts the account-server stand-in
 * with one account, launches MainActivity, prints what the game hears, runs Init, grants the
 * permission, opens the login screen and logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Game game = new Game(false, 1, 10, 20).launch();
        try {
            System.out.println("channel: " + Accessor.Singleton().getClass().getName() + " (" + Accessor.Singleton().AgentId() + ")");
            System.out.println("product name: " + ApplicationNative.getProductName());
            game.init(true);
            // Index 0 is read directly, so this line throws if Init did not request any permission
            // through the activity.
            System.out.println("permission asked: " + shadowOf(game.main).getLastRequestedPermission().requestedPermissions[0]);
            System.out.println("config requests: " + game.server.requests("config"));

            // The account is registered over plain HTTP rather than through the app, with an empty
            // code so no verification code has to be fetched first; the login below submits the
            // same name and password.
            java.net.URL register = new java.net.URL("http://127.0.0.1:8666/register?app_id=x&user_name=player1&password=secret1&code=");
            System.out.println("account made on the stand-in: " + new String(register.openStream().readAllBytes()));

            Activity login = game.openLogin();
            System.out.println("login screen shows: user=[" + Game.text(login, R.id.quantum_login_edit_user) + "] password=["
                    + Game.text(login, R.id.quantum_login_edit_password) + "] button=[" + Game.text(login, R.id.quantum_login_btn_submit) + "]");
            Game.submitLogin(login, "player1", "secret1");
            Game.waitToast("登录成功 ");
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Printing right after the toast could show an empty list, so events is polled until
            // it holds an entry.
            Game.waitFor(() -> !game.events.isEmpty());
            System.out.println("the game heard: " + game.events);

            // As StartTest checks, the back key is consumed and adds exit to events, so the next
            // print should end with exit.
            game.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            System.out.println("after the back key the game heard: " + game.events);
        } finally {
            game.stop();
        }
    }
}
