/*
 * Starts the notification service with an intent carrying no list and no flag, so the service only
 * loads its state if newly created and then saves it.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBR extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("localnoti","NotificationBR");

        Intent mintent=new Intent(context,LocalNotificationServer.class);
        context.startService(mintent);
    }

}
