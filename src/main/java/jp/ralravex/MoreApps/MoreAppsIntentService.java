/*
 * Turns stored click records for a zone into conversion reports. For each intent that carries a
 * zone id, the service opens the per-zone database it shares with MoreAppsActivity. checkPing then
 * removes old clicks and moves clicked apps that are now installed to status 2. sendCv reports
 * every status-2 row over HTTP and deletes the rows the server answers with 200. A failure in
 * checkPing skips sending, and a failure while sending ends that run.
 */
package jp.ralravex.MoreApps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MoreAppsIntentService extends IntentService {

	static final String SMAAD_CV_REPORT_URL = "https://ad.adserver.example/ping/moreapps";
	static final String MOREAPPS_DB_TABLE = "clickstatus";
	private String zoneid;
	private MoreAppsDatabaseHelper helper;
	/**
	 * Static and replaced on each handled intent.
	 */
	public static SQLiteDatabase db;

	public MoreAppsIntentService(String name) {
		super(name);
	}

	public MoreAppsIntentService() {
		super("MoreAppsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		zoneid = intent.getStringExtra("MoreAppsZoneId");
		if (zoneid == null || zoneid.length() == 0) { // zoneidが無い場合は終了にします。
			return;
		}
		// One service instance may handle several intents, possibly for different zones, so the
		// previous helper is closed first.
		if(helper!=null){
			helper.close();
		}
		helper = new MoreAppsDatabaseHelper(this, "moreapps_"+zoneid);
		db = helper.getWritableDatabase();
		
		Log.d("MOREAPPS", "SERVICE START");

		PackageManager pm = getPackageManager();
		final List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		Log.d("MOREAPPS", "INSTALLED APPS: "+appList.size());

		Log.d("MOREAPPS", "CHECK_PING START");
		try {
			checkPing(appList);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Log.d("MOREAPPS", "CHECK_PING END");

		Log.d("MOREAPPS", "SEND_CV START");
		try {
			sendCv();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("MOREAPPS", "SEND_CV END");

		Log.d("MOREAPPS", "SERVICE END");
	}

	
	// クリック済みでインストールされたアプリをCV送信対象にする
	public int checkPing(List<ApplicationInfo> appList) throws Exception {
		int ret = 0;

		String packageName;
		String timeLog;
		String type;

		String where;
		String[] selectionArgs = new String[1];
		ContentValues values;
		
		// 期限切れのログは消す
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Sixty days is 5,184,000,000 ms, which exceeds the int range; 60L forces long arithmetic.
		Date date60day = new Date(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000);
		String str60day = dateFormat.format(date60day);
		where = "clicklog < ?";
		selectionArgs[0] = str60day;
		db.delete(MOREAPPS_DB_TABLE, where, selectionArgs);
		Log.d("MOREAPPS", "CLICKLOG DELETED BEFORE: "+str60day);

		// クリックログをチェック
		where = "status = ?";
		selectionArgs[0] = "1";
		// Columns are read by position, so this code depends on the column order
		// MoreAppsDatabaseHelper defines.
		Cursor c = db.query(MOREAPPS_DB_TABLE, null, where, selectionArgs, null, null, null);
		// 15 minutes is 900,000 ms, which fits in an int.
		Date date15min = new Date(System.currentTimeMillis() - 15 * 60 * 1000);
		String str15min = dateFormat.format(date15min);
		if (c.moveToFirst()) {
			do {
				packageName = c.getString(0);
				type = c.getString(3);
				timeLog = c.getString(4);

				for (int i = 0; i < appList.size(); i++) {
					if (packageName.equals(appList.get(i).packageName)) {
						// Type 1 is promoted at once. For type 2, the first run that sees the app
						// installed records timelog. A later run promotes the row once timelog is
						// over 15 minutes old; for example, with timelog at 10:00, a run at 10:10
						// changes nothing and a run at 10:20 promotes it.
						if (type.equals("1")) {
							where = "id = ?";
							selectionArgs[0] = packageName;
							values = new ContentValues();
							values.put("status",2);
							db.update(MOREAPPS_DB_TABLE, values, where, selectionArgs);
						} else if (timeLog == null) {
							values = new ContentValues();
							Date date = new Date();
							where = "id = ?";
							selectionArgs[0] = packageName;
							values.put("timelog", dateFormat.format(date));
							db.update(MOREAPPS_DB_TABLE, values, where, selectionArgs);
						} else if (timeLog.compareTo(str15min) < 0) {
							where = "id = ?";
							selectionArgs[0] = packageName;
							values = new ContentValues();
							values.put("status",2);
							db.update(MOREAPPS_DB_TABLE, values, where, selectionArgs);
						}
					}
				}
			} while (c.moveToNext());
			ret = 1;
		} else { // クリックデータがない時
			ret = 1;
		}
		c.close();
		return ret;
	}
	
	private void sendCv() throws Exception {
		String packageName;
		String clickTime;
		String token;
		int adId;
		URL url;
		int responseCode;
		String where;
		
		// CVを送る
		where = "status=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = "2";
		Cursor c = db.query(MOREAPPS_DB_TABLE, null, where, selectionArgs, null, null, null);
		if (c.moveToFirst()) {
			do {
				packageName = c.getString(0);
				adId = c.getInt(1);
				clickTime = c.getString(5);
				token = c.getString(6);

			    // The report carries the ad id, the zone, the token as u, and the click time
			    // URL-encoded, so its space and colons are escaped.
			    StringBuffer reportUrl = new StringBuffer(SMAAD_CV_REPORT_URL);
			    String click = URLEncoder.encode(clickTime, "utf-8");
			    reportUrl.append("?adid=");
			    reportUrl.append(adId);

			    reportUrl.append("&zoneid=");
			    reportUrl.append(this.zoneid);

			    reportUrl.append("&u=");
			    reportUrl.append(token);

			    reportUrl.append("&click=");
			    reportUrl.append(click);

	
				url = new URL(reportUrl.toString());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				responseCode = connection.getResponseCode();
				// Only a 200 response deletes the row; any other code leaves it at status 2 for
				// the next run to retry.
				if (responseCode == 200) {
					Log.d("MOREAPPS", "RPS OK: "+url.toString());

					where = "id = ?";
					selectionArgs[0] = packageName;
					db.delete(MOREAPPS_DB_TABLE, where, selectionArgs);
				}
				connection.disconnect();
			} while (c.moveToNext());
		}
		c.close();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(helper!=null){
			helper.close();
		}
	}
}
