// Stand-in for the Heepay SDK's CrashHandler: it becomes the default uncaught-exception handler,
// logs the crash and hands it on to the handler that was there before.
package com.heepay.plugin.exception;

import android.content.Context;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler s_instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler m_previous = null;

    public static CrashHandler getInstance() {
        return s_instance;
    }

    public void init(Context context) {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            m_previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "crash in " + thread.getName(), ex);
        if (m_previous != null) {
            m_previous.uncaughtException(thread, ex);
        }
    }
}
