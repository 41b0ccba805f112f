/*
 * Static bridge from the app to the notification service. init must run first, because it sets the
 * context and the empty list that add, finish and bindservice use. add parses one JSON entry and
 * appends it, and clear empties the list. finish then sends the whole list in a start intent,
 * which replaces the service's list; bindservice is another route that sends it through a binder
 * connection.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pellalix.MainActivity;
import com.pellalix.utility.Debugger;

import java.util.ArrayList;

import org.json.JSONObject;

public class locaNotificationAdapter {
    private static MyServiceConnection connection = null;
    private static DataParcelable listData;
    private static Context context;
    private static AlarmManager am;//For Debug

    public static final String intentParcelName="DataParcelable";

    public static void init(){
        Log.d("localnoti", "init");

        listData=new DataParcelable();
        context= MainActivity.Get().getApplicationContext();

        //For Debug
        am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Needs string keys title, body and type and a numeric timeStamp in seconds; returns false
     * when any is missing or not parseable, or when timeStamp is 0.
     */
    public static boolean add(String json){
        Log.e("localnoti", "add" + json);

        String title, body, type;
        long timeStamp;
        try {
            JSONObject jsonObject=new JSONObject(json);
            title = jsonObject.getString("title");
            body = jsonObject.getString("body");
            type = jsonObject.getString("type");
            timeStamp = jsonObject.getLong("timeStamp");//由Object转换为long
        }catch (Exception e){
            Log.d("localnoti","json failed");
            return false;
        }

        String package_name= MainActivity.Get().getPackageName();

        if(timeStamp==0 ||body==null || title==null || type==null)
            return false;

        // Seconds become milliseconds: timeStamp 90 is stored as 90000. The package name lets the
        // notification open this app.
        MyData d=new MyData(timeStamp*1000,title,body,type,package_name);
        listData.data.add(d);

        return true;
    }

    public static void clear(){
        if(listData!=null)
            if(listData.data!=null)
                listData.data.clear();
    }

    //For Test
    public static String[] query(){
        return null;
    }

    /**
     * A new connection is made on every call; BIND_AUTO_CREATE creates the service if needed, and
     * d is sent once it connects.
     */
    public static void bindservice(DataParcelable d){
        Intent intent=new Intent(context,LocalNotificationServer.class);
        connection=new MyServiceConnection();
        connection.data=d;
        context.bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }

    public static void finish(){
        Log.d("localnoti", "finish");

        Intent intent=new Intent(context,LocalNotificationServer.class);
        // The list goes under intentParcelName, the key that getParceData reads.
        intent.putExtra(intentParcelName,listData);
        context.startService(intent);
    }

    /**
     * Spaces the entries 2 minutes apart from now: index 0 gets now+120000 ms, index 1 gets
     * now+240000 ms.
     */
    private static void test2(DataParcelable d){
        ArrayList<MyData> data=d.data;
        long time=System.currentTimeMillis();
        for(int i=0;i<data.size();i++){
            data.get(i).timestamp=time+((i+1)*2*60*1000);
        }
    }

    /**
     * Arms one alarm a minute ahead with flag 1, so the service posts at once when it fires;
     * request code 1001 differs from the service's 1314, so neither cancels the other.
     */
    private static void test(){
        Intent intent_test=new Intent(MainActivity.Get(),LocalNotificationServer.class);
        intent_test.putExtra("title","title");
        intent_test.putExtra("body","body");
        intent_test.putExtra("type", "test");
        intent_test.putExtra("id", 1001);
        intent_test.putExtra("flag", 1);
        intent_test.putExtra("timeStamp", "timeStamp");

        String package_name= MainActivity.Get().getPackageName();
        Debugger.LogD("packagename=" + package_name);

        intent_test.putExtra("package", package_name);

        long time=System.currentTimeMillis();
        final long default_sleepTime=1*60*1000;
        PendingIntent pIntent=PendingIntent.getService(context,1001,intent_test,PendingIntent.FLAG_CANCEL_CURRENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            am.setExact(AlarmManager.RTC,time+default_sleepTime,pIntent);
        }
        else
            am.set(AlarmManager.RTC, time+default_sleepTime, pIntent);
    }
}
