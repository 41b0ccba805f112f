/*
 * Shares images or web links to WeChat through its OpenSDK. init creates the API object with the
 * app id and registers it. Each share method starts a new thread that downloads its image from the
 * URL, scales a square thumbnail and hands the message to send. send picks the scene and logs
 * whether WeChat accepted the request.
 */
package com.galrifen.sdk.ysdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * 微信分享: state 0 分享到会话, 1 分享到朋友圈
 */
public class WxSharing {
    /**
     * Thumbnails are scaled to this square size whatever the source image's aspect ratio.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * True only when registerApp succeeded in init.
     */
    public static boolean isRegister = false;
    private static IWXAPI s_api = null;

    public static void init(Activity activity, String appId) {
        s_api = WXAPIFactory.createWXAPI(activity, appId, true);
        isRegister = s_api.registerApp(appId);
        Log.i("quantumSdk", "wx registerApp " + appId + ": " + isRegister);
    }

    /**
     * The download runs off the calling thread because Android refuses network access on the main
     * thread. If the image cannot be loaded, nothing is sent and send logs nothing.
     */
    public static void wxSharingImg(Activity activity, final int state, final String imageUrl) {
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = loadBitmap(imageUrl);
                if (bitmap != null) {
                    WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
                    msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
                    send("img", msg, state);
                }
            }
        }).start();
    }

    /**
     * Unlike the image share, a link is still sent when its title image fails to load, just
     * without a thumbnail.
     */
    public static void wxSharingUrl(Activity activity, final int state, final String titleImageUrl, final String title, final String webUrl) {
        new Thread(new Runnable() {
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = webUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                Bitmap bitmap = loadBitmap(titleImageUrl);
                if (bitmap != null) {
                    msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
                }
                send("webpage", msg, state);
            }
        }).start();
    }

    private static Bitmap loadBitmap(String imageUrl) {
        try {
            InputStream in = new URL(imageUrl).openStream();
            // decodeStream returns null for data that is not an image, and callers treat that the
            // same as a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.e("quantumSdk", "wx sharing image fail: " + e.getMessage());
            return null;
        }
    }

    private static void send(String type, WXMediaMessage msg, int state) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type followed by the current milliseconds, which tells successive
        // requests apart.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // Only state 1 selects the timeline; 0 and any other value go to a chat session.
        req.scene = state == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // Without init, s_api is null and this short-circuits to false instead of throwing.
        boolean sent = s_api != null && s_api.sendReq(req);
        Log.i("quantumSdk", "wx sendReq scene " + req.scene + ": " + sent);
    }
}
