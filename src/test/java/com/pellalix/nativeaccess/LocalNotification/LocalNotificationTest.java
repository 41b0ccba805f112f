/*
 * Drives local notifications under Robolectric. Entries are given as JSON to the static adapter,
 * and finish starts LocalNotificationServer, which keeps entries in data and sets one alarm at a
 * time. Each test feeds the alarm's saved intent back to onStartCommand by hand, which shows the
 * notification and sets the next alarm. The binder hand-over and the boot receiver are covered as
 * well.
 */
package com.pellalix.nativeaccess.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pellalix.Game;
import com.pellalix.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The game's notification calls, the service's alarms, and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * 86,400,000 ms, the step by which everyDay entries move in the asserts.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Game game;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * This is in seconds, the unit entries take in timeStamp; the asserts multiply by 1000 to
     * compare it with alarm and data times, which are milliseconds.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        game = new Game(false, 1).launch();
        locaNotificationAdapter.init();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void theEarliestAlarmShowsItsNotificationAndSchedulesTheNext() {
        assertTrue(locaNotificationAdapter.add(entry("Energy", "once", now + 600)));
        assertTrue(locaNotificationAdapter.add(entry("Daily gift", "everyDay", now - 3600)));
        locaNotificationAdapter.finish();
        LocalNotificationServer service = startedService();

        // With now = 1,000,000 s, the single alarm goes to Energy at 1,000,600,000 ms. Daily gift
        // is already past, so it stays in data at 996,400,000 + 86,400,000 = 1,082,800,000 ms
        // instead of firing.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals((now + 600) * 1000, alarm.getTriggerAtMs());
        assertEquals(1, service.data.size());
        assertEquals((now - 3600) * 1000 + DAY, service.data.get(0).timestamp); // its first future slot

        // The alarm going off is simulated by passing its saved intent to onStartCommand; startId
        // 2 follows the first start made in startedService.
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy body", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // After Energy is shown, the one alarm moves to Daily gift's time, and its entry in data
        // advances a further day, to 1,169,200,000 ms in the example above.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals((now - 3600) * 1000 + DAY, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals((now - 3600) * 1000 + 2 * DAY, service.data.get(0).timestamp);

        // A service started afresh reads the saved list back.
        service.onDestroy();
        LocalNotificationServer again = Robolectric.buildService(LocalNotificationServer.class).create().get();
        again.onStartCommand(null, 0, 1); // restarted by the system, as a sticky service is
        // The second-day time checked here shows that the advanced time, not the first one, was
        // what got saved.
        assertEquals("Daily gift", again.data.get(0).title);
        assertEquals((now - 3600) * 1000 + 2 * DAY, again.data.get(0).timestamp);
    }

    @Test
    public void anEntryAtTheTimeAlreadyScheduledIsPassedOverAndTheNextStillGetsItsAlarm() {
        locaNotificationAdapter.add(entry("Energy", "once", now + 3600));
        locaNotificationAdapter.add(entry("Daily gift", "everyDay", now + 3600));
        locaNotificationAdapter.add(entry("Boss", "once", now + 7200));
        locaNotificationAdapter.finish();
        LocalNotificationServer service = startedService();

        // Energy and Daily gift share now + 3600. Firing the first alarm passes over Daily gift:
        // it gets no alarm at that time but moves a day on in data, and Boss at now + 7200 gets
        // the next alarm.
        service.onStartCommand(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent(), 0, 2);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals((now + 7200) * 1000, next.getTriggerAtMs());
        assertEquals((now + 3600) * 1000 + DAY, service.data.get(0).timestamp);

        // Firing Boss brings the alarm back to Daily gift's advanced time; the title extra tells
        // which entry the fired alarm carried.
        service.onStartCommand(shadowOf(next.operation).getSavedIntent(), 0, 3);
        assertEquals("Boss", shadowOf(next.operation).getSavedIntent().getStringExtra("title"));
        assertEquals((now + 3600) * 1000 + DAY, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void entriesWithAMissingKeyOrNoTimeAreRefusedAndClearEmptiesTheList() {
        // This JSON has no type key and is refused, and a timeStamp of 0 is refused too; clear
        // then drops the one accepted entry, so the service starts with nothing to schedule.
        assertFalse(locaNotificationAdapter.add("{\"title\":\"t\",\"body\":\"b\",\"timeStamp\":" + (now + 600) + "}"));
        assertFalse(locaNotificationAdapter.add(entry("Energy", "once", 0)));
        assertTrue(locaNotificationAdapter.add(entry("Energy", "once", now + 600)));
        locaNotificationAdapter.clear();
        locaNotificationAdapter.finish();

        assertTrue(startedService().data.isEmpty());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void bindserviceHandsTheListOverTheBinder() {
        LocalNotificationServer service = Robolectric.buildService(LocalNotificationServer.class).create().get();
        Intent bind = new Intent(app, LocalNotificationServer.class);
        // bindService on the application is answered with this service's own binder, so the
        // adapter talks to this instance. Unlike entry, MyData below takes its time in
        // milliseconds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LocalNotificationServer.class), service.onBind(bind));
        DataParcelable list = new DataParcelable();
        list.data.add(new MyData((now + 3600) * 1000, "Weekly", "Weekly body", "everyWeek", app.getPackageName()));

        locaNotificationAdapter.bindservice(list);
        // Idling the main looper delivers the connection callback; only after that has the list
        // reached the service and its alarm been set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weekly", service.data.get(0).title);
        assertEquals((now + 3600) * 1000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered only when the looper is idled, and the receiver answers by
        // starting LocalNotificationServer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocalNotificationServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Builds a service from the intent last started, which in these tests comes from finish, then
     * runs create and a first start command with startId 1.
     */
    private LocalNotificationServer startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LocalNotificationServer.class, started).create().startCommand(0, 1).get();
    }

    /**
     * timeStamp is in seconds and the body is the title plus " body". Values are inserted without
     * escaping, so titles must hold no quote or backslash.
     */
    private static String entry(String title, String type, long timeStamp) {
        return "{\"title\":\"" + title + "\",\"body\":\"" + title + " body\",\"type\":\"" + type + "\",\"timeStamp\":" + timeStamp + "}";
    }
}
