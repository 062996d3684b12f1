/*
 * Drives a screen that checks whether a connected scope needs new firmware and, if so, sends it
 * over the air. On resume it gets the device command, reads the scope's type and version, fetches
 * a JSON list of firmware entries and compares the entry's version with the scope's; when the
 * cloud one is newer it downloads the named file into the app files directory. Two StateFlag
 * fields chain the asynchronous steps: the download flag reveals the Update button, and the
 * confirm flag set by the notice dialog starts the transfer. With internal features on, the user
 * first picks which firmware field to use, and an update is always offered. Every end of an update
 * goes through stopUpdate, which resets the command, closes the source, deletes the downloaded
 * file and clears the cached versions.
 */
package us.galtenor.revicops;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Allow to check for the latest firmware and perform update
 *
 *
 * User can switch it to different firmware file
 */
public class UpdateActivity extends BaseActivity implements Html.ImageGetter  {

    private static final String TAG = "UpdateActivity";
    /**
     * Set to false, so every DEBUG-guarded log is skipped, including the battery optimization
     * checks in onCreate.
     */
    private static final Boolean DEBUG = false;

    /**
     * Read once in onCreate from the "InternalFeatures" preference; it switches both URLs to the
     * internalrelease paths, enables the firmware selector and forces an update to be offered.
     */
    private boolean internalFeatures;
    private boolean hasPermission;
    private FloatingActionButton selectorButton;
    /**
     * True while the firmware choices are shown and the prompt text is hidden; the selector button
     * toggles between the two states by reading it.
     */
    private boolean connectVisible;
    private LinearLayout connectLayout;
    private Context context = null;

    /**
     * Command of the connected scope; null when no scope is connected.
     */
    private DeviceCommand command;

    /**
     * The firmware file that the OTA update sends to the scope.
     */
    private ByteSource firmwareSource;

    /**
     * Replaced in onCreate by the app's files directory. Paths are built by appending the file
     * name directly, so the value must end with a slash.
     */
    private String downloadDirectory = Environment.getExternalStorageDirectory().toString()
            + "/Android/data/";

    private TextView updateText;
    private CircularProgressBar updateProgress;
    private ProgressBar waitProgress;
    private TextView updateButton;

    // Information about the latest firmware
    private int cloudVersion = -1;  // latest firmware version available in the cloud for this scope

    /**
     * Filled by fetchScopeInfo from the scope's reply; -1 until then and again after cleanUp.
     */
    private int deviceType = -1;    // type of the device using this firmware
    private int deviceVersion = -1; // current firmware version of the device
    /**
     * Read from the cloud entry under firmwareKey, and used both as the URL suffix and as the
     * local file name.
     */
    private String firmwareFileName = "";// cloud firmware file name
    /**
     * Also decides whether stopUpdate does any work and whether back and onPause treat the screen
     * as busy.
     */
    private boolean updateInProgress; // prevents duplicate clicks on the Update button.

    /**
     * Name of the field read from the chosen JSON entry to get the file name. Outside internal
     * mode onCreate sets "filename"; in internal mode the selector sets one of four values.
     */
    private String firmwareKey = "";
    /**
     * In internal mode onResume stops at the selection prompt until this is true.
     */
    private boolean firmwareSelected = false;

    // StateFlag to sense if firmware have been downloaded.
    StateFlag firmwareDownloadState = new StateFlag();
    /**
     * Set by the notice dialog's buttons; the listener registered in confirmUpdate starts the
     * update only when it is true.
     */
    StateFlag confirmState = new StateFlag();

    /**
     * Swaps the prompt text for the firmware choices; showConnectText is its reverse.
     */
    private void hideConnectText() {
        TextView connectText = findViewById(R.id.connect_text);
        connectText.setVisibility(View.GONE);
        connectLayout.setVisibility(View.VISIBLE);
        connectVisible = true;
    }

    /**
     * Used for every end state: it hides both progress indicators and the button, so nothing more
     * can be done until the next onResume.
     */
    private void showStatus(String message) {
        updateText.setText(message);
        updateProgress.setVisibility(View.GONE);
        waitProgress.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
    }

