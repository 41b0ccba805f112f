/*
 * Looks up the running app's string resource app_name in its own package and returns its text, or
 * null when no such resource exists or it cannot be loaded.
 */
package com.pellalix.nativeaccess;

import android.content.Context;
import android.content.res.Resources;

import com.pellalix.MainActivity;

public class ApplicationNative {

    public static String getProductName() {
        String name = null;
        Context context = MainActivity.Get().getApplicationContext();
        Resources resources = context.getResources();
        String package_name = MainActivity.Get().getPackageName();
        // getIdentifier gives 0 when nothing matches, so the lookup is skipped and null is
        // returned.
        int id = resources.getIdentifier(package_name + ":string/app_name", null, null);
        if (id != 0) {
            try {
                name = resources.getString(id);
            }
            catch (Resources.NotFoundException nfe) {}
        }
        return name;
    }

}
