/*
 * Tests the screens reached from the login screen against a local server where player1 already
 * exists. Phone registration sends an SMS code, saves one picture and logs in. Registration is
 * refused for a wrong code, a taken name or an unchecked agreement. The agreement page has two
 * ways back. User-name and fast registration each log the new account in. Modify password checks
 * the old password, and find password sets a new one with the texted code.
 */
package com.galrifen.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.galrifen.sdk.Util.QTUserData;
import com.pellalix.Game;
import com.zalrelor.axx2lz2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Register, the agreement, modify password and find password: the screens off the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {
    /**
     * Every test starts a new server and opens the login screen here, and tearDown stops the
     * server.
     */
    private Game game;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        game = Game.started(false, 1);
        game.account("player1", "secret1");
        screen = game.openLogin();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void phoneRegistrationWithTheSmsCodeSavesAPictureAndLogsIn() {
        Game.click(screen, R.id.quantum_login_btn_register);
        // The register screen opens in phone mode: the phone-mode label shows and the switch to
        // phone mode is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_phone_register).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.quantum_phone_register_btn).getVisibility());
        Game.type(screen, R.id.quantum_register_edit_user, "13800000001");
        Game.type(screen, R.id.quantum_register_edit_password, "secret9");
        Game.click(screen, R.id.quantum_register_get_code_btn);
        Game.waitFor(() -> game.server.sentCode("13800000001") != null);
        // Two seconds after the code is sent, the code button is disabled and its label is
        // counting down to a new request.
        Game.idleFor(2);
        assertFalse(screen.findViewById(R.id.quantum_register_get_code_btn).isEnabled());
        assertTrue(Game.text(screen, R.id.quantum_register_get_code_btn).endsWith("后重新获取"));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Counts the pictures already there, or 0 if the folder is missing, so exactly one new
        // file can be checked later.
        int saved = pictures.exists() ? pictures.list().length : 0;
        Game.type(screen, R.id.quantum_register_edit_phone, game.server.sentCode("13800000001"));
        Game.click(screen, R.id.quantum_register_btn_register);
        Game.waitToast("注册成功!");
        // One second of looper time lets the post-registration login run.
        Game.idleFor(1);
        Game.waitFor(() -> game.events.size() == 1);
        // Two toasts: "注册成功!" and then "注册成功" without the mark.
        assertTrue(ShadowToast.showedToast("注册成功"));
        assertEquals(saved + 1, pictures.list().length);
        assertTrue(game.events.get(0).startsWith("login " + QTUserData.s_curUserId + " "));
        // The account was registered with its phone, so no binding dialog holds the screen open.
        assertTrue(screen.isFinishing()); // the phone is bound: no binding dialog
    }

    @Test
    public void registrationRefusesAWrongCodeATakenNameAndNoAgreement() {
        Game.click(screen, R.id.quantum_login_btn_register);
        Game.type(screen, R.id.quantum_register_edit_user, "13800000002");
        Game.type(screen, R.id.quantum_register_edit_password, "secret9");
        // The code "000000" was never sent to this phone, so the server refuses it.
        Game.type(screen, R.id.quantum_register_edit_phone, "000000");
        Game.click(screen, R.id.quantum_register_btn_register);
        Game.waitToast("注册失败:验证码错误");

        Game.click(screen, R.id.quantum_user_register_btn);
        // User-name mode hides the code row. player1 then fails because setUp already registered
        // it.
        assertEquals(View.GONE, screen.findViewById(R.id.quantum_register_phone).getVisibility());
        Game.type(screen, R.id.quantum_register_edit_user, "player1");
        Game.click(screen, R.id.quantum_register_btn_register);
        Game.waitToast("帐号已存在");

        ShadowToast.reset();
        // The agreement box starts checked, and this click unchecks it. The refusal then happens
        // on the device.
        Game.click(screen, R.id.check_agree_intnet_agreement);
        Game.click(screen, R.id.quantum_register_btn_register);
        assertEquals("您必须同意网络服务协议", ShadowToast.getTextOfLatestToast());
        assertEquals(3, game.server.requests("register").size()); // setUp's, the wrong code's and the taken name's
    }

    @Test
    public void theAgreementOpensAndBothItsButtonsComeBack() {
        Game.click(screen, R.id.quantum_login_btn_register);
        // Runs the same round trip twice, once with the back button and once with the close
        // button. Each must return to the register form.
        for (int button : new int[] {R.id.image_go_back, R.id.image_go_close}) {
            Game.click(screen, R.id.agree_internet_agreement);
            assertEquals("网络服务协议", Game.text(screen, R.id.protocal_content_title));
            Game.click(screen, button);
            assertNotNull(screen.findViewById(R.id.quantum_register_btn_register));
        }
    }

    @Test
    public void userNameRegistrationMakesAnAccountThatLogsIn() {
        Game.click(screen, R.id.quantum_login_btn_register);
        Game.click(screen, R.id.quantum_user_register_btn);
        Game.type(screen, R.id.quantum_register_edit_user, "player7");
        Game.type(screen, R.id.quantum_register_edit_password, "secret7");
        Game.click(screen, R.id.quantum_register_btn_register);
        Game.waitToast("注册成功!");
        Game.idleFor(1);
        Game.waitToast("登录成功 ");
        // setUp made no login, so the first login request is the new account's.
        assertEquals("player7", game.server.requests("login").get(0).get("user_name"));
    }

    @Test
    public void fastRegistrationFillsInAGeneratedNameAndLogsIn() {
        Game.click(screen, R.id.quantum_login_text_fast_register);
        String name = Game.text(screen, R.id.quantum_register_edit_user);
        assertTrue(name, name.matches("y[0-9]{7}"));
        Game.type(screen, R.id.quantum_register_edit_password, "secret8");
        Game.click(screen, R.id.quantum_register_btn_register);
        // Two registrations: setUp's and the fast one.
        Game.waitFor(() -> game.server.requests("register").size() == 2);
        Game.idleFor(1);
        Game.waitToast("登录成功 ");
        assertEquals(name, game.server.requests("login").get(0).get("user_name"));
    }

    @Test
    public void modifyPasswordChecksTheOldOneAndTheNewOneLogsIn() {
        Game.click(screen, R.id.quantum_login_text_modify_password);
        Game.type(screen, R.id.quantum_modify_edit_user, "player1");
        Game.type(screen, R.id.quantum_modify_edit_old_password, "secret1");
        Game.type(screen, R.id.quantum_modify_edit_new_password, "secret1");
        // An unchanged password is refused on the device before any request.
        Game.click(screen, R.id.quantum_modify_btn_submit);
        assertEquals("新密码不能和旧密码相同！", ShadowToast.getTextOfLatestToast());

        Game.type(screen, R.id.quantum_modify_edit_old_password, "wrong11");
        Game.type(screen, R.id.quantum_modify_edit_new_password, "newpass1");
        Game.click(screen, R.id.quantum_modify_btn_submit);
        // The server checks the old password and refuses "wrong11".
        Game.waitToast("原密码错误");

        // The new password field still holds newpass1, so only the old one needs retyping.
        Game.type(screen, R.id.quantum_modify_edit_old_password, "secret1");
        Game.click(screen, R.id.quantum_modify_btn_submit);
        Game.waitToast("修改密码成功！");
        Game.submitLogin(screen, "player1", "newpass1");
        Game.waitToast("登录成功 ");
    }

    @Test
    public void findPasswordByPhoneCodeSetsANewPassword() throws Exception {
        game.phoneAccount("13800000003", "secret3");
        Game.click(screen, R.id.quantum_login_find_password);
        Game.type(screen, R.id.quantum_find_password_edit_phone, "13800000003");
        Game.type(screen, R.id.quantum_find_password_edit_password, "newpass3");
        Game.click(screen, R.id.quantum_find_password_get_code_btn);
        // Two code requests: the one phoneAccount made and this one.
        Game.waitFor(() -> game.server.requests("send_code").size() == 2);
        Game.type(screen, R.id.quantum_find_password_edit_code, game.server.sentCode("13800000003"));
        Game.click(screen, R.id.quantum_find_password_btn);
        Game.waitToast("修改密码成功！");

        Game.submitLogin(screen, "13800000003", "newpass3");
        Game.waitToast("登录成功 ");
    }
}
