/*
 * Delivers a notification list to the bound service as one-way binder transactions. A list set in
 * data before binding is sent as soon as the connection is made; later lists go through sendData
 * once the binder is stored. The transaction code starts at 1 and goes up after each successful
 * send, and ServiceBinder ignores it.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

public class MyServiceConnection implements ServiceConnection{
    public DataParcelable data=null;
    private IBinder iBinder;
    private int code=1;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder miBinder) {
        //建立连接后 发送数据
        Log.d("localnoti","onServiceConnected");

        iBinder=miBinder;

        if(data!=null){
            Parcel parcel=Parcel.obtain();
            // The list is sent as a parcelable so that ServiceBinder can read it back with
            // readParcelable.
            parcel.writeParcelable(data, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

            try{
                // FLAG_ONEWAY returns without waiting for the service, so no reply parcel is
                // needed.
                miBinder.transact(code,parcel,null, IBinder.FLAG_ONEWAY);
                code++;
            }catch (RemoteException e){
                Log.d("localnoti","romoteException");
            }
            parcel.recycle();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d("localnoti","onServiceDisconnected");
    }

    public void sendData(DataParcelable d){
        Parcel parcel=Parcel.obtain();
        parcel.writeParcelable(d, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        // Before the service is connected, the list is logged and dropped, and the parcel is still
        // recycled.
        if(iBinder==null){
            Log.d("localnoti","ibinder==null");
        }else{
            try{
                iBinder.transact(code,parcel,null, IBinder.FLAG_ONEWAY);
                code++;
            }catch (RemoteException e){
                Log.d("localnoti","romoteException");
            }
        }
        parcel.recycle();
    }
}
