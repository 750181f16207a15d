/*
 * Runs the activity once for the zone id given as the MoreAppsZoneId system property, with a
 * header bar, and prints the URL the WebView loaded or the message of the alert shown instead.
 */
package jp.ralravex.MoreApps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import adserver.AdServer;

/**
 * The start: does the embedding app's part against the stand-in ad server.
 * mvn -q test -Dtest=MoreAppsLauncher -DMoreAppsZoneId=1001
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsLauncher {

	@Test
	public void launch() throws Exception {
		AdServer.start();
		// Sends Android log output, such as the fetch failure line, to standard output.
		ShadowLog.stream = System.out;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreAppsActivity.class)
				.putExtra("MoreAppsZoneId", System.getProperty("MoreAppsZoneId"))
				.putExtra("HeaderBar", true);
		MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class, intent).setup().get();
		// A null web field is taken to mean setup ended in an alert rather than a page.
		if (activity.web != null) {
			System.out.println("LOADED: " + shadowOf(activity.web).getLastLoadedUrl());
		} else {
			System.out.println("ALERT: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}
}
