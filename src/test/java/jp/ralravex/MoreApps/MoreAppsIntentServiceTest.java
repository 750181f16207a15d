/*
 * Robolectric tests of MoreAppsIntentService, which reads the clickstatus table of database
 * moreapps_1001, the one the activity writes, and sends pings to the ad server's /ping/moreapps
 * path. Each test seeds rows directly or through the activity, runs the service's handleIntent
 * once per call, then checks AdServer.pings and which rows remain.
 */
package jp.ralravex.MoreApps;

import static jp.ralravex.MoreApps.MoreAppsActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsIntentServiceTest {

	SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		AdServer.start();
		AdServer.pings.clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = new MoreAppsDatabaseHelper(RuntimeEnvironment.getApplication(), "moreapps_1001").getWritableDatabase();
	}

	static void runService(Intent intent) {
		Robolectric.buildIntentService(MoreAppsIntentService.class, intent).handleIntent();
	}

	static void runService() {
		runService(new Intent().putExtra("MoreAppsZoneId", "1001"));
	}

	static String minutesAgo(long minutes) {
		// Uses the same pattern as stored click times, in the default time zone; 61 days is passed
		// as 61 * 24 * 60 minutes.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60 * 1000));
	}

	void insert(String packageName, int adid, int status, String type, String clicklog) {
		ContentValues values = new ContentValues();
		values.put("id", packageName);
		values.put("adid", adid);
		values.put("status", status);
		values.put("type", type);
		values.put("clicklog", clicklog);
		// Every seeded row shares this fixed token and leaves timelog null.
		values.put("token", "moreApps-1001-20261201000000-123456");
		db.insert("clickstatus", null, values);
	}

	@Test
	public void clickedFreeAppNowInstalledIsReported() {
		ActivityController<MoreAppsActivity> controller = open();
		MoreAppsActivity activity = controller.get();
		client(activity).onPageStarted(activity.web, AD_URL + "11", null);
		String[] row = row(db, "com.example.freegame");

		install("com.example.freegame");
		// Restarting the activity is what starts the service with the zone id; the test then runs
		// that intent by hand.
		controller.pause().stop().restart();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("1001", intent.getStringExtra("MoreAppsZoneId"));
		runService(intent);

		assertEquals(1, AdServer.pings.size());
		Map<String, String> ping = AdServer.pings.get(0);
		assertEquals("11", ping.get("adid"));
		assertEquals("1001", ping.get("zoneid"));
		// Row values were read before the run, since a reported row is deleted.
		assertEquals(row[6], ping.get("u"));
		assertEquals(row[5], ping.get("click"));
		assertNull(row(db, "com.example.freegame"));
	}

	@Test
	public void paidAppIsReportedFifteenMinutesAfterInstall() {
		install("com.example.paidgame");
		// A paid app clicked 30 minutes ago and installed: the first run only stores a timelog and
		// sends no ping.
		insert("com.example.paidgame", 12, 1, "2", minutesAgo(30));
		runService();
		assertNotNull(row(db, "com.example.paidgame")[4]);
		// With timelog 14 minutes ago no ping is sent; at 16 minutes the next run sends it, so the
		// wait lies between the two.
		for (long minutes : new long[] { 14, 16 }) {
			assertTrue(AdServer.pings.isEmpty());
			ContentValues values = new ContentValues();
			values.put("timelog", minutesAgo(minutes));
			db.update("clickstatus", values, "id = ?", new String[] { "com.example.paidgame" });
			runService();
		}
		assertEquals("12", AdServer.pings.get(0).get("adid"));
		assertNull(row(db, "com.example.paidgame"));
	}

	@Test
	public void oldClicksAreDeletedAndRefusedPingsKept() {
		// A click 61 days old is deleted without a ping, while ad 99 with status 2 is pinged; the
		// server answers 404 unless the ad is in the zone's list, and that row is kept.
		insert("com.example.freegame", 11, 1, "1", minutesAgo(61L * 24 * 60));
		insert("com.example.unknown", 99, 2, "1", minutesAgo(30));
		runService();
		assertNull(row(db, "com.example.freegame"));
		assertEquals("99", AdServer.pings.get(0).get("adid"));
		assertNotNull(row(db, "com.example.unknown"));
	}

	@Test
	public void noZoneIdDoesNothing() {
		// With no zone id the service must not even create a database named for a null zone.
		runService(new Intent());
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("moreapps_null").exists());
	}
}