    /**
     * The answer is delivered only through confirmState (OK sets true, NO sets false), so a caller
     * must have a listener on that flag to act on it.
     */
    private void showNoticeDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        AlertDialog warnDialog = builder.create();
        warnDialog.setTitle(title);
        warnDialog.setMessage(message);
        warnDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmState.setFlag(true);
            }
        });
        warnDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmState.setFlag(false);
            }
        });
        warnDialog.show();
    }

    /**
     * Before Android M there is no per-app exemption to ask about, so the result is false. From M
     * on it is true when the package is not exempt. Relies on this.context, which onCreate sets.
     */
    private Boolean isBatteryOptimizationEnabled(String packageName) {
        boolean optimized = false;
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (DEBUG) Log.e(TAG,"PowerMgr check");
            optimized = !powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return  optimized;
    }

    /**
     * cloudVersion of -1 means no entry has been fetched yet. Otherwise the cached version is
     * reused. The fetched array is indexed by deviceTypeToFirmware; "version" and the field named
     * by firmwareKey are read from that entry. If parsing throws before the version is stored,
     * cloudVersion stays -1 and checkFirmwareVersion reports the latest firmware, because -1 is
     * never greater than a valid device version.
     */
    private void requestFirmwareInfo(int deviceType){
        if(DEBUG) Log.d(TAG, "Info Request");
        if(cloudVersion == -1){
            if(DEBUG) {Log.d(TAG, "Current version: " + this.cloudVersion); }
            final int firmwareType = deviceTypeToFirmware(deviceType);
            final AsyncHttpClient firmwareClient = new AsyncHttpClient();
                String url = AppUtils.storageBaseUrl(this) + "/externalrelease/fw/firmware.json";
                if (internalFeatures){
                    if(DEBUG) Log.d(TAG, "Redirecting query to internal");
                    url = AppUtils.storageBaseUrl(this) + "/internalrelease/fw/firmware.json";
                }
                firmwareClient.get(url, new RequestParams(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                try {
                                    // For example, device type 16 gives index 1, so the version
                                    // comes from response[1].
                                    cloudVersion = response.getJSONObject(firmwareType).getInt("version");
                                    if (DEBUG) Log.d(TAG, "Current version: " + cloudVersion);
                                    firmwareFileName = response.getJSONObject(firmwareType).getString(firmwareKey);
                                    if (DEBUG) Log.d(TAG, "Current firmware: " + firmwareFileName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }
                                checkFirmwareVersion();
                            }
                        });
        }else{
            if(DEBUG) Log.d(TAG, " else Current version: " + cloudVersion);
            checkFirmwareVersion();
        }
    }

    /**
     * Converting device type to firmware type
     * @param deviceType type of the device reported by the scope
     */

    private int deviceTypeToFirmware(int deviceType){
        int type = -1;
        switch (deviceType){
            case 1:
                if (DEBUG) Log.d(TAG, "Downloading firmware for PMR device!");
                type = 0;
                break;
            case 16:
                if (DEBUG) Log.d(TAG, "Downloading firmware for Handheld device!");
                type = 1;
                break;
            default:
                if (DEBUG) Log.d(TAG, "Device type is not recognize!");
        }
        // Unrecognized types fall back to the first entry. Type 1 gives 0, type 16 gives 1, and
        // type 2 also gives 0.
        if(type == -1) type = 0;
        return type;
    }

    /**
     * Initiate Firmware download from specific location from amazon s3 bucket
     */
    private void downloadFirmware(){

        final AsyncHttpClient downloadClient = new AsyncHttpClient();
        String url = AppUtils.storageBaseUrl(this) + "/externalrelease/fw/"+firmwareFileName;
        if (this.internalFeatures){
            if(DEBUG) Log.d(TAG, "Redirecting download to internal");
            url = AppUtils.storageBaseUrl(this) + "/internalrelease/fw/"+firmwareFileName;
        }
        if(DEBUG) Log.d(TAG, firmwareFileName +" download started...");
        // Creates the download directory on first use; mkdirs also creates any missing parents.
        File f = new File(downloadDirectory);
        if (!f.exists()) {
            f.mkdirs();
        }
        final String filename = downloadDirectory + firmwareFileName;
        File firmwareFile = new File(filename);

        // A file already on disk is reused without any network call; cleanUp keeps only the
        // "virgin" and "selftest" files, so those are the ones normally found here.
        if (!firmwareFile.exists()) {
            downloadClient.get(url,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                                    byte[] response) {
                        OutputStream os;
                        try {
                            File file = new File(filename);
                            // The whole response body is written in one call. The flag is set only
                            // after close succeeds, so the Update button never appears for a
                            // partly written file.
                            os = new FileOutputStream(file);
                            os.write(response);
                            os.close();
                            if (DEBUG) Log.d(TAG, "Download complete!");
                            if (DEBUG) Log.d(TAG, "Location : " + filename);
                            firmwareDownloadState.setFlag(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showStatus(getString(R.string.firmware_update_failed));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                                    Header[] headers,
                                                    byte[] errorResponse,
                                                    Throwable e) {
                        // The download flag stays unset here, so the Update button is not shown.
                        showStatus("Network issue encountered!");
                        if (DEBUG) Log.d(TAG , "Issue when downloading the firmware!");
                        e.printStackTrace();

                    }
                });
            }else{
                if(DEBUG) Log.d(TAG ,"File exist!");
                firmwareDownloadState.setFlag(true);
            }
    }

    /**
     * A reply missing the type or version stops with a status message. A complete reply stores
     * both values and continues to requestFirmwareInfo, which leads on to checkFirmwareVersion.
     */
    private void fetchScopeInfo(){
        command.connect(new DeviceCommand.ConnectionListener() {
            @Override
            public void onConnected(DeviceCommand.DeviceInfo info) {
                if (info == null || info.deviceType == null  || info.firmwareVersion == null) {
                    showStatus(getString(R.string.scope_info_failed));
                    return;
                }
                if(DEBUG) Log.d(TAG, "Device Type value return by scope: "+info.deviceType);
                deviceType = info.deviceType;
                deviceVersion = info.firmwareVersion;

                requestFirmwareInfo(deviceType);
            }
        }, new DeviceCommand.Callback() {
            @Override
            public void onFailure() {
                showStatus(getString(R.string.firmware_info_failed));
            }
        });
    }

    /**
     * In internal mode cloudVersion is forced to deviceVersion + 1 (device 12 gives 13), so the
     * update branch is always taken, even if the fetch failed. Otherwise cloud 7 against device 7
     * shows the latest status, and cloud 8 starts the download. The listener is set before
     * downloadFirmware because an existing file sets the flag before that call returns.
     */
    private void checkFirmwareVersion() {
        // Check for the latest available firmware in the cloud.
        // cloudVersion==-1 is when firmware could not be retrieved for some reason.
        if (this.internalFeatures) this.cloudVersion=this.deviceVersion+1;
        if (cloudVersion <= deviceVersion) {
            if(DEBUG) Log.d(TAG, "Cloud firmware: " + cloudVersion
                    + " device firmware: " + deviceVersion);
            showStatus(getString(R.string.latest_firmware));
        } else {
            firmwareDownloadState.setListener(new StateFlag.ChangeListener() {
                @Override
                public void onStateChanged() {
                    // Only a true flag reveals the button; the selector button is hidden at the
                    // same time so the firmware choice cannot change once an update is ready.
                    if (firmwareDownloadState.getFlag()) {
                        updateText.setText(R.string.ready_to_update);
                        updateProgress.setVisibility(View.GONE);
                        waitProgress.setVisibility(View.GONE);
                        updateButton.setText(R.string.update_scope);
                        selectorButton.setVisibility(View.GONE);
                        updateButton.setVisibility(View.VISIBLE);
                        updateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmUpdate();

                            }
                        });
                    }
                }
            });
            downloadFirmware();
        }
    }

    /**
     * Repeated taps during an update do nothing. startUpdate runs only when OK sets the flag to
     * true; NO leaves the Update button in place for another try.
     */
    private void confirmUpdate() {
        if(updateInProgress) return;
        this.showNoticeDialog("Update Notice","Do not move away or turn off the screen until update is complete. Otherwise, you will need to restart the process again.");
        confirmState.setListener(new StateFlag.ChangeListener() {
            @Override
            public void onStateChanged() {
                if(confirmState.getFlag()){
                    startUpdate();
                }
            }
        });

    }

    private void startUpdate() {

        // Initialize the data source with the downloaded firmware file.
        final String filename = downloadDirectory + firmwareFileName;
        // Uses the same path that downloadFirmware wrote to, so firmwareFileName must not change
        // between the download and this point.
        this.firmwareSource = new FileDataSource(filename, 0, this.cloudVersion);

        updateText.setText(R.string.update_in_progress);
        updateProgress.setProgress(0);
        updateProgress.setVisibility(View.VISIBLE);
        waitProgress.setVisibility(View.GONE);
        // The same button now acts as Cancel; its old listener is replaced below before the
        // transfer starts.
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setText(R.string.cancel);

        // Allow the canceling of the update while it's in progress.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatus(getString(R.string.update_canceled));
                stopUpdate();
            }
        });

        // Setup the data source for the update job.
        try {
            // If opening fails, the method returns before updateInProgress is set, so stopUpdate's
            // guard skips its cleanup and the screen stays at the invalid-firmware status.
            firmwareSource.open();
        } catch (IOException e) {
            showStatus(getString(R.string.firmware_invalid));
            return;
        }

        // The screen is kept on for the whole transfer, because onPause stops the update;
        // stopUpdate clears this flag.
        updateInProgress = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Ask the device command to start the OTA update job.
        command.sendFirmware(firmwareSource, new DeviceCommand.ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                if(DEBUG) Log.d(TAG, "OTA progress = " + progress);
                updateProgress.setProgress(progress);
                // Progress 100 is treated as completion. stopUpdate resets the command first, and
                // the command is then enabled again.
                if (progress == 100) {
                    showStatus(getString(R.string.firmware_success));
                    Crashlytics.log(Log.DEBUG, TAG, "Update completed successfully.");
                    stopUpdate();
                    command.setEnabled(true);
                }
            }
        }, new DeviceCommand.Callback() {
            @Override
            public void onFailure() {
                showStatus(getString(R.string.firmware_update_failed));
                stopUpdate();
            }
        });
    }

    /**
     * Performs cleanup steps whether update job succeeds or fails.
     */
    private void stopUpdate() {
        // Do nothing if not updating.
        if (!updateInProgress) {
            // The guard lets cancel, failure, onPause and back all call this while the cleanup
            // runs only once.
            return;
        }

        // Cleared first, so a callback arriving during cleanup sees no update in progress.
        updateInProgress = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        command.reset();

        // Release OTA update data source if it's still open.
        if (firmwareSource != null) {
            // Close errors are only logged; the field is still nulled so a later update opens a
            // fresh source.
            try {
                firmwareSource.close();
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            firmwareSource = null;
        }

        cleanUp();
    }
    /**
     * Clean up the variables
     */

    private void cleanUp(){
        // The "virgin" and "selftest" files are kept so later updates reuse them. Any other file
        // is deleted, so the next update downloads it again.
        if(DEBUG) Log.d(TAG, "Cleaning up...");
        String filename = downloadDirectory + firmwareFileName;
        File firmwareFile = new File(filename);
        if (!firmwareKey.equalsIgnoreCase("virgin") && !firmwareKey.equalsIgnoreCase("selftest"))
            if (firmwareFile.exists()) {
                if (!firmwareFile.delete()) {
                    if(DEBUG) Log.d(TAG, "File is not deleted!");
                }
            }
        // Back to -1, so the next requestFirmwareInfo fetches the JSON again instead of reusing
        // the version.
        cloudVersion = -1;
        deviceType = -1;
        deviceVersion = -1;
        // Back to the key onCreate gives: the released file, or a new pick from the selector.
        firmwareKey = internalFeatures ? "" : "filename";
        // In internal mode the next onResume shows the selection prompt again.
        firmwareSelected = false;

    }

    /**
     * Shown when no device command is available, so there is no scope to check.
     */
    private void showUpdateMessage() {
        View connectView = findViewById(R.id.connect_view);
        // Set style for update message text
        TextView tv = findViewById(R.id.connect_text);
        String text = getString(R.string.update_message);
        tv.setText(AppUtils.fromHtmlCompat(text, this));
        // Show the view
        connectView.setVisibility(View.VISIBLE);
    }

    private void showFirmwareSelection() {
        View connectView = findViewById(R.id.connect_view);
        // Set style for update message text
        TextView tv = findViewById(R.id.connect_text);
        String text = getString(R.string.select_firmware);
        tv.setText(AppUtils.fromHtmlCompat(text, this));
        // Show the view
        connectView.setVisibility(View.VISIBLE);
    }

    private void hideConnectView() {
        findViewById(R.id.connect_view).setVisibility(View.GONE);
    }

    private void setupFirmwareSelector(){

        // Runs only in internal mode. Each option sets firmwareKey, marks the choice as made,
        // restores the prompt text and calls onResume directly to rerun the check flow without a
        // lifecycle change.
        this.selectorButton.setVisibility(View.VISIBLE);
        this.selectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectVisible){
                    showConnectText();
                }else{
                    hideConnectText();
                }
            }
        });

        TextView edge = findViewById(R.id.edge);
        TextView released = findViewById(R.id.release);
        TextView selfTest = findViewById(R.id.selfTest);
        TextView virgin = findViewById(R.id.clean);

        // The clean view maps to "virgin", release to "released", selfTest to "selftest" and edge
        // to "filename".
        virgin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firmwareKey="virgin";
                firmwareSelected = true;
                showConnectText();
                onResume();
            }
        });
        released.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firmwareKey="released";
                firmwareSelected = true;
                showConnectText();
                onResume();
            }
        });
        selfTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firmwareKey="selftest";
                firmwareSelected = true;
                showConnectText();
                onResume();
            }
        });
        edge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firmwareKey="filename";
                firmwareSelected = true;
                showConnectText();
                onResume();
            }
        });
        // Logs the key as it is at setup time, before any option is tapped.
        if(DEBUG) Log.d(TAG, "Selected firmware: " + firmwareKey);
    }

    private void showConnectText(){
        TextView connectText = findViewById(R.id.connect_text);
        connectText.setVisibility(View.VISIBLE);
        connectLayout.setVisibility(View.INVISIBLE);
        connectVisible = false;
    }

    /**
     * Html.ImageGetter hook: only "ic_bluetooth" is resolved, scaled to 1.5 times its intrinsic
     * size with integer math (24 gives 36, 25 gives 37) and tinted. Any other source gives null.
     */
    @Override
    public Drawable getDrawable(String source) {
        if (source.equals("ic_bluetooth")) {
            Drawable bluetooth = AppCompatResources.getDrawable(this, R.drawable.ic_bluetooth);
            if (bluetooth != null) {
                bluetooth.setBounds(0, 0,
                        3 * bluetooth.getIntrinsicWidth() / 2,
                        3 * bluetooth.getIntrinsicHeight() / 2);
                DrawableCompat.setTint(
                        bluetooth, ContextCompat.getColor(this, R.color.colorPrimaryLight));
            }
            return bluetooth;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // During an update the user must confirm: YES stops and cleans up before finishing, and NO
        // leaves the transfer running.
        if (updateInProgress) {
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage("Do you want to cancel the scope update?")
                    .setCancelable(false)
                    .setPositiveButton("YES",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopUpdate();
                            finish();
                        }
                    })
                    .setNegativeButton("NO", null )
                    .create().show();
        } else {
            super.onBackPressed();
            setResult(Activity.RESULT_CANCELED);
            // Deletes a downloaded file and clears the cached versions when leaving without
            // updating.
            this.cleanUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update);

        super.onCreate(savedInstanceState);

        Fabric.with(this, new CrashlyticsCore(), new Crashlytics());
        this.context = this;
        // Replaces the field initializer with the app-private files directory; the trailing slash
        // is needed for the paths built later.
        downloadDirectory = getFilesDir().getAbsolutePath() + "/";
        if (DEBUG) Log.d(TAG, "Download: " + downloadDirectory);

        updateButton = findViewById(R.id.update_button);
        updateText = findViewById(R.id.update_text);
        updateProgress = findViewById(R.id.update_progress);
        waitProgress = findViewById(R.id.update_wait);
        // Same preferences file that onResume reads "AllowDFU" from.
        internalFeatures = getSharedPreferences("ProfilesActivity",Context.MODE_PRIVATE)
                .getBoolean("InternalFeatures",false );
        if(DEBUG) Log.d(TAG, "onCreate internalFeatures: " + internalFeatures);

        // Setup firmware selector
        selectorButton = findViewById(R.id.selector);
        connectLayout = findViewById(R.id.layoutFabSave);
        selectorButton.setVisibility(View.GONE);
        // Starts with the prompt text visible and the selector layout hidden.
        this.showConnectText();

        if (this.internalFeatures){
            this.setupFirmwareSelector();
        } else {
            // Outside internal mode the file name always comes from the "filename" field and no
            // selection step is shown.
            firmwareKey = "filename";
        }
        hasPermission = requestPermissionIfNeeded(1010);
        if (DEBUG) Log.e(TAG, getPackageName() + " Batt optimization " + isBatteryOptimizationEnabled(context.getPackageName()));
        if (DEBUG) Log.e(TAG, "Blue  Batt optimization " + isBatteryOptimizationEnabled("com.android.bluetooth"));
    }

    @Override
    protected void onPause() {
        // The update cannot go on once the screen leaves the foreground; leaving stops it and runs
        // the full cleanup.
        super.onPause();
        if (updateInProgress) {
            stopUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults){
        // Only the first result is checked; a denial or an empty result is passed to the base
        // class.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (DEBUG) Log.d(TAG, "permission granted");
            hasPermission = true;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Order: in internal mode wait for a firmware choice; then get the command (no command shows
     * instructions); then show the checking state; then either stop at the latest status or query
     * the scope.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(DEBUG) Log.d(TAG, "Current selected firmware key: " + firmwareKey);
        if(DEBUG) Log.d(TAG, "onResume internalFeatures: " + internalFeatures);
        if (internalFeatures){
            // allow to display firmware selection options.
            if (!firmwareSelected){
                showFirmwareSelection();
                if (DEBUG) Log.d(TAG, "Need Selected firmware key: " + firmwareKey);
                return;
            }else{
                if(DEBUG) Log.d(TAG, "else Selected firmware key: " + firmwareKey);
                hideConnectView();
            }
        }

        // Looked up again on every resume, because it may be null and then later become available.
        command = AppUtils.getGaltenorApp(this).getCommand();
        if (command == null) {
            // Not possible to check for updates. Show instructions.
            cloudVersion = -1;
            showUpdateMessage();
            return;
        } else {
            hideConnectView();
        }

        updateText.setText(R.string.checking_for_updates);
        updateProgress.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        waitProgress.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getSharedPreferences("ProfilesActivity",Context.MODE_PRIVATE);
        // "AllowDFU" defaults to true. When it is false outside internal mode, the scope is never
        // queried and the latest status is shown.
        if (!internalFeatures && !prefs.getBoolean("AllowDFU",true)){
            showStatus(getString(R.string.latest_firmware));
        }else{
            fetchScopeInfo();
        }
    }
}
