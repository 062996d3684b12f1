/*
 * The host's part, which a phone does for the app and Robolectric leaves to its user: Bluetooth on
 * and LE present, the app's Bluetooth service created and bound by the system, the permissions
 * granted and location on, and the storage setting pointed at a local storage server.
 */
package us.galtenor.revicops.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.robolectric.Robolectric;

import us.galtenor.revicops.BluetoothLeService;

public class AndroidHost {
    /** Prepares the phone for the app; pass null as storageBaseUrl to keep the app's own setting. */
    public static void prepare(Application app, String storageBaseUrl) {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Android creates the service when the app binds to it; here it is created once, before
        // any bind, and every bind to this component receives the same binder.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        // Android calls onServiceDisconnected only when the service's process dies, never for
        // the app's own unbindService; Robolectric does by default.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        if (storageBaseUrl != null) {
            app.getSharedPreferences("ProfilesActivity", Context.MODE_PRIVATE).edit()
                    .putString("StorageBaseUrl", storageBaseUrl).commit();
        }
    }
}
