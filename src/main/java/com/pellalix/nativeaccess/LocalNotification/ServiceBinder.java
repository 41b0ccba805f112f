/*
 * Takes a list from a bound client: reads one parcelable per transaction, ignoring code and flags,
 * replaces the service's list, arms it through recivedData, saves it, and always reports the
 * transaction as handled.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.os.Binder;
import android.os.Parcel;
import android.util.Log;

public class ServiceBinder extends Binder {
    private LocalNotificationServer server;
    public ServiceBinder(LocalNotificationServer mserver){
        server=mserver;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags){
        Log.d("localnoti","onTransact");

        DataParcelable mdata= data.readParcelable(DataParcelable.class.getClassLoader());

        server.data=mdata.data;

        server.recivedData();
        server.saveAllData();

        return true;
    }

}
