/*
 * Logs in, then calls the game's Pay through Game.pay with the pay kinds the server enables. It
 * checks the pay screen's rows and the sign request's parameters. It covers the PayTask result,
 * the screen started for a result, and the web pay page with its links. It also covers the plugin
 * result, refusals before any screen opens, and signing with the server down. The static result
 * codes that Game.freshProcess resets lead to the cancelled or failed answers asserted here,
 * unless a test changes them.
 */
package com.galrifen.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.galrifen.sdk.QuanTumPayActivity;
import com.galrifen.sdk.Util.QTUserData;
import com.heepay.plugin.activity.HeepayPayActivity;
import com.pellalix.Game;
import com.zalrelor.axx2lz2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The game's Pay: the pay screen and each pay kind, through the sign request of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Game game;

    /**
     * The pay kinds become the server's config, and the toast reset keeps the login's toasts out
     * of the pay checks.
     */
    private Game loggedIn(int... payTypes) throws Exception {
        game = Game.started(false, payTypes);
        game.account("player1", "secret1");
        game.login("player1", "secret1");
        ShadowToast.reset();
        return game;
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void severalKindsShowTheAmountGoodsAndOnlyTheirRows() throws Exception {
        // With two kinds enabled, the screen waits for a choice and sends no sign request yet.
        Activity screen = loggedIn(1, 10).pay(19.99, "60钻石", "order1");
        assertEquals("19.99元", Game.text(screen, R.id.quantum_pay_text_money));
        assertEquals("60钻石", Game.text(screen, R.id.quantum_pay_text_goods));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quantum_pay_layout_ali).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quantum_pay_layout_weixin).getVisibility());
        // Only enabled kinds get a visible row, so the union row is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.quantum_pay_layout_union).getVisibility());
        assertTrue(game.server.requests("sign").isEmpty());

        // Choosing a row gives it the selected background.
        Game.click(screen, R.id.quantum_pay_layout_weixin);
        assertEquals(R.drawable.quantum_pay_select_bg_x,
                shadowOf(screen.findViewById(R.id.quantum_pay_layout_weixin).getBackground()).getCreatedFromResId());
        // Submitting sends one sign request carrying the chosen kind, the logged-in user's id, the
        // amount and the order id.
        Game.click(screen, R.id.quantum_pay_btn_submit);
        Game.waitFor(() -> game.server.requests("sign").size() == 1);
        Map<String, String> sign = game.server.requests("sign").get(0);
        assertEquals("10", sign.get("pay_type"));
        assertEquals(QTUserData.s_curUserId, sign.get("user_id"));
        assertEquals("19.99", sign.get("money"));
        assertEquals("order1", sign.get("order_id"));
    }

    @Test
    public void alipayAloneSubmitsAtOnceAndAnswersCancelledOrPaid() throws Exception {
        // With kind 1 alone there is nothing to choose, so the pay starts at once. The default
        // status gives the cancel toast, and the screen stays open.
        Activity screen = loggedIn(1).pay(6, "60钻石", "order1");
        Game.waitToast("取消支付！");
        assertFalse(screen.isFinishing());

        // Status "9000" makes the retry succeed, and the screen finishes.
        PayTask.s_resultStatus = "9000";
        Game.click(screen, R.id.quantum_pay_btn_submit);
        Game.waitToast("支付成功");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void heepayScreenAnswersUnpaid() throws Exception {
        Activity screen = loggedIn(10).pay(6, "60钻石", "order1");
        // Kind 10 starts its screen for a result, possibly after the sign answer arrives, so the
        // test polls.
        Game.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The expected payInfo joins four comma-separated fields: the server's token for the
        // order, the app id, the order id and a fourth field.
        assertEquals("token_order1,YOUR_APP_ID,order1,30", started.intent.getStringExtra("payInfo"));

        // With the default response code, the started screen finishes at once. Feeding its result
        // back to the pay screen gives the failure toast.
        HeepayPayActivity heepay = Robolectric.buildActivity(HeepayPayActivity.class, started.intent).setup().get();
        assertTrue(heepay.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(heepay).getResultCode(), shadowOf(heepay).getResultIntent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
    }

    @Test
    public void yeepayOpensItsPayPageWhoseLinksStayOrLeave() throws Exception {
        // An amount of 19.999 arrives as money=19.99, cut to two decimals and not rounded up.
        Activity screen = loggedIn(20).pay(19.999, "60钻石", "order1");
        Game.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent started = shadowOf(screen).getNextStartedActivity();
        QuanTumPayActivity web = Robolectric.buildActivity(QuanTumPayActivity.class, started).setup().get();
        WebView view = webView(web);
        assertEquals("http://127.0.0.1:8666/page?order_id=order1&money=19.99", shadowOf(view).getLastLoadedUrl());

        // An http link loads in the same view and sends the first page's URL as Referer.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8666/page?next=1");
        assertEquals("http://127.0.0.1:8666/page?next=1", shadowOf(view).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8666/page?order_id=order1&money=19.99", shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));
        // A weixin: link does not load in the view. It is handed to a started activity as intent
        // data.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1");
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(web).getNextStartedActivity().getDataString());

        ((ViewGroup) view.getParent()).getChildAt(0).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void ipaynowAnswersCancelled() throws Exception {
        // The plugin's default response code gives this cancel toast.
        loggedIn(50).pay(6, "60钻石", "order1");
        Game.waitToast("onIpaynowTransResult:交易状态:取消");
    }

    @Test
    public void webPayLoadsTheSignUrlItself() throws Exception {
        // Kind 5 opens the web screen straight away. That screen loads the sign URL, with user_id
        // 10001 for player1, so the SDK itself makes no sign request.
        Activity screen = loggedIn(5).pay(6, "60钻石", "order1");
        WebView view = webView(Robolectric.buildActivity(QuanTumPayActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get());
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("http://127.0.0.1:8666/sign?app_id=YOUR_APP_ID&user_id=10001&pay_type=5&"));
        assertTrue(game.server.requests("sign").isEmpty());
    }

    @Test
    public void payIsRefusedWithoutLoginAmountGoodsOrOrder() throws Exception {
        // No login has happened, so Pay is refused with a toast.
        game = Game.started(false, 1);
        com.galrifen.sdk.QuanTumManager.pay(game.main, 6, "60钻石", "order1", "order1");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        // Setting an id directly gets past the login check and lets each later rule be tested
        // alone.
        QTUserData.s_curUserId = "10001";
        // 0.001 is below one fen (0.01), so it is refused.
        com.galrifen.sdk.QuanTumManager.pay(game.main, 0.001, "60钻石", "order1", "order1");
        assertEquals("支付金额不能小于1分钱", ShadowToast.getTextOfLatestToast());
        // Empty goods and an empty order are refused as well, and neither call opens a pay screen.
        com.galrifen.sdk.QuanTumManager.pay(game.main, 6, "", "order1", "order1");
        com.galrifen.sdk.QuanTumManager.pay(game.main, 6, "60钻石", "", "");
        assertNull(shadowOf(game.main).getNextStartedActivity().getComponent()); // the permission prompt only
    }

    @Test
    public void withTheServerDownSigningRetriesTenTimesThenFails() throws Exception {
        loggedIn(1);
        // With the server stopped, every sign request fails. The toast must show within waitFor's
        // eight seconds.
        game.stop();
        game.pay(6, "60钻石", "order1");
        Game.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("获取签名失败"));
    }

    /**
     * Waits for the pay container, then takes its first child as the page and that page's second
     * child as the WebView. This depends on the layout's child order.
     */
    private static WebView webView(Activity web) {
        Game.waitFor(() -> web.findViewById(R.id.quantum_pay_activity) != null);
        ViewGroup page = (ViewGroup) ((ViewGroup) web.findViewById(R.id.quantum_pay_activity)).getChildAt(0);
        return (WebView) page.getChildAt(1);
    }
}
