/*
 * Shows the float_window_layout resource as a view that follows the finger. Each move event shifts
 * the window layout params handed in through setParams by the raw-coordinate distance since the
 * previous event, then pushes them to the window manager. A drag only has an effect once params
 * are set and setIsShowing(true) has been called. onDestroy drops the params, so later moves do
 * nothing.
 */
package com.galrifen.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galrifen.sdk.Util.ResId;

/**
 * The float ball: dragging it moves its window through the params FloatWindowUtil hands in.
 */
public class AVCallFloatView extends FrameLayout {
    private WindowManager m_windowManager;
    private WindowManager.LayoutParams m_params = null;
    private boolean m_isShowing = false;
    private float m_lastX;
    private float m_lastY;

    public AVCallFloatView(Context context) {
        super(context);
        m_windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // ResId is given the package name before the layout id is looked up through it.
        ResId.init(context.getPackageName());
        LayoutInflater.from(context).inflate(ResId.getResId("layout", "float_window_layout"), this);
    }

    public void setParams(WindowManager.LayoutParams params) {
        m_params = params;
    }

    public void setIsShowing(boolean isShowing) {
        m_isShowing = isShowing;
    }

    public void onDestroy() {
        m_params = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and up events move nothing, but they still record the position below, so the first
        // move of a drag is measured from where the finger landed. For example, a down at
        // (100,100) and then a move to (80,130) shift x by -20 and y by +30.
        if (event.getAction() == MotionEvent.ACTION_MOVE && m_isShowing && m_params != null) {
            m_params.x += (int) (event.getRawX() - m_lastX);
            m_params.y += (int) (event.getRawY() - m_lastY);
            m_windowManager.updateViewLayout(this, m_params);
        }
        m_lastX = event.getRawX();
        m_lastY = event.getRawY();
        // Returning true claims the gesture at ACTION_DOWN, so the view keeps receiving the move
        // events that follow.
        return true;
    }
}
