/*
 * Shows a full-screen web page of promoted apps for a zone whose id comes in the launching intent,
 * optionally under a header bar with a close button. On create and on restart, an app list is
 * fetched asynchronously. onSuccessFetchPage parses that list into three maps keyed by ad id,
 * finds which listed packages are already installed, and loads the page with those ad ids.
 * Navigation to other addresses is handed to an external viewer. When the click is on an app that
 * is not installed, a click record carrying a random token is stored in a per-zone SQLite table.
 * Restarting also starts MoreAppsIntentService, which reads those records.
 */
package jp.ralravex.MoreApps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoreAppsActivity
	extends Activity
	implements AsyncFetchPageTaskCallback
{

	ProgressDialog mPrgDlg = null;

	static final String MOREAPPS_APPLIST_URL = "http://ad.adserver.example/moreApps/dataCSV2.php";
	static final String MOREAPPS_WEB_URL = "http://ad.adserver.example/moreApps/2/";
	static final String MOREAPPS_SERVER_URL = "http://ad.adserver.example/moreApps/";
	static final String SMAAD_AD_SERVER_URL = "http://ad.adserver.example";
	/**
	 * Static, so it is shared by every instance; it is set in onCreate and read by onRestart and
	 * the page listener.
	 */
	static String SMAAD_ZONEID;
	static final String MOREAPPS_DB_TABLE = "clickstatus";

	private MoreAppsDatabaseHelper helper;
	/**
	 * Opened in onCreate; the click handler writes records through it.
	 */
	public SQLiteDatabase db;

	WebView web;
	/**
	 * True from the start of a page load until it finishes or fails; the close button and the Back
	 * key only finish the activity while it is false.
	 */
	Boolean isLoading = false;
	/**
	 * Spinner shown while pages on the zone's own server load; every handler dismisses it and sets
	 * it to null before replacing it.
	 */
	private static ProgressDialog waitDialog;
    /**
     * The three maps share one key, the ad id, and map it to a package name, a price and a
     * site-open flag.
     */
    private HashMap<String, String> packages;
    private HashMap<String, String> prices;
    private HashMap<String, String> siteopen;
    /**
     * Filled only when packages is non-empty; the click handler reads it only when packagename is
     * non-null, which implies packages had entries.
     */
    private List<ApplicationInfo> appList = null;
	boolean headerBar;
	private int backgroundColor;			// 背景色
	private int background;					// 背景画像
	private String buttonText;				// 閉じるボタンのテキスト
	private LinearLayout rootLayout;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("MOREAPPS", "ACTIVITY START");

		Intent intent = getIntent();
		headerBar = intent.getBooleanExtra("HeaderBar", false);
		// Defaults to opaque black when no colour is passed.
		backgroundColor = intent.getIntExtra("BackgroundColor", 0xFF000000);
		// -1 means no background resource was given.
		background = intent.getIntExtra("Background", -1);
		buttonText = intent.getStringExtra("ButtonText");
		if ((buttonText == null) || (buttonText.length() == 0)) {
			buttonText = "閉じる";
		}
		SMAAD_ZONEID = intent.getStringExtra("MoreAppsZoneId");
		// Without a zone id, the method returns before the layout, the database and the fetch are
		// set up; the alert's button then finishes the activity.
		if (SMAAD_ZONEID == null) {
			showAlertDialog("エラー", "ZONE_IDが設定されていません");
			return;
		}

		rootLayout = new LinearLayout(this);
		setContentView(rootLayout);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		if (headerBar) {
			LinearLayout headerLayout = new LinearLayout(this);
			headerLayout.setOrientation(LinearLayout.VERTICAL);
			headerLayout.setBackgroundColor(backgroundColor);
			if (background != -1) {
				headerLayout.setBackgroundResource(background);
			}
			headerLayout.setGravity(Gravity.RIGHT);
			rootLayout.addView(headerLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			Button bt = new Button(this);
			// The tag lets onSuccessFetchPage find this button later and attach its listener.
			bt.setTag("MOREAPPS_CLOSE_BUTTON");
			bt.setText(buttonText);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The negative bottom margin of 5 pixels lets the button overlap what lies below it.
			layoutParams.setMargins(0, 0, 0, -5);
			bt.setLayoutParams(layoutParams);
			headerLayout.addView(bt);
		}

		// One database per zone; for example, zone "123" uses "moreapps_123". The service opens
		// the same name, so both see the same table.
		helper = new MoreAppsDatabaseHelper(this, "moreapps_"+SMAAD_ZONEID);
		db = helper.getWritableDatabase();

		// get appList information
		AsyncFetchPageTask task = new AsyncFetchPageTask(this, this);
		// The task is given this activity as its callback; the query is, for example,
		// "?zoneId=123&type=android".
		task.execute(MOREAPPS_APPLIST_URL+"?zoneId="+SMAAD_ZONEID+"&type=android");
	}

	public void onFailedFetchPage() {
		showAlertDialog("エラー", "ネットワークに接続できません");
	}

	/**
	 * This can run again after onRestart refetches, so the maps are rebuilt each time but the web
	 * view is created only once.
	 */
	public void onSuccessFetchPage(String result) {
		Log.d("MOREAPPS", result);
		
		// getAppList
		Log.d("MOREAPPS", "GET_APP_LIST START");

		packages = new HashMap<String, String>();
		prices = new HashMap<String, String>();
		siteopen = new HashMap<String, String>();
		if (result != null && result.length() > 0) {
			// The list is a flat run of comma-separated groups of four: ad id, package, price,
			// site-open flag. For example, "7,com.a,0,0,8,com.b,120,1" gives two entries. The loop
			// drops an incomplete trailing group, so 9 fields still give two entries. A repeated
			// ad id overwrites the earlier one.
			String[] strAry = result.split(",");
			for(int i = 0; i + 3 < strAry.length; i+=4) {
				if (strAry[i] != null && strAry[i+1] != null && strAry[i+2] != null && strAry[i+3] != null) { // 広告IDと、パッケージと、価格と、サイトオープンフラグの情報が揃っていない場合は除外
					packages.put(strAry[i], strAry[i+1]); // 広告IDとパッケージ（セット）
					prices.put(strAry[i], strAry[i+2]);
					siteopen.put(strAry[i], strAry[i+3]);
				}
		    }
		}
		Log.d("MOREAPPS", "GET_APP_LIST END");

		// webView
		if (web == null) {
			web = new WebView(this);
			web.setTag("MOREAPPS_WEB_VIEW");
			rootLayout.addView(web, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	
		// extract InstalledList
		String adids = "";
		// Each ad id whose package is installed is joined with "-", for example "7-12". The order
		// follows HashMap iteration, not the list order.
		if (packages.size() != 0) {
			final PackageManager pm = getPackageManager();
			appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			Iterator<String> it = packages.keySet().iterator();
			while(it.hasNext()) {
				String adid = it.next();
				for (int i = 0; i < appList.size(); i++) {
					if (packages.get(adid).equals(appList.get(i).packageName)) {
						if (adids.length() == 0) {
							adids += adid;
						} else {
							adids += "-"+adid;
						}
					}
				}
			}
		}

		// webView
		Log.d("MOREAPPS", "WEB_VIEW START");
		web = rootLayout.findViewWithTag("MOREAPPS_WEB_VIEW");

		// For zone 123 with ids 7 and 12 installed, this appends "123/android/?h=7-12"; h is empty
		// when nothing is installed.
		String loadPage = MOREAPPS_WEB_URL + SMAAD_ZONEID + "/android/?h=" + adids;
		Log.d("MOREAPPS", "WEB_VIEW URL: " + loadPage);

		web.setVerticalScrollbarOverlay(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(false);
		// Set before loading so the close button cannot finish the activity mid-load.
		isLoading = true;
		web.loadUrl(loadPage);
		
		web.setWebViewClient(new WebViewClient() {
			public void onLoadResource(WebView view, String url) {
			}

			// Routing by URL: an address containing "closeMoreApps" after its first character
			// finishes the activity, "refreshMoreApps" reloads, the zone's own server gets a
			// spinner and loads in place, and anything else leaves the web view.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				isLoading = true;
				if (url.indexOf("closeMoreApps") > 0) {
					finish();
				} else if (url.indexOf("refreshMoreApps") > 0) {
					view.reload();
				} else if (url.startsWith(MOREAPPS_SERVER_URL)) {
					if(waitDialog!=null){
						waitDialog.dismiss();
						waitDialog=null;
					}
					waitDialog = new ProgressDialog(view.getContext());
					waitDialog.setMessage("ネットワーク接続中...");
					waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					waitDialog.setCancelable(false);
					waitDialog.show();
				} else {
					// 外部URLはブラウザ等で開く。広告サーバーのURLならクリックログを保存する
					if (url.startsWith(SMAAD_AD_SERVER_URL)) {
						Log.d("MOREAPPS", "OPEN_URL_BEFORE: " + url);

						String regex = "adid=([0-9]+)";
						// For example, "...adid=42&..." yields "42". With no match it yields null,
						// HashMap.get(null) returns null, and no record is made.
						String adid = extractMatchString(regex, url);
						String packagename = packages.get(adid);
						boolean installed = false;
						for (int i = 0; packagename != null && i < appList.size(); i++) {
							if (packagename.equals(appList.get(i).packageName)) {
								installed = true;
								break;
							}
						}
						// A click record is made only for a known ad id whose app is not installed
						// and whose site-open flag parses to 0.
						if (!installed && packagename != null && Integer.valueOf(siteopen.get(adid)) == 0) {
							Log.d("MOREAPPS", "NOT INSTALLED: " + packagename);
							String type = "1";
							// A price above 0 gives type "2", otherwise "1". The service promotes
							// type 1 as soon as the app is installed, and type 2 only 15 minutes
							// after it first sees the app installed.
							if (Integer.valueOf(prices.get(adid)) > 0) {
								type = "2";
							}
							
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
							Date date = new Date();
							// The token is "moreApps-", the zone id, a 14-digit local timestamp,
							// "-", then six random digits from the loop below.
							String token = "moreApps-"+SMAAD_ZONEID+"-"+dateFormat.format(date)+"-";
							Random rnd = new Random();
							for(int i=0;i<6;i++) {
								int num=rnd.nextInt(10);
								token += Integer.toString(num);
							}
							// The same token goes into the opened link as u and into the stored
							// row, so the service's report can carry it.
							url += "&u="+token;
							
							dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							date = new Date();
							ContentValues values = new ContentValues();
							values.put("id",packagename);
							// Status 1 marks a click that the service has not yet matched to an
							// install.
							values.put("status",1);
							values.put("adid",adid);
							values.put("type", type);
							values.put("clicklog", dateFormat.format(date));
							values.put("token", token);
							// replace inserts the row, or replaces any existing row it conflicts
							// with on a unique key.
							db.replace(MOREAPPS_DB_TABLE, null, values);

							Log.d("MOREAPPS", "CLICKLOG_SAVED: " + packagename); 
						}
					}
					// Stops the web view from following the link, clears the spinner, then opens
					// the address in an external viewer.
					web.stopLoading();
					if(waitDialog!=null){
						waitDialog.dismiss();
						waitDialog=null;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);

					Log.d("MOREAPPS", "OPEN_URL: " + url);
				}
			}

			public void onPageFinished(WebView view, String url) {
				if(waitDialog!=null){
					waitDialog.dismiss();
					waitDialog=null;
				}
				isLoading = false;
			}

			// mailto and tel links go to the mail and dial handlers, and returning true keeps the
			// web view where it is. Other links return false, so the web view loads them and
			// onPageStarted routes them.
			public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
				if (urlStr.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(urlStr));
					startActivity(intent);
					return true;
				} else if (urlStr.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(urlStr));
					startActivity(intent);
					return true;
				}
				return false;
			}
			
			// Any load error shows an alert whose button finishes the activity.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(waitDialog!=null){
					waitDialog.dismiss();
					waitDialog=null;
				}
				showAlertDialog("エラー", "ネットワークに接続できません");
				isLoading = false;
			}
		});
	
		// The listener is attached only here, after the first successful fetch.
		if (headerBar) {
			// 閉じるボタンのクリックイベントを設定
			Button button = rootLayout.findViewWithTag("MOREAPPS_CLOSE_BUTTON");
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!isLoading) {
						finish();
					}
				}
			});
		}
	}

	/**
	 * Each return to the activity starts the conversion service for this zone and refetches the
	 * list, so the installed ids in the page stay current.
	 */
	protected void onRestart() {
		Intent intent = new Intent(getApplication(), MoreAppsIntentService.class);
		intent.putExtra("MoreAppsZoneId", SMAAD_ZONEID);
		startService(intent);

		super.onRestart();

		// AppList information
		AsyncFetchPageTask task = new AsyncFetchPageTask(this, this);
		task.execute(MOREAPPS_APPLIST_URL+"?zoneId="+SMAAD_ZONEID+"&type=android");
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reached for Back only when dispatchKeyEvent passes it on, which happens while the web
		// view has history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			web.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(helper!=null){
			helper.close();
		}
	}
	
	/**
	 * On Back press, if the web view can go back, control falls through to super and onKeyDown
	 * navigates back. Otherwise the event is consumed, and the activity finishes only when no page
	 * is loading.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
	    switch (event.getAction()) {
	    case KeyEvent.ACTION_DOWN:
	            switch (event.getKeyCode()) {
	            case KeyEvent.KEYCODE_BACK:
	            	if (web != null && web.canGoBack()) {
	            		break;
	            	}
	            	if (!isLoading) {
	            		finish();
	            	}            	
	                return true;
	            }
	            break;
	    }
	    return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns group 1 of the first match, or null when nothing matches.
	 */
	public static String extractMatchString(String regex, String target) {
		Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(target);

		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	/**
	 * The alert cannot be cancelled, so its single button, which finishes the activity, is the
	 * only way out.
	 */
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// ダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(title);

		// ダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(message);

		// アイコンを設定します
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		// 戻るボタンを設定します
		alertDialogBuilder.setPositiveButton("戻る",  new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		// ダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
}
