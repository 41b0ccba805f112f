/*
 * Shows and hides one floating view, keeping the view, its layout params and the window manager in
 * static fields that every call shares. show builds them on first use or after a removal and then
 * adds the view. removeView detaches the view, destroys it and clears it, so the next show
 * rebuilds everything from the context passed then.
 */
package com.galrifen.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.galrifen.sdk.AVCallFloatView;

public class FloatWindowUtil {
    private static WindowManager.LayoutParams mParams = null;
    private static WindowManager windowManager = null;
    private static AVCallFloatView floatView = null;

    /**
     * True while no view is attached: show clears it and removeView sets it again, which stops
     * show from adding the view twice.
     */
    private static boolean isWindowDismiss=true;

    private static void init(Context context){
        mParams = new WindowManager.LayoutParams();
        if(context instanceof Activity){
            Activity activity = (Activity)context;
            windowManager = activity.getWindowManager();
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }else {
            windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // A context that is not an Activity has no app window to attach to, so the type
            // depends on the API level: API 19 to 21 (for example 20) get TYPE_TOAST, while API 22
            // and up, or below 19, get TYPE_PHONE.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP){
                    mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }else{
                    mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            }else{
                mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        }

        floatView = new AVCallFloatView(context);

        mParams.packageName = context.getPackageName();
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // 浮窗以外区域的触摸事件交给下层 window 处理
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

        mParams.format = PixelFormat.RGBA_8888;
        // With START|TOP gravity, x and y are offsets from the top-left corner, so a 1080x1920
        // screen gives x=1080, y=960 below.
        mParams.gravity = Gravity.START | Gravity.TOP;

        // 初始位置: 屏幕右侧, 垂直居中
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y / 2;

        mParams.x = width;
        mParams.y = height;
    }

    public static void show(Context context){
        if (!isWindowDismiss){
            Log.e("Tag","view is already added here");
            return;
        }

        // Only a null view triggers init, so the params and window manager from the first context
        // stay in use until removeView clears the view.
        if(null==floatView){
            init(context);
        }

        floatView.setParams(mParams);
        floatView.setIsShowing(true);
        isWindowDismiss = false;
        windowManager.addView(floatView,mParams);
    }

   public static void removeView(){
        if(null != floatView){
            floatView.setIsShowing(false);
            isWindowDismiss = true;
            // The view is destroyed before it leaves the window, and nulling it afterwards makes
            // the next show call init again.
            floatView.onDestroy();
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

}
