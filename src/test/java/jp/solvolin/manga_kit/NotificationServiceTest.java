/*
 * Tests the notification flow through the receiver, NotificationService and the AlarmManager
 * shadow. The splash arms one daily update alarm. A boot or update broadcast starts the service,
 * which saves and merges the fetched list and sets one show alarm per entry ahead. Each show
 * alarm, once sent and run, posts a notification whose tap intent opens SplashActivity with its
 * entry's scheme. The receive and runStartedService helpers turn every broadcast or alarm into a
 * finished service run before the assertions.
 */
package jp.solvolin.manga_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.solvolin.manga_kit.activity.SplashActivity;
import jp.solvolin.manga_kit.util.NotificationScheduler;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		// Scheduled alarms are read from this shadow; no alarm fires by itself, so the tests send
		// the PendingIntents themselves.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Delivers the broadcast to the manifest's receiver and runs the service intent it starts. */
	private Intent receive(Intent broadcast) {
		app.sendBroadcast(broadcast);
		return runStartedService();
	}

	/**
	 * Idles the main looper so the receiver runs, then takes the service intent it started and
	 * runs NotificationService's work on the test thread with handleIntent, so everything it
	 * saved, scheduled or posted is visible once this returns.
	 */
	private Intent runStartedService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(NotificationService.class, started).create().handleIntent();
		return started;
	}

	/**
	 * The string is parsed in the JVM's default time zone, because the expected alarm trigger
	 * times are compared as local wall-clock times.
	 */
	private static long localTime(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date).getTime();
	}

	@Test
	public void splashArmsOneDailyUpdateAlarm() {
		// The splash is created twice yet exactly one alarm is expected, so arming the update
		// again must not add a second alarm.
		Robolectric.buildActivity(SplashActivity.class).create();
		Robolectric.buildActivity(SplashActivity.class).create();
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
		assertEquals(NotificationService.ACTION_UPDATE, broadcast.getAction());
	}

	@Test
	public void updateSavesTheListMergesItAndSetsAlarmsForEntriesAhead() throws Exception {
		// The copy saved by an earlier update: entry 1 has moved since, entry 7 is gone from the server.
		NotificationScheduler.saveNotificationFile(app, "{\"notification\":["
				+ "{\"identifier\":1,\"alert\":\"A new stamp pack is in the shop\",\"scheme\":\"mangakit://shop/detail/winter01\",\"date\":\"2099-11-01T10:00:00\"},"
				+ "{\"identifier\":7,\"alert\":\"Gone\",\"scheme\":\"mangakit://shop/index\",\"date\":\"2099-10-01T10:00:00\"}]}");
		Intent started = receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(NotificationService.ACTION_UPDATE, started.getAction());

		assertEquals(4, NotificationScheduler.loadNotificationJson(app).getJSONArray("notification").length());
		List<String> set = new ArrayList<String>();
		// Every alarm must be a show alarm. Each one is reduced to "scheme triggerTime" so the
		// collection can be checked without depending on order.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent show = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(NotificationService.ACTION_SHOW, show.getAction());
			set.add(show.getStringExtra("scheme") + " " + alarm.triggerAtTime);
		}
		assertEquals(3, set.size());
		// Entry 7's saved date also lies ahead, yet no alarm is expected for it, and entry 1 is
		// expected at its new time, so the alarms follow the fetched entries.
		assertTrue(set.contains("mangakit://notification/1 " + localTime("2099-12-01T10:00:00")));
		assertTrue(set.contains("mangakit://notification/2 " + localTime("2099-12-02T10:00:00")));
		assertTrue(set.contains("mangakit://notification/3 " + localTime("2099-12-03T10:00:00")));

		// The update alarm takes the same way.
		assertEquals(NotificationService.ACTION_UPDATE,
				receive(new Intent(NotificationService.ACTION_UPDATE)).getAction());
	}

	@Test
	public void shownNotificationOpensSplashWithTheSchemeOfItsEntry() throws Exception {
		receive(new Intent(NotificationService.ACTION_UPDATE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Sending each show alarm starts the service once more, and runStartedService runs it
			// so that it posts its notification.
			alarm.operation.send();
			runStartedService();
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(3, shadowOf(manager).size());

		// The array is sized four so that the index equals the notification id, 1 to 3; slot 0
		// stays unused.
		Intent[] taps = new Intent[4];
		for (int id = 1; id <= 3; id++) {
			Notification notification = shadowOf(manager).getNotification(id);
			taps[id] = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(SplashActivity.class.getName(), taps[id].getComponent().getClassName());
			assertTrue(NotificationScheduler.isLaunchIntent(taps[id]));
		}
		// These are, in order, a shop entry with a detail id, a shop entry without one, and an
		// information entry with id 125.
		assertTrue(NotificationScheduler.isShopIntent(taps[1]));
		assertEquals("winter01", NotificationScheduler.getShopId(taps[1]));
		assertTrue(NotificationScheduler.isShopIntent(taps[2]));
		assertNull(NotificationScheduler.getShopId(taps[2]));
		assertTrue(NotificationScheduler.isInformationIntent(taps[3]));
		assertEquals("125", NotificationScheduler.getInformationId(taps[3]));
	}
}
