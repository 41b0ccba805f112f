package com.pellalix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import accountserver.AccountServer;

import com.alipay.sdk.app.PayTask;
import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.Util.FloatWindowUtil;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.fragment.LoginViewFragment;
import com.galrifen.sdk.ysdk.WxSharing;
import com.heepay.plugin.activity.HeepayPayActivity;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.ChargeData;
import com.pellalix.channelagent.IEventListener;
import com.pellalix.channelagent.LoginData;
import com.pellalix.channelagent.PayData;
import com.pellalix.channelagent.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the engine's part: starts the account-server stand-in, launches MainActivity, listens to
 * the channel agent, runs Init and answers the permission prompt as a user would.
 */
public class Game {
    /**
     * Records requests by path and the codes it sent; the tests read both.
     */
    public final AccountServer server;
    /**
     * Replaced on every launch, so after restart it is the new activity.
     */
    public MainActivity main;
    /**
     * A synchronized list, so the listener's additions and the tests' reads share one lock.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public Game(boolean idAuthOn, int... payTypes) throws Exception {
        // Static state is reset first, so no earlier test's singleton or login survives into this
        // one.
        freshProcess();
        // A new device: no saved accounts.
        new com.galrifen.sdk.Util.QTSQLiteHelper(RuntimeEnvironment.getApplication()).clearData();
        // The port is fixed and used by the account helpers and tests, so a server must be stopped
        // before another starts.
        server = AccountServer.start(8666, idAuthOn, payTypes);
    }

    /** Launches MainActivity and sets the listener, as the engine does at its start. */
    public Game launch() {
        // setup runs create, start and resume, as a launched game would.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Accessor.Singleton().SetEventListener(new IEventListener() {
            // The login line holds the account id and token separated by spaces, the shape the
            // login tests match.
            public void onLogin(LoginData d) { events.add("login " + d.GetAccountId() + " " + d.GetToken()); }
            public void onLogout(String json) { events.add("logout " + json); }
            public void onCharge(ChargeData d) { events.add("charge"); }
            public void onPay(PayData d) { events.add("pay"); }
            public void onInit(String msg) { events.add("init " + msg); }
            public void onRequestExit() { events.add("exit"); }
            public void onRefreshUserInfo(UserInfo u) { events.add("userinfo"); }
        });
        return this;
    }

    /** Init, then the permission prompt answered; waits for the SDK config. */
    public Game init(boolean grant) {
        // The server's request log survives restart, so the wait below compares against this count
        // to see a new config request.
        int configs = server.requests("config").size();
        Accessor.Singleton().Init();
        // The prompt is answered only if Init asked for a permission. A grant first goes into the
        // application shadow, so later permission checks also see it.
        if (shadowOf(main).getLastRequestedPermission() != null) {
            if (grant) {
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            }
            main.onRequestPermissionsResult(0, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                    new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        // Waits only after a grant, for a new config request and at least one pay kind loaded. A
        // denial returns straight away.
        if (grant) {
            waitFor(() -> server.requests("config").size() > configs && QTUtil.getInstance().getPayTypeSize() > 0);
        }
        return this;
    }

    public static Game started(boolean idAuthOn, int... payTypes) throws Exception {
        return new Game(idAuthOn, payTypes).launch().init(true);
    }

    /** The screen the SDK opened last (login, pay or web pay), created and shown. */
    public <T extends Activity> T opened(Class<T> cls) {
        // Takes the next activity started from MainActivity and fails unless it is the expected
        // class, then creates and shows it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("not started: " + cls.getName() + ", got " + intent);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public Activity openLogin() {
        Accessor.Singleton().Login();
        return opened(com.galrifen.sdk.QuanTumActivity.class);
    }

    /** Types into the login screen and submits; waits for the answer's toast. */
    public static void submitLogin(Activity login, String user, String password) {
        // Clears earlier toasts so the caller's waitToast matches only this attempt's answer; this
        // method itself returns without waiting.
        ShadowToast.reset();
        type(login, com.zalrelor.axx2lz2.R.id.quantum_login_edit_user, user);
        type(login, com.zalrelor.axx2lz2.R.id.quantum_login_edit_password, password);
        click(login, com.zalrelor.axx2lz2.R.id.quantum_login_btn_submit);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view fails with its id in hex, not a NullPointerException.
        if (view == null) {
            throw new AssertionError("no view " + Integer.toHexString(id));
        }
        view.performClick();
        // Runs the main-looper tasks the click posted, so its immediate effects are visible on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void waitFor(BooleanSupplier done) {
        // Polls every 10 ms of real time for up to 8000 ms, idling the main looper each round. A
        // timeout reports the latest toast.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until a toast with this text has shown. */
    public static void waitToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    public static void idleFor(int seconds) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due, such as
        // countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The app started anew: static state fresh, saved files and the stand-in's accounts kept. */
    public Game restart() throws Exception {
        // Toasts are also reset, so checks after the restart see only new ones.
        freshProcess();
        ShadowToast.reset();
        return launch().init(true);
    }

    /** An account made on the stand-in by user-name registration. */
    public void account(String user, String password) throws Exception {
        // Plain GET with the name and password unencoded in the query. Opening and closing the
        // stream sends the request and drops the body.
        new java.net.URL("http://127.0.0.1:8666/register?app_id=t&code=&user_name=" + user + "&password=" + password).openStream().close();
    }

    /** An account registered with the code the stand-in sends to its phone. */
    public void phoneAccount(String phone, String password) throws Exception {
        // The server must first send a code for the phone, and the register call then passes that
        // code back.
        new java.net.URL("http://127.0.0.1:8666/send_code?app_id=t&type=register&phone=" + phone + "&user_name=" + phone).openStream().close();
        new java.net.URL("http://127.0.0.1:8666/register?app_id=t&user_name=" + phone + "&password=" + password
                + "&code=" + server.sentCode(phone)).openStream().close();
    }

    /** The game's Pay call; returns the pay screen it opens. */
    public Activity pay(double money, String goods, String orderId) {
        com.pellalix.channelagent.PayRequest request = new com.pellalix.channelagent.PayRequest();
        request.SetMoneyAmount(money);
        request.SetProductName(goods);
        request.SetOrderId(orderId);
        Accessor.Singleton().Pay(request);
        // Pay opens the same activity class as login.
        return opened(com.galrifen.sdk.QuanTumActivity.class);
    }

    /** Logs in through the login screen; returns the screen. */
    public Activity login(String user, String password) throws Exception {
        Activity login = openLogin();
        submitLogin(login, user, password);
        waitToast("登录成功 ");
        return login;
    }

    public void stop() {
        server.stop();
    }

    /** The app's static state as a new process has it; saved files stay. */
    public static void freshProcess() throws Exception {
        // The null singleton makes Accessor.Singleton() build a new one.
        setStatic(Accessor.class, "s_Singleton", null);
        setStatic(MainActivity.class, "s_instance", null);
        ((List<?>) getStatic(MainActivity.class, "s_listeners")).clear();
        setStatic(QuanTumManager.class, "s_isInit", false);
        setStatic(QuanTumManager.class, "s_loginCallback", null);
        setStatic(QuanTumManager.class, "s_logoutCallback", null);
        setStatic(QuanTumManager.class, "m_activity", null);
        setStatic(QTUtil.class, "s_httpHandler", null);
        ((List<?>) getStatic(QTUtil.class, "s_payTypes")).clear();
        QTUtil.s_isfirstStart = 0;
        QTUtil.s_idAuth = 0;
        QTUserData.s_curUserName = "";
        QTUserData.s_curPassword = "";
        QTUserData.s_curUserId = "";
        QTUserData.s_isLogin = false;
        QTUserData.s_isRegister = false;
        LoginViewFragment.s_loginFragment = null;
        WxSharing.isRegister = false;
        setStatic(FloatWindowUtil.class, "floatView", null);
        setStatic(FloatWindowUtil.class, "isWindowDismiss", true);
        // Pay results return to their defaults, which the pay tests read as cancelled or failed.
        PayTask.s_resultStatus = "6001";
        HeepayPayActivity.s_respCode = "-1";
        IpaynowPlugin.s_respCode = "02";
    }

    /**
     * setAccessible reaches private fields, and the null target means the field must be static.
     */
    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
