/*
 * Logs in through Game against the local account server on port 8666 and checks what comes after.
 * An account with no bound phone is offered phone binding on a dialog that counts down and then
 * closes the login screen. Binding with the texted code ends that offer for good. With the
 * real-name check on, an unverified account gets the real-name form, and that form survives being
 * rebuilt from saved state.
 */
package com.galrifen.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import com.galrifen.sdk.QuanTumActivity;
import com.pellalix.Game;
import com.zalrelor.axx2lz2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** What follows a login: the phone-binding offer and the real-name check. */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest {
    /**
     * Each test assigns this, and tearDown stops its server so the next test's Game can start one
     * on the same port.
     */
    private Game game;

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void anAccountWithoutAPhoneIsOfferedBindingThatCountsDownAndCloses() throws Exception {
        // Real-name check off, one pay kind enabled.
        game = Game.started(false, 1);
        game.account("player1", "secret1");
        Activity screen = game.login("player1", "secret1");

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotNull(offer.findViewById(R.id.quantum_bind_tip_text));
        // While the offer is up, the login screen stays open.
        assertFalse(screen.isFinishing());
        // After one second of main-looper time, the cancel button's label starts with 暂不绑定 and has
        // counted down.
        Game.idleFor(1);
        assertTrue(((Button) offer.findViewById(R.id.quantum_cancel_btn)).getText().toString().startsWith("暂不绑定"));
        // Four seconds in all close the offer and finish the screen, with no button pressed.
        Game.idleFor(3);
        assertFalse(offer.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bindingAPhoneWithItsCodeEndsTheOffer() throws Exception {
        game = Game.started(false, 1);
        game.account("player1", "secret1");
        // This phone already belongs to its own account, so binding it to player1 must be refused.
        game.phoneAccount("13800000005", "secret5");
        Activity screen = game.login("player1", "secret1");
        // Confirm opens the binding form, and idleFor(0) runs the main-looper tasks already due.
        ShadowDialog.getLatestDialog().findViewById(R.id.quantum_confirm_btn).performClick();
        Game.idleFor(0);

        // A phone bound to another account is refused.
        bindPhone(screen, "13800000005");
        Game.waitToast("手机号已绑定其它账号，请更换手机号！");
        bindPhone(screen, "13800000006");
        Game.waitToast("绑定成功！");
        assertTrue(screen.isFinishing());

        // Clears the dialog record so the loop below sees only dialogs from the second login.
        ShadowDialog.reset();
        Activity next = game.login("player1", "secret1");
        // No dialog of the second login carries a confirm button, so a bound account gets no offer
        // and its screen finishes at once.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull(shown.findViewById(R.id.quantum_confirm_btn));
        }
        assertTrue(next.isFinishing());
    }

    @Test
    public void anUnverifiedAccountIsAskedItsRealNameOnce() throws Exception {
        // Real-name check on for this server.
        game = Game.started(true, 1);
        game.phoneAccount("13800000007", "secret7");
        Activity first = game.login("13800000007", "secret7");
        assertNotNull(first.findViewById(R.id.edit_real_anth));
        assertFalse(first.isFinishing());

        // Rebuilt from its saved state, as after turning or a process restore, it asks once more.
        Bundle saved = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(first, saved);
        Activity screen = Robolectric.buildActivity(QuanTumActivity.class, first.getIntent()).setup(saved).get();
        assertNotNull(screen.findViewById(R.id.edit_real_anth));
        // The rebuilt screen shows the real-name form again, not the login form.
        assertNull(screen.findViewById(R.id.quantum_login_edit_user));

        // A Latin name is refused before any request is sent.
        Game.type(screen, R.id.edit_real_anth, "Zhang San");
        Game.type(screen, R.id.edit_real_anth_password, "110101199001011234");
        Game.click(screen, R.id.text_submit_auth);
        assertEquals("只能输入汉字", ShadowToast.getTextOfLatestToast());
        Game.type(screen, R.id.edit_real_anth, "张三");
        // Seventeen digits, one short of eighteen, are also refused on the device.
        Game.type(screen, R.id.edit_real_anth_password, "11010119900101123");
        Game.click(screen, R.id.text_submit_auth);
        assertEquals("密码不能小于18位", ShadowToast.getTextOfLatestToast());
        // Both refusals happened on the device, so the server has no real_name request yet.
        assertTrue(game.server.requests("real_name").isEmpty());

        ShadowToast.reset();
        Game.type(screen, R.id.edit_real_anth_password, "110101199001011234");
        Game.click(screen, R.id.text_submit_auth);
        Game.waitToast("提交成功!");
        // Two logins: the one that opened the form and a second one the SDK sends after a
        // successful submit. After that the screen finishes.
        Game.waitFor(() -> game.server.requests("login").size() == 2 && screen.isFinishing());
        assertEquals("张三", game.server.requests("real_name").get(0).get("real_name"));
    }

    /**
     * Types the phone, asks for a code and waits until the server has one for it. It then enters
     * that code and resets toasts before submitting, so the caller's waitToast can only match the
     * answer to this submission.
     */
    private void bindPhone(Activity screen, String phone) {
        Game.type(screen, R.id.quantum_find_password_edit_user, phone);
        Game.click(screen, R.id.quantum_find_password_get_code_btn);
        Game.waitFor(() -> game.server.sentCode(phone) != null);
        Game.type(screen, R.id.quantum_find_password_edit_phone, game.server.sentCode(phone));
        ShadowToast.reset();
        Game.click(screen, R.id.quantum_find_password_btn);
    }
}
