/*
 * Robolectric tests of MoreAppsActivity against the ad server in adserver.AdServer, opened for
 * zone 1001 with a header bar and driven through its WebViewClient, keys and buttons. They check
 * the loaded URL, started intents, alerts, finishing state and clickstatus rows, and
 * MoreAppsIntentServiceTest imports the static helpers. setUp starts the server if it is not
 * running, clears recorded pings and makes AsyncTasks run inline.
 */
package jp.ralravex.MoreApps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsActivityTest {

	static final String AD_URL = "http://ad.adserver.example/click.php?adid=";

	@Before
	public void setUp() throws Exception {
		AdServer.start();
		AdServer.pings.clear();
		// Runs each AsyncTask's background work on the calling thread, so the page fetch happens
		// during setup() rather than on another thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * The optional first argument becomes the ButtonText extra; any later arguments are ignored.
	 */
	static ActivityController<MoreAppsActivity> open(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreAppsActivity.class)
				.putExtra("MoreAppsZoneId", "1001").putExtra("HeaderBar", true);
		if (extras.length > 0) {
			intent.putExtra("ButtonText", extras[0]);
		}
		return Robolectric.buildActivity(MoreAppsActivity.class, intent).setup();
	}

	/**
	 * Registers the package with the shadow package manager, so code querying it sees the app as
	 * installed.
	 */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static WebViewClient client(MoreAppsActivity activity) {
		return shadowOf(activity.web).getWebViewClient();
	}

	static Button closeButton(MoreAppsActivity activity) {
		return activity.getWindow().getDecorView().findViewWithTag("MOREAPPS_CLOSE_BUTTON");
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The clickstatus row of the package, its columns in order, or null. */
	static String[] row(SQLiteDatabase db, String packageName) {
		// A null column list selects all columns in creation order, so row[1] is adid, row[5]
		// clicklog and row[6] token; getString gives null for null cells.
		try (Cursor c = db.query("clickstatus", null, "id = ?", new String[] { packageName }, null, null, null)) {
			if (!c.moveToFirst()) {
				return null;
			}
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = c.getString(i);
			}
			return row;
		}
	}

	@Test
	public void pageListsInstalledAdIds() {
		install("com.example.freegame");
		install("com.example.paidgame");
		// The h parameter lists the installed apps' ad ids, 11 and 12, joined by a dash.
		assertEquals("http://ad.adserver.example/moreApps/2/1001/android/?h=11-12",
				shadowOf(open().get().web).getLastLoadedUrl());
	}

	@Test
	public void alertsCloseTheScreen() throws Exception {
		// Built without extras, so no zone id, which raises the missing-zone alert.
		MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		assertEquals("ZONE_IDが設定されていません", alertMessage());

		// With the server stopped the fetch fails and the network alert appears; finally restarts
		// it so later tests find it running.
		AdServer.stop();
		try {
			activity = open().get();
		} finally {
			AdServer.start();
		}
		assertEquals("ネットワークに接続できません", alertMessage());
		// Clicking OK only posts work to the main looper, so it must be idled before the activity
		// is finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void headerButtonClosesOnceLoaded() {
		assertEquals("閉じる", closeButton(open().get()).getText());
		MoreAppsActivity activity = open("OK").get();
		Button button = closeButton(activity);
		assertEquals("OK", button.getText());
		// Before onPageFinished the button does nothing; after it, the same click finishes the
		// activity.
		button.performClick();
		assertFalse(activity.isFinishing());
		client(activity).onPageFinished(activity.web, activity.web.getUrl());
		button.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyClosesOnceLoaded() {
		MoreAppsActivity activity = open().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		assertFalse(activity.isFinishing());
		client(activity).onPageFinished(activity.web, activity.web.getUrl());
		// Two history entries let the next back step back inside the WebView instead of finishing;
		// with no history left, the one after finishes.
		shadowOf(activity.web).pushEntryToHistory(activity.web.getUrl());
		shadowOf(activity.web).pushEntryToHistory("http://ad.adserver.example/moreApps/2/1001/android/detail.php");
		activity.dispatchKeyEvent(back);
		assertFalse(activity.isFinishing());
		assertFalse(activity.web.canGoBack());
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());

		// An executor that drops the task means the page is never fetched, and then one back
		// finishes at once.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		activity = open().get();
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adLinkOfAppNotInstalledSavesClickLog() {
		MoreAppsActivity activity = open().get();
		// Ad clicks are caught in onPageStarted: for an app not installed the row gets type 1 for
		// ad 11 and 2 for ad 12, and the opened link gains the row's token as u.
		client(activity).onPageStarted(activity.web, AD_URL + "11", null);
		String[] row = row(activity.db, "com.example.freegame");
		assertEquals("11", row[1]);
		assertEquals("1", row[2]);
		assertEquals("1", row[3]);
		assertTrue(row[5].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String token = row[6];
		assertTrue(token, token.matches("moreApps-1001-\\d{14}-\\d{6}"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(AD_URL + "11&u=" + token, view.getDataString());

		client(activity).onPageStarted(activity.web, AD_URL + "12", null);
		assertEquals("2", row(activity.db, "com.example.paidgame")[3]);
	}

	@Test
	public void adLinkOfInstalledSiteOpenOrUnknownAppSavesNothing() {
		install("com.example.freegame");
		MoreAppsActivity activity = open().get();
		// Installed ad 11, ads 13 and 99 and an empty id each open the bare link with no token and
		// store no row.
		for (String adid : new String[] { "11", "13", "99", "" }) {
			client(activity).onPageStarted(activity.web, AD_URL + adid, null);
			assertEquals(AD_URL + adid, shadowOf(activity).getNextStartedActivity().getDataString());
		}
		assertNull(row(activity.db, "com.example.freegame"));
		assertNull(row(activity.db, "com.example.website"));
	}

	@Test
	public void otherLinks() {
		MoreAppsActivity activity = open().get();
		WebViewClient client = client(activity);
		// Returning true keeps the WebView from loading mailto and tel links; tel opens the dialer
		// with ACTION_DIAL.
		assertTrue(client.shouldOverrideUrlLoading(activity.web, "mailto:info@example.com"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(activity.web, "tel:0312345678"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());
		// The closeMoreApps path finishes the activity as soon as loading starts.
		client.onPageStarted(activity.web, "http://ad.adserver.example/moreApps/closeMoreApps", null);
		assertTrue(activity.isFinishing());
	}
}
