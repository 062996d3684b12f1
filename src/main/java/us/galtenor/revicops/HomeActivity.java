/*
 * Runs the home screen: tiles that open the profiles and connect screens, a navigation drawer, and
 * a line showing the connected device. When a network is available at creation, it downloads the
 * ammo library JSON and saves it to external storage only if the online version is higher than the
 * local copy. It also fetches Firebase Remote Config to store the DFU permission and to decide
 * whether to show an upgrade prompt. Flags live in the "ProfilesActivity" shared preferences:
 * ForcedUpdate, written by the config callback, is read on every resume to reopen a blocking
 * upgrade dialog, and InternalFeatures selects the download path. Each start rebuilds the drawer
 * from the current sign-in state, and each resume refreshes the device name and version details.
 */
package us.galtenor.revicops;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
	
	private static final String TAG = HomeActivity.class.getSimpleName();
	private static final Boolean DEBUG = false;
	private static final Boolean STRICT_MODE = false;

	SharedPreferences prefs;
	/**
	 * Set when the ammo request starts and compared with responseTime only for the debug timing
	 * log.
	 */
	long requestStartTime;
	long responseTime;
	private DeviceCommand device;
	private DeviceCommand.DeviceInfo deviceInfo;
	private FirebaseAuth firebaseAuth;
	private PackageInfo packageInfo;
	private String deviceName;
	private String authLabel = "";
	/**
	 * onResume reads the same preferences file by the literal name, so the two must stay equal.
	 */
	String prefsName = "ProfilesActivity";
	/**
	 * Only a base path until onCreate appends the package name and a trailing slash; the ammo file
	 * path is built from it after that.
	 */
	private String storageDir = Environment.getExternalStorageDirectory().toString() + "/Android/data/";
	/**
	 * Stays -1 until a download succeeds, then holds the version taken from the first element of
	 * the online array.
	 */
	private int ammoVersion = -1;
	
	/**
	 * The stored flag makes onResume reopen the non-cancelable upgrade dialog until a later config
	 * fetch clears it.
	 */
	private void saveForcedUpdate(boolean forcedUpdate) {
		if(DEBUG) { Log.d(TAG, "forcedUpdate status: " + forcedUpdate); }
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("ForcedUpdate", forcedUpdate);
		edit.apply();
	}
	
	/**
	 * Compares dotted versions part by part as integers. A non-numeric part, or a missing version,
	 * gives false. Example: remote "1.4.1" against current "1.4" gives true, and "1.4" against
	 * "1.4" gives false.
	 */
	private boolean isVersionNewer(String remote, String current) {
		// For example, remote "1.3.9" against current "1.4" returns false at the second part,
		// before the length check is reached.
		String [] currentArray = current.split("\\.");
		String [] remoteArray = remote.split("\\.");
		boolean newer = false;
		// Only the parts both versions share are compared numerically; extra trailing parts are
		// handled after the loop.
		int stopLimit = remoteArray.length > currentArray.length?currentArray.length:remoteArray.length;
		try {
			for(int i = 0; i < stopLimit; i++) {
				if(Integer.parseInt(remoteArray[i]) > Integer.parseInt(currentArray[i])) {
					newer = true;
					break;
				} else if(Integer.parseInt(remoteArray[i]) < Integer.parseInt(currentArray[i])) {
					return false;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		// Extra trailing parts count as newer only when every shared part was equal and the loop
		// ended without returning.
		if(newer == false && remoteArray.length > currentArray.length) {
			newer = true;
		}
		return newer;
	}
	
	private void saveAllowDfu(boolean allowDfu) {
		if(DEBUG) { Log.d(TAG, "DFU update status: " + allowDfu); }
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("AllowDFU", allowDfu);
		edit.apply();
	}
	
	private void disableInternalFeatures() {
		if(DEBUG) { Log.d(TAG,"Disabled InternalFeatures");}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("InternalFeatures", false);
		edit.apply();
	}
	
	/**
	 * Codes 6 and 7 share one name; any unlisted code is shown as "F - " plus the raw number, so 9
	 * becomes "F - 9".
	 */
	static String getFirmwareName(int versionCode) {
		switch(versionCode) {
			case 4:
				return "M2.2";
			case 5:
				return "M3";
			case 6:
			case 7:
				return "M3.02";
			default:
				return "F - " + versionCode;
		}
	}
	
	/**
	 * Codes 0 and 2 both map to "B"; any unlisted code becomes "H - " plus the number, for example
	 * 8 gives "H - 8".
	 */
	static String getHardwareName(int versionCode) {		
		switch(versionCode) {
			case 0:
			case 2:
				return "B";
			case 1:
				return "A";
			case 3:
				return "C";
			default:
				if(DEBUG) { Log.e(TAG, "Hardware Version: " + versionCode); }
				return "H - " + versionCode;
		}
	}
	
	/**
	 * Only a successful response whose body is a JSON array is handled here; failures and object
	 * responses leave ammoVersion and the local file unchanged.
	 */
	private void requestAmmoLibrary() {
		requestStartTime = System.nanoTime();
		if(DEBUG) { Log.d(TAG,"Info Request"); }
		Boolean internalFeatures = prefs.getBoolean("InternalFeatures", false);
		AsyncHttpClient client = new AsyncHttpClient();

		String url = AppUtils.storageBaseUrl(this) + "/externalrelease/lib/ammo.json";
		// The InternalFeatures flag is cleared on sign-out, so this request then goes back to the
		// external path.
		if(internalFeatures) {
			if(DEBUG) { Log.d(TAG,"Redirecting query to internal"); }
			url = AppUtils.storageBaseUrl(this) + "/internalrelease/lib/ammo.json";
		}

		client.get(url, new RequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				try {
					String fileName = storageDir + "ammo.json";
					// The version is read from element 0, the same place isAmmoLibraryOutdated
					// reads it from the local copy, so the two versions can be compared.
					ammoVersion = response.getJSONObject(0).getInt("version");
					if(DEBUG) { Log.d(TAG,"Current version: " + ammoVersion); }
					if(isAmmoLibraryOutdated(ammoVersion)) {
						File file = new File(fileName);
						// The whole response array replaces any existing file; nothing is written
						// when the local version is equal or higher.
						OutputStream outputStream = new FileOutputStream(file);
						outputStream.write(response.toString().getBytes("utf-8"));
						outputStream.close();
					}
					responseTime = System.nanoTime();
					// Nanoseconds divided by 1,000,000 give milliseconds; for example, 250,000,000
					// ns is logged as 250.
					if(DEBUG) { Log.d(TAG,"Time taken: " + ((responseTime - requestStartTime)/1000000));}
				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		});
	}
	
	
	/**
	 * Value 1 builds a blocking dialog and sets the forced flag, and 0 builds a dismissible one
	 * and clears it. Any other value gets the optional message, leaves the flag as it is, and is
	 * still not cancelable, because only 0 adds the NO button.
	 */
	private void showUpdateDialog(int forceUpdate) {
		AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).create();
        dialog.setTitle("Acme Ops ");
        String message = "";
		// Case 0 has no break, so after clearing the flag it falls into default and picks up the
		// optional-upgrade message.
		switch(forceUpdate) {
			case 0:
				saveForcedUpdate(false);
			default:
				message = "Acme Ops upgrade is available. Upgrade now?";
				break;
			case 1:
				message = "Acme Ops needs to be updated before it can be use!";
				saveForcedUpdate(true);
				break;
		}

        dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		// Only the non-forced prompt becomes cancelable and gets a NO button; the forced one can
		// be left only through OK.
		if(forceUpdate == 0) { // if update is not force, we give user the ok to return
			dialog.setCancelable(true);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		// OK opens the store listing for this package. A forced prompt comes back on the next
		// resume because the stored flag stays true.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String appPackageName = getPackageName();
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName)));
			}
		});
        dialog.show();
	}

	/**
	 * Returns true when the file is missing, unreadable or unparsable, or when the online version
	 * is higher. For example, local 12 against online 12 gives false, and online 13 gives true.
	 */
	private Boolean isAmmoLibraryOutdated(int onlineVersion) {
		String libraryFile = storageDir + "ammo.json";
		File f = new File(libraryFile);
		if (!f.exists()) {
			if(DEBUG) { Log.d(TAG,"Ammo library does not exist, download the one from the cloud"); }
			return true;
		}
		int localVersionCode = 0;
		try {
			FileInputStream inputStream = new FileInputStream(f);
			// The buffer is sized from available() and filled with one read. If that read returns
			// nothing, localVersionCode stays 0, so any positive online version counts as
			// outdated.
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			if(inputStream.read(buffer) > 0) {
				inputStream.close();
				String json = new String(buffer, "UTF-8");
				JSONArray jsonarray = new JSONArray(json);
				JSONObject jsonobject = (JSONObject) jsonarray.get(0); //version is always the first entry
				localVersionCode = jsonobject.getInt("version");
			}
		} catch (Exception e) {
			if(DEBUG) { Log.e(TAG,"Exception - " + e.getMessage());}
			return true;
		}
		if(DEBUG) { Log.e(TAG,"Ammo library version: " + localVersionCode + " vs online version: " + onlineVersion); }
		if (onlineVersion <= localVersionCode) {
			return false;
		}
		return true;
	}

	/**
	 * Called from every onStart, so the list is rebuilt and its first item shows the current
	 * sign-in state.
	 */
	void setupNavigationDrawer() {
		updateAuthLabel();
		final DrawerLayout drawer = findViewById(R.id.drawer_layout );
		ImageView info =  findViewById(R.id.action_bar_info);
		info.setVisibility(View.VISIBLE);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(drawer.isDrawerOpen(Gravity.START)) {
					drawer.closeDrawer(Gravity.START);
				} else {
					drawer.openDrawer(Gravity.START);
				}
				// Calls onResume directly, which reruns the forced-update check and refreshes the
				// device line each time the info icon is tapped.
				onResume();
			}
		});
		ImageView back =  findViewById(R.id.action_bar_back);
		back.setVisibility(View.INVISIBLE);



		// The order here must match the positions in the click switch below; position 0 shows
		// whatever authLabel held when the drawer was built.
		String[] listItems = new String[]{authLabel,"Company Link","Contact Us","Check for Updates","Product Manuals"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_simple, listItems);
		ListView drawerList = findViewById(R.id.nav_list);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				switch (position) {
					case 0:
						// Matches the exact text set by updateAuthLabel; any other label makes the
						// first item only close the drawer.
						if(authLabel.equals("Sign In")) {
							intent = new Intent(HomeActivity.this, FirebaseActivity.class);
							startActivity(intent);
						} else if(authLabel.equals("Sign Out")) {
							// Signing out also clears InternalFeatures. onStart then rebuilds the
							// drawer, so the first item changes back to "Sign In".
							disableInternalFeatures();
							firebaseAuth.signOut();
							onStart();
						}
						drawer.closeDrawer(Gravity.START);
						break;
					case 1:
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://www.vendor.example/"));
						startActivity(intent);
						break;
					case 2:
						intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
								"mailto","info@vendor.example", null));
						startActivity(Intent.createChooser(intent, "Send email..."));
						break;
					case 3:
						intent = new Intent(HomeActivity.this, UpdateActivity.class);
						startActivity(intent);
						break;
					case 4:
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://www.vendor.example/manuals/"));
						startActivity(intent);
						break;
				}
				// Runs for every position; case 0 has already closed the drawer once before its
				// break.
				drawer.closeDrawer(Gravity.START);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_home);
		super.onCreate(savedInstanceState);
		// Crashlytics must be set up before the config and download callbacks log exceptions
		// through it.
		Fabric.with(this, new CrashlyticsCore(), new Crashlytics());


		if(STRICT_MODE) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()   // or .detectAll() for all detectable network problems
					.penaltyLog()
					.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
		}

		// Must run before requestAmmoLibrary or isAmmoLibraryOutdated build file paths from storageDir.
		storageDir += getPackageName() + "/";
		File f = new File(this.storageDir);
		if(!f.exists()) {
			f.mkdirs();
		}

		// Must be set before requestAmmoLibrary and the config callback read or write prefs.
		prefs = this.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
		updateAuthLabel();
		// With no active connection, neither the ammo download nor the remote config fetch happens
		// during this creation.
		if(isNetworkConnected()) {
			requestAmmoLibrary();
			final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
			config.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());

			// The listener is tied to this activity, so the result is delivered on the main thread
			// while the activity is started.
			config.fetch().addOnCompleteListener(this, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					if (task.isSuccessful()) {
						config.activateFetched();

						String latestVersionName = config.getString("android_latest_version_name");
						// packageInfo is assigned further down in onCreate; the callback is
						// delivered on the main thread, so it runs only after onCreate has
						// returned.
						String appInstalledVersionName = packageInfo.versionName;
						String forceUpdate = config.getString("android_forced_app_update");
						String allowDFU = config.getString("android_allow_DFU");

						try {
							// "1" stores true and any other number stores false; a value that does
							// not parse stores true.
							saveAllowDfu(Integer.parseInt(allowDFU) == 1);
						} catch (Exception e) {
							Crashlytics.log(Log.DEBUG, "RemoteConfig", "DFU value: " + allowDFU);
							Crashlytics.logException(e);
							saveAllowDfu(true); //just in case that the value received is wrong
						}

						// When the installed version is not older, the forced flag is cleared, so
						// an earlier forced state stops blocking on resume.
						if(isVersionNewer(latestVersionName, appInstalledVersionName)) {
							if(DEBUG) { Log.e(TAG,"Update Available! status: " + forceUpdate); }
							try {
								// A force value that does not parse falls back to the dismissible
								// prompt.
								showUpdateDialog(Integer.parseInt(forceUpdate));
							} catch (Exception e) {
								Crashlytics.log(Log.DEBUG, "RemoteConfig", "forceUpdate value: " + forceUpdate);
								Crashlytics.logException(e);
								showUpdateDialog(0); //just in case that the value received is wrong
							}
						} else {
							saveForcedUpdate(false);
						}
					}
				}
			});
		}

		/** Go to the Profiles when tile is pressed */
		TextView profilesTile = findViewById(R.id.profiles_tile);
		profilesTile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, ProfilesActivity.class);
				startActivity(intent);
			}
		});

		/** Go to the Connect when tile is pressed */
		TextView connect = findViewById(R.id.connect_tile);
		connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, ConnectActivity.class);
				startActivity(intent);
			}
		});

		TextView appVersion = findViewById(R.id.nav_app_version);

		try {
			// The config callback reads versionName from this field.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion.setText(String.format(Locale.getDefault(), "App ver.: %s", packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			if(DEBUG) { Log.d(TAG, e.getMessage()); }
		}

		TextView privacy = findViewById(R.id.nav_app_privacy);
		privacy.setText(String.format(Locale.getDefault(), "Privacy Policy"));
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://s3-us-west-2.amazonaws.com/externalrelease/privacy.html"));
				startActivity(intent);
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();
		// This local shadows the field but opens the same preferences file by name.
		SharedPreferences prefs = getSharedPreferences("ProfilesActivity", Context.MODE_PRIVATE);
		boolean forcedUpdate = prefs.getBoolean("ForcedUpdate", false);
		if(forcedUpdate) {
			showUpdateDialog(1);
		}
		TextView deviceView = findViewById(R.id.nav_device);
		device = AppUtils.getGaltenorApp(this).getCommand();
		// With no command object the line shows a placeholder in the dark color, and no connection
		// is attempted.
		if (device == null) {
			deviceView.setText("Device not connected");
			deviceView.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimaryDark));
			return;
		}

		deviceName = device.getName();
		// The name is shown at once; hardware and firmware lines are added when the connection
		// listener fires.
		device.connect(deviceConnectionListener, deviceErrorListener);
		deviceView.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
		showDeviceDetails();

	}

	/**
	 * A communication failure only produces a debug log; the displayed text is left as it was.
	 */
	private DeviceCommand.Callback deviceErrorListener = new DeviceCommand.Callback() {
		@Override
		public void onFailure() {
			if (DEBUG) { Log.d(TAG, "Scope communication error"); }
		}
	};

	/**
	 * Stores the reported versions and redraws the device line with them.
	 */
	private DeviceCommand.ConnectionListener deviceConnectionListener = new DeviceCommand.ConnectionListener() {
		@Override
		public void onConnected(DeviceCommand.DeviceInfo info) {
			deviceInfo = info;
			showDeviceDetails();
		}
	};

	private boolean isNetworkConnected() {
		final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		// No active network, or one that is not connected, counts as offline.
		if (activeNetwork == null || activeNetwork.isConnected() == false) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The label is "Sign Out" whenever firebaseAuth.getCurrentUser() is non-null, otherwise "Sign In". The
	 * drawer's first item matches on this exact text.
	 */
	private void updateAuthLabel() {
		// This also refreshes the firebaseAuth field that the drawer's sign-out uses.
		firebaseAuth = FirebaseAuth.getInstance();
		authLabel =  "Sign In";
		if(firebaseAuth.getCurrentUser() !=  null) {
			if(DEBUG) { Log.d(TAG, firebaseAuth.getCurrentUser().getUid()); }
			authLabel =  "Sign Out";
		}
	}

	/**
	 * Builds a multi-line string: name "X" with hardware 1 and firmware 5 gives "X\nHW Version:
	 * A\nFW Version: M3". deviceInfo is assigned only by the connection listener, so the last
	 * received values stay shown until a new connection replaces them.
	 */
	private void showDeviceDetails() {
		String deviceDetailString = deviceName;
		TextView deviceView = findViewById(R.id.nav_device);
		if (deviceInfo != null) {
			if (deviceInfo.hardwareVersion != null) {
				deviceDetailString += "\nHW Version: " + getHardwareName(deviceInfo.hardwareVersion.intValue());
			}
			if (deviceInfo.firmwareVersion != null) {
				deviceDetailString += "\nFW Version: " + getFirmwareName(deviceInfo.firmwareVersion.intValue());
			}
		}
		deviceView.setText(deviceDetailString);

	}

	/**
	 * Rebuilding the drawer here lets a sign-in finished in another screen show up when the user
	 * comes back.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setupNavigationDrawer();
	}

}
