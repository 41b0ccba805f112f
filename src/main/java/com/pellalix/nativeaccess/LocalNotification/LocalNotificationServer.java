/*
 * Keeps a saved list of timed notifications, sorted by time, and keeps one alarm of its own armed
 * for the earliest entry still to come; when that alarm starts the service again, it posts the
 * notification and arms the next entry. A list arrives either in a start intent, which replaces
 * the list and clears the cut-off, or through ServiceBinder. pushNext and sendPendingIntentRepead
 * call each other: the second arms an alarm or catches up an entry already in the past, and the
 * first then moves repeating entries on or drops one-off ones. lastSchedTimestamp marks the latest
 * armed time, so entries at or before it are not armed again. The list, notification id and
 * cut-off are read in onCreate and written after each start command and in onDestroy.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.ArrayList;

public class LocalNotificationServer extends Service{

    /**
     * Entries with times in milliseconds, sorted ascending before the head is used; null until a
     * saved file is read or a list arrives, and replaced whole rather than merged.
     */
    public ArrayList<MyData> data;
    private Context context;
    /**
     * Notification id put on every alarm and used to post; this class changes it only when
     * restoring saved state, so each new notification replaces the one shown before.
     */
    private int code=100;
    /**
     * Time in ms of the latest alarm armed; 0 means none, so every entry counts as not yet armed.
     */
    private long lastSchedTimestamp=0;
    /**
     * Names of the three app-private files holding the list, the notification id and the cut-off.
     */
    private final String filename="localNotificatonObj";
    private final String codename="codename";
    private final String LSTname="LSTname";
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;
    @Override
    public void onCreate() {
        Log.d("localnoti", "service oncrate");
        context=getApplicationContext();
        // context must be set first, because every read opens its file through it.
        readAllData();
        alarmManager= (AlarmManager) context.getSystemService(ALARM_SERVICE);
        PowerManager pm=(PowerManager)context.getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.PARTIAL_WAKE_LOCK,
                "LocalNotificationServer");
        notificationManager=(NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("localnoti","service onbind");
        // Each bind gets a new binder, and every one of them points at this same service instance.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //For Debug
        Log.d("localnoti", "service onstartCommand");

        // The partial wake lock keeps the CPU running while the list is handled and saved; acquire
        // and release are paired within this one call.
        wakeLock.acquire();

        // A new list is installed before a fired alarm is handled, and state is saved last so both
        // changes persist. A sticky restart brings no intent, and the saved state stands.
        if(intent!=null) {
            getParceData(intent);

            getNotificationData(intent);
        }

        saveAllData ();

        wakeLock.release();

        return Service.START_STICKY;
    }

    /**
     * Reads a list sent by locaNotificationAdapter.finish; intents without that extra leave the
     * state unchanged.
     */
    private void getParceData(Intent intent){
        DataParcelable d=intent.getParcelableExtra(locaNotificationAdapter.intentParcelName);
        if(d!=null){
            // Clearing the cut-off lets every entry of the new list be armed, even one earlier
            // than the previously armed time; its alarm replaces the old one.
            lastSchedTimestamp=0;
            data=d.data;
            sort(data);
            if(!data.isEmpty())
                pushNext(data.get(0));
        }
    }

    private void getNotificationData(Intent intent){
        // Flag 1 marks an intent from the alarm armed in sendPendingIntentRepead; start intents
        // from finish or NotificationBR carry none and read as 0.
        int flag=intent.getIntExtra("flag",0);
        if(flag==1) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String type = intent.getStringExtra("type");
            int id = intent.getIntExtra("id", 0);
            String package_name = intent.getStringExtra("package");
            showNotification(title, body, type, package_name, id);

            // The fired entry was already moved on or removed when it was armed, so the head is
            // now the next entry due.
            if(data!=null && !data.isEmpty()) {
                sort(data);
                pushNext(data.get(0));
            }
        }else {
            //For Debug
            test_show("flag!=1");
        }
    }

    /**
     * After sorting, hands pushNext the first entry more than 5 minutes (300000 ms) after now;
     * with entries at now+1 min and now+10 min, only the second is passed on. The cut-off is kept,
     * and nothing is armed when no entry qualifies.
     */
    public void recivedData(){
        if(data!=null){
            sort(data);

            final long ts=5*60*1000;

            long now=System.currentTimeMillis();
            for(int i=0;i<data.size();i++){
                if(data.get(i).timestamp>now+ts){
                   pushNext(data.get(i));
                    break;
                }
            }
        }
    }

    /**
     * A null list is written as a null object, and readFile then reads it back as null.
     */
    public void saveAllData (){
        writeFileList(filename, data);
        writefile(codename, String.valueOf(code));
        writefile(LSTname,String.valueOf(lastSchedTimestamp));
    }

    /**
     * A missing or unreadable file leaves that value at its default: list null, id 100, cut-off 0.
     */
    public void readAllData (){
        data=(ArrayList<MyData>) readFile(filename);
        String record=readfile(codename,context);
        if(record!=null)
            code=Integer.valueOf(record);

        String record2=readfile(LSTname,context);
        if(record2!=null)
            lastSchedTimestamp=Long.valueOf(record2);

    }

    private void pushNext(MyData d){
        // Scheduling happens before the entry moves, so afterwards a repeating entry holds its
        // following occurrence; once and unknown types are dropped. A past entry has already been
        // moved to its first future slot, or dropped, by sendPendingIntentRepead. An entry at or
        // before the cut-off gets no alarm, so once it has moved the new head is scheduled.
        boolean passedOver=d.timestamp<=lastSchedTimestamp;
        // False means d was already caught up or dropped and a new head was handled, so d must not
        // be moved again here.
        if(!sendPendingIntentRepead(d))
            return;
        switch (d.type){
            case "once":
                data.remove(d);
                break;
            case "everyDay":
                // The interval products fit in int before being widened to long: one day is
                // 86,400,000 ms, a week 604,800,000 and test 600,000 (10 minutes).
                d.timestamp+=1*24*60*60*1000;
                break;
            case "everyWeek":
                d.timestamp+=7*24*60*60*1000;
                break;
            case "test":
                d.timestamp+=10*60*1000;
                break;
            default:
                data.remove(d);
                break;
        }
        if(passedOver){
            sort(data);
            if(!data.isEmpty())
                pushNext(data.get(0));
        }
    }

    /**
     * Returns true when d is at or before the cut-off (nothing armed) or after arming an alarm for
     * it, and false when d was in the past and was caught up or dropped.
     */
    private boolean sendPendingIntentRepead(MyData d){
        if(d.timestamp<=lastSchedTimestamp){
            //For Debug
            test_show("d.timestamp <= lastSchedTimestamp");
            return true;
        }
        //设置多个alarm 根据时间重复执行
        long nowtime= System.currentTimeMillis();

        if(d.timestamp<=nowtime){
            //For Debug
            test_show("timestamp<=nowtime");
            // Although default comes first, Java still matches the named cases; once, test and
            // unknown types are dropped when their time has passed.
            switch (d.type){
                default:
                    //For Debug
                    test_show("once <=nowtime");
                    data.remove(d);
                    break;

                case "everyDay":
                    // Number of whole days to skip: an entry 2.5 days behind gives 2, then 3, so
                    // it lands 0.5 day ahead; one exactly 1 day behind gives 2 and lands 1 day
                    // ahead, never at now.
                    int s=(int)((nowtime-d.timestamp)/(1*24*60*60*1000));
                    s++;

                    //For Debug
                    test_show("s="+s);
                    // The 1L forces long arithmetic, so multiplying by s cannot overflow int.
                    d.timestamp+=1L*24*60*60*1000*s;
                    break;
                case "everyWeek":
                    // Same catch-up for weekly entries: one 8 days behind gives 1, then 2, so it
                    // lands 6 days ahead.
                    s=(int)((nowtime-d.timestamp)/(7*24*60*60*1000));
                    s++;
                    d.timestamp+=7L*24*60*60*1000*s;
                    break;
            }
            //递归调用自己 直到节省出一个相对较大的timestamp
            sort(data);
            if(!data.isEmpty())
                pushNext(data.get(0));
            // Tells pushNext not to advance d a second time.
            return false;
        }else {
            //设置单个alarm timestamp>nowtime
            Intent intent=new Intent(context,LocalNotificationServer.class);
            intent.putExtra("title",d.title);
            intent.putExtra("body",d.body);
            intent.putExtra("type",d.type);
            intent.putExtra("id",code);
            intent.putExtra("flag", 1);
            intent.putExtra("package",d.pacageName);
            // Every alarm built here shares request code 1314, and Intent matching ignores extras,
            // so FLAG_CANCEL_CURRENT cancels the alarm armed before; one alarm of this service is
            // outstanding.
            PendingIntent pIntent=PendingIntent.getService(context,1314,intent,PendingIntent.FLAG_CANCEL_CURRENT);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // RTC counts in wall-clock ms like System.currentTimeMillis, and unlike RTC_WAKEUP
                // it does not wake a sleeping device.
                alarmManager.setExact(AlarmManager.RTC,d.timestamp,pIntent);
            }
            else
                alarmManager.set(AlarmManager.RTC, d.timestamp, pIntent);
            // Recording the armed time makes later entries at or before it be treated as already
            // handled.
            lastSchedTimestamp=d.timestamp;

            Log.d("localnoti","service sendPendingIntentRepead");
        }
        return true;
    }


    @Override
    public void onDestroy() {
        Log.d("localnoti", "service ondestroy");
        saveAllData();
    }


    /**
     * Sorts in place; elements swap only when strictly greater, so entries with equal timestamps
     * keep their order.
     */
    private void sort (ArrayList<MyData> d){
        //bubble sort asc
        int i,lenth;
        for(lenth=d.size();lenth>1;lenth--)
            for(i=0;i<lenth-1;i++){
                if(d.get(i).timestamp>d.get(i+1).timestamp){
                    MyData temp=d.get(i);
                    d.set(i,d.get(i+1));
                    d.set(i+1,temp);
                }
            }
    }

    private void showNotification(String title,String body,String type,String package_name,int code){

        // Tapping the notification opens the package's launch activity; the pending intent uses
        // the notification id as its request code and fires once.
        Intent intent_send=context.getPackageManager().getLaunchIntentForPackage(package_name);
        PendingIntent pintent=PendingIntent.getActivity(context,code,intent_send,PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder mbuilder=new Notification.Builder(getApplicationContext());
        mbuilder.setContentIntent(pintent);
        mbuilder.setContentTitle(title);
        mbuilder.setContentText(body);
        mbuilder.setTicker(body);
        mbuilder.setAutoCancel(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mbuilder.setPriority(Notification.PRIORITY_MAX);

        mbuilder.setDefaults(Notification.DEFAULT_SOUND);

        Resources resources = context.getResources();
        // Searches this app's resources for a drawable named app_icon in package_name; 0 means
        // none, and the application icon is used instead.
        int resID = resources.getIdentifier("app_icon", "drawable",package_name);

        if(resID==0){
            try {
                // The cast fails for icons that are not bitmaps, and that failure falls into the
                // catch, which uses the system default icon.
                BitmapDrawable iconDrawable = (BitmapDrawable) context.getPackageManager().getApplicationIcon(package_name);
                Bitmap bitmap=iconDrawable.getBitmap();
                // A bitmap small icon needs the Icon class, used here only on M and later; older
                // versions get the default small icon but still the bitmap large icon.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    mbuilder.setSmallIcon(Icon.createWithBitmap(bitmap));
                }else {
                    mbuilder.setSmallIcon(android.R.drawable.sym_def_app_icon);
                }
                mbuilder.setLargeIcon(bitmap);
            }catch (Exception e){
                mbuilder.setSmallIcon(android.R.drawable.sym_def_app_icon);
            }
        }else {
            mbuilder.setSmallIcon(resID);

            Bitmap icon= BitmapFactory.decodeResource(resources, resID);

            mbuilder.setLargeIcon(icon);
        }

        // build() replaces the older getNotification() from Jelly Bean on; posting with an id
        // already shown updates that notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notificationManager.notify(code,mbuilder.build());
        else
            notificationManager.notify(code,mbuilder.getNotification());
    }

    /**
     * Any failure, including a missing file on first run, returns null.
     */
    private ArrayList<MyData> readFile (String filename){
        ArrayList<MyData> data=null;
        try(FileInputStream fi= context.openFileInput(filename)){
            ObjectInputStream oi=new ObjectInputStream(fi);

            data=(ArrayList<MyData>) oi.readObject();
        }catch (Exception e){
            Log.d("localnoti","service read file faild");
        }

        return data;
    }

    private void writeFileList (String filename, ArrayList<MyData> d){
        try {
            FileOutputStream f=context.openFileOutput(filename,MODE_PRIVATE);
            ObjectOutputStream o=new ObjectOutputStream(f);
            o.writeObject(d);
            o.close();
        }catch (Exception e){
            Log.d("localnoti","service save file faild"+e.getMessage());
        }
    }

    public  boolean  writefile(String fileName, String data)
    {
        try {
            FileOutputStream f=context.openFileOutput(fileName, Context.MODE_PRIVATE);
            f.write(data.getBytes());
            f.flush();
            f.close();
            return true;
        } catch (Exception e) {
            Log.d("localnoti","write failed msg="+e.getMessage());
        }
        return false;
    }

    /**
     * Reads the whole file in 1024-char chunks until read returns -1; any error returns null, so
     * the caller keeps its default.
     */
    public  String readfile(String fileName,Context con)
    {
        StringBuilder  content = new StringBuilder();
        char buf[] = new char[1024];
        int len = 0;
        try (Reader  inputReader = new InputStreamReader(con.openFileInput(fileName))) {
            while ((len = inputReader.read(buf, 0, buf.length)) >= 0) {
                content.append(buf, 0, len);
            }
        } catch (Exception e) {
            Log.d("localnoti", "service read file faild2"+e.getMessage());
            return null;
        }
        return content.toString();
    }

    private void test_show(String s){
        Log.e("localnoti",s);
    }
}
