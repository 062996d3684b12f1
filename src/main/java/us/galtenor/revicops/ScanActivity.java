/*
 * Runs a Bluetooth LE scan, lists each device that advertises the service UUID in
 * BleUuids.SERVICE_UUID, and hands the one the user taps back to the caller by storing it on the
 * application object through setCommand and finishing with RESULT_OK. onCreate checks for BLE
 * support and an adapter, wires the RecyclerView to the shared scopes list and clears any earlier
 * choice. onResume asks for Bluetooth to be enabled if needed and, once permission is granted,
 * starts scanning; onPause stops it. The scan callback appends new devices to scopes, and
 * ScanAdapter reads that same list for its count and rows.
 */
package us.galtenor.revicops;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends BaseActivity {

    private final static String logTag = ScanActivity.class.getSimpleName();

    private BluetoothAdapter bluetoothAdapter;
    private LinearLayout searchLayout;
    private LinearLayout chooseLayout;
    private ScanAdapter scopeAdapter;
    /**
     * Backing list for ScanAdapter: emptied at the start of every scan and appended to by the scan
     * callback; the adapter keeps no copy of its own.
     */
    private ArrayList<DeviceCommand> scopes;
    /**
     * Null while no animation runs; set inside the runnable posted by startScan and cancelled and
     * cleared by stopScan.
     */
    private ObjectAnimator scanAnimator;
    /**
     * Gates scanning in onResume; set from requestPermissionIfNeeded(0) in onCreate and set to
     * true again by onRequestPermissionsResult on a grant.
     */
    private boolean permissionGranted;

    /**
     * Exactly one of the two panels is shown at a time: search while waiting for a device, choose
     * once a device is found or after pausing.
     */
    private void showChooseLayout() {
        searchLayout.setVisibility(View.GONE);
        chooseLayout.setVisibility(View.VISIBLE);
    }

    private void showSearchLayout() {
        searchLayout.setVisibility(View.VISIBLE);
        chooseLayout.setVisibility(View.GONE);
    }

    /**
     * Returns silently when the adapter has no LE scanner, which is the case while Bluetooth is
     * off. The location dialog does not block: the scan below starts whether or not location is
     * on.
     */
    private void startScan() {
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null)
            return;
        boolean locationEnabled = AppUtils.getGaltenorApp(this).isLocationEnabled(this);

        if (!locationEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle("Acme App ")
                    .setMessage("Bluetooth Low Energy requires GPS location service to work correctly. Please enable the location service.\n")
                    .setCancelable(false)
                    .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Back closes the activity without setting a result here.
                            finish();
                        }
                    })
                    .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings in a new task, kept out of
                            // history and the recents list.
                            Intent intent = new Intent();
                            intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    });

            AlertDialog locationDialog = builder.create();
            locationDialog.show();
        } else {
            AppUtils.getGaltenorApp(this).requestLocation(this);
        }

        // A rescan starts from an empty list; the whole-set notification is needed because every
        // row was removed at once.
        scopes.clear();
        scopeAdapter.notifyDataSetChanged();

        deviceIcon.setVisibility(View.INVISIBLE);
        connectIcon.setVisibility(View.VISIBLE);

        // start animation
        connectIcon.post(new Runnable() {
            @Override
            public void run() {
                int w = connectIcon.getMeasuredWidth();
                scanAnimator = ObjectAnimator.ofFloat(connectIcon, "translationX", w, -w);
                scanAnimator.setDuration(1000);
                scanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                scanAnimator.setInterpolator(new LinearInterpolator());
                scanAnimator.start();
            }
        });

        // No filters, so every advertisement reaches scanCallback and the service check is done in
        // onScanResult; low-latency mode reports the same device many times.
        bluetoothLeScanner.startScan(new ArrayList<ScanFilter>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);

    }

    private void stopScan() {
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null)
            return;

        connectIcon.setVisibility(View.INVISIBLE);

        if (scanAnimator != null) {
            scanAnimator.cancel();
            scanAnimator = null;
        }

        // Must be given the same callback object that started the scan, which is why scanCallback
        // is a single field.
        bluetoothLeScanner.stopScan(scanCallback);
    }

    @Override
    protected void openScanner() {
        // Stopping first avoids starting a second scan with a callback that is already registered.
        stopScan();
        showSearchLayout();
        startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable-Bluetooth request from onResume; cancelling it, or
        // cancelling request 101, finishes the activity with RESULT_CANCELED. Every other result
        // goes to the base class.
        if (((requestCode == 1) && (resultCode == RESULT_CANCELED)) || ((requestCode == 101) && (resultCode == RESULT_CANCELED))) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so it is in place while the base class runs its
        // own onCreate.
        setContentView(R.layout.activity_scan);
        super.onCreate(savedInstanceState);

        Fabric.with(this, new CrashlyticsCore(), new Crashlytics());

        // Check if Bluetooth LE is supported
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Initializes a Bluetooth adapter.
        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }


        // Scope list
        searchLayout = findViewById(R.id.scope_search);
        chooseLayout = findViewById(R.id.scope_choose);

        RecyclerView recyclerView = findViewById(R.id.scope_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        scopes = new ArrayList<>();
        scopeAdapter = new ScanAdapter();
        recyclerView.setAdapter(scopeAdapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));


        // While a request is pending the flag stays false and onResume shows nothing new until
        // onRequestPermissionsResult sets it.
        permissionGranted = requestPermissionIfNeeded(0);

        // Clears any earlier choice so a caller reading the command after a cancel sees null.
        AppUtils.getGaltenorApp(this).setCommand(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The choose panel is shown so devices found so far stay visible while the scan is
        // stopped.
        stopScan();
        showChooseLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first result is checked; a denial is passed on to the base class.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag, "permission granted");

            permissionGranted = true;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Ensures Bluetooth is enabled on the device. If not, prompt the user to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
            return;
        }


        if (permissionGranted) {
            showSearchLayout();
            startScan();
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(logTag, "Bluetooth scan failed: " + errorCode);
            // Stops the scanner and animation but keeps the devices already listed.
            stopScan();

        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log.d(logTag, "Bluetooth scan type: " + callbackType + " result: " + result);
            final BluetoothDevice bluetoothDevice = result.getDevice();

            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null)
                return;

            // Only devices advertising the scope service are listed
            List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
            if (serviceUuids == null || !serviceUuids.contains(new ParcelUuid(BleUuids.SERVICE_UUID)))
                return;

            // A wrapper is built for every matching advertisement; only ones not already in scopes
            // are kept.
            DeviceConnection scope = new DeviceConnection(getApplicationContext(), bluetoothDevice);

            // Low-latency scanning reports the same device many times. Duplicates are caught here
            // by DeviceConnection equality.
            if (scopes.contains(scope))
                return;

            Log.d(logTag, "Found a new Acme scope!!!");

            // The first new device switches the screen from searching to the list.
            showChooseLayout();

            scopes.add(scope);

            // The index is captured before posting so the notification names the row just
            // appended.
            final int index = scopes.size() - 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scopeAdapter.notifyItemInserted(index);
                }
            });
        }
    };

    class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ScopeViewHolder> {

        @Override
        public int getItemCount() {
            return scopes.size();
        }

        @Override
        public ScanAdapter.ScopeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ScanAdapter.ScopeViewHolder holder, int position) {
            bindScope(holder, position);
        }

        /**
         * Rows show only the device name, read from scopes at the bound position.
         */
        public void bindScope(ScopeViewHolder holder, int position) {
            final DeviceCommand scope = scopes.get(position);
            Log.d(logTag, "position:" + position + " name:" + scope.getName());
            holder.scopeName.setText(scope.getName());
        }

        public class ScopeViewHolder extends RecyclerView.ViewHolder {

            TextView scopeName;
            View itemView;

            public ScopeViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                scopeName = itemView.findViewById(R.id.list_scope_name);
            }
        }

        /**
         * One click listener per inflated view; the position is read at click time through
         * getAdapterPosition, so a recycled holder reports its current row.
         */
        public ScopeViewHolder createHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_scan, parent, false);

            final ScopeViewHolder holder = new ScopeViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();

                    final DeviceCommand scope = scopes.get(position);

                    Log.d(logTag, "Connect to scope:" + scope.getName());

                    // The choice goes back to the caller through the application. The result carries
                    // no intent data.
                    AppUtils.getGaltenorApp(parent.getContext()).setCommand(scope);

                    // The result carries no intent data.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });

            return holder;
        }
    }

}
