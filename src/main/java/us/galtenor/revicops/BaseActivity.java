/*
 * Base for the app's screens: it wraps each activity's context for Calligraphy fonts, builds a
 * custom toolbar whose title comes from the activity's manifest label, and shows connect and
 * device icons tied to the DeviceCommand held by the application object. onResume registers the
 * activity as that command's ScopeListener and onPause clears it, so only the screen in front
 * receives onConnectionChanged. Subclasses call requestPermissionIfNeeded with code 0 for location
 * or 1010 for storage. When a denial comes back in onRequestPermissionsResult, the same codes pick
 * the message and offer a retry or the app settings page. onCreate looks up R.id.toolbar right
 * after super.onCreate, so a view with that id must be findable by then.
 */
package us.galtenor.revicops;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

abstract class BaseActivity extends AppCompatActivity implements DeviceCommand.ScopeListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Set in onCreate from the custom action bar view. onConnectionChanged and onResume show them
     * only while the shared command is connected.
     */
    protected ImageView connectIcon;
    protected ImageView deviceIcon;

    @Override
    public void onConnectionChanged(boolean connected, boolean error) {
        if (connected) {
            connectIcon.setVisibility(View.VISIBLE);
            deviceIcon.setVisibility(View.VISIBLE);
        } else {
            connectIcon.setVisibility(View.INVISIBLE);
            deviceIcon.setVisibility(View.INVISIBLE);
            AppUtils.getGaltenorApp(this).setCommand(null);
            if (!error) {
                new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setMessage("Lost connection to scope.")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onConnectionLost();
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Empty hook run from the lost-connection dialog's OK button; subclasses override it to react.
     */
    protected void onConnectionLost() {}

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request,
     * first through a rationale dialog when the system asks for one, and returns false, so the
     * caller must wait for onRequestPermissionsResult. Any request code other than 0 or 1010
     * returns false without asking anything.
     */
    protected boolean requestPermissionIfNeeded(final int requestCode) {
        String message;
        final String permission;
        String appName = getString(R.string.app_name);

        switch (requestCode) {
            case 0:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                message = appName + " " + "requires access to your location to find devices over Bluetooth.";
                break;
            case 1010:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                message = appName + " " + "requires access to your storage to save device firmware.";
                break;
            default:
                return false;
        }

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // The rationale dialog can't be cancelled, so Next, which issues the same request with the
        // same code, is the only way on.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    }).create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }

        // Still false after asking: the outcome arrives later in onRequestPermissionsResult under
        // this requestCode.
        return false;
    }

    /**
     * Also run by tapping the connect area of the custom action bar (see onCreate).
     */
    protected void openScanner() {
        Intent scanIntent = new Intent(this, ScanActivity.class);
        startActivity(scanIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new CrashlyticsCore(), new Crashlytics());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Only the custom view is shown: the standard title and home arrow are off, and the
        // inflated actionbar layout supplies its own title and back button.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        // Zero insets let the custom view reach the toolbar's edges instead of starting after the
        // default start inset.
        toolbar.setContentInsetsAbsolute(0,0);

        ActivityInfo activityInfo;

        try {
            // This activity's own manifest entry supplies both the label, shown upper-cased as the
            // title, and parentActivityName, which decides the back button.
            activityInfo = getPackageManager().getActivityInfo(
                    getComponentName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            activityInfo = null;
        }

        TextView actionBarTitle = actionBarView.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(activityInfo.loadLabel(getPackageManager()).toString().toUpperCase());

        ImageView backButton = actionBarView.findViewById(R.id.action_bar_back);

        if (activityInfo.parentActivityName == null) {
            // INVISIBLE rather than GONE keeps the button's space, so the title stays where it is.
            backButton.setVisibility(View.INVISIBLE);
        } else {
            //Activities with a parent activity in the manifest get a working back arrow
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        actionBarView.findViewById(R.id.action_bar_connect_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanner();
            }
        });

        connectIcon = actionBarView.findViewById(R.id.action_bar_connect);
        deviceIcon = actionBarView.findViewById(R.id.action_bar_device);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the listener means connection changes during the pause don't reach this
        // screen. onResume attaches it again and refreshes the icons from isBound.
        DeviceCommand command = AppUtils.getGaltenorApp(this).getCommand();
        if (command != null) {
            command.setListener(null);
        }
    }

    /**
     *
     * @param requestCode The request code passed to requestPermissions
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, int[] grantResults) {
        // Only the first result is read, since requestPermissionIfNeeded asks for one permission
        // at a time. An empty result array, as from an interrupted request, falls through to the
        // denial dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "permission granted");
            return;
        }

        String message;
        switch (requestCode) {
            case 0:
                message = "Cannot continue without access to your location to find devices over Bluetooth.";
                break;
            case 1010:
                message = "Update will not be able to proceed without the ability to save the firmware.";
                break;
            // Request codes other than 0 and 1010 end here with no dialog.
            default:
                return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        // The dialog can't be cancelled: the user must pick Back, which finishes this activity, or
        // the positive button chosen below.
        dialog.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // shouldShowRequestPermissionRationale is true after a plain denial, so the system prompt
        // can still be shown again. When it is false the system will no longer prompt, and only
        // the app's settings page can grant the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            dialog.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                }
            });
        } else {
            dialog.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myAppSettings = new Intent();
                    myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                    // The package: URI opens this app's own details page. The flags keep that page
                    // in a separate task out of recents, and finish() closes this screen behind
                    // it.
                    myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                    myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(myAppSettings);
                    finish();
                }
            });
        }

        dialog.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceCommand command = AppUtils.getGaltenorApp(this).getCommand();
        if (command != null) {
            // Takes over onConnectionChanged from the previous screen, which cleared its
            // registration in onPause.
            command.setListener(this);
            // The icons show only while the command is bound. Without a command they are
            // hidden.
            int status = command.isBound() ? View.VISIBLE : View.INVISIBLE;
            connectIcon.setVisibility(status);
            deviceIcon.setVisibility(status);
        } else {
            connectIcon.setVisibility(View.INVISIBLE);
            deviceIcon.setVisibility(View.INVISIBLE);
        }
    }
}
