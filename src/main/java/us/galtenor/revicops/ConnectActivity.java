/*
 * Shows the connected scope and uploads chosen saved profiles to it. Each onResume reloads the
 * profiles from the "ProfileList" preferences. It then asks the app's DeviceCommand for the
 * scope's details and for the ids of the profiles it holds. Both answers come back in callbacks
 * that refresh the device text or the list. The adapter reads the profiles list and the scopeIds
 * and pickedIds sets directly, so every change to them must be followed by notifyDataSetChanged.
 * An upload holds a progress dialog in progressDialog, and every way it can end clears that dialog
 * through dismissProgress.
 */
package us.galtenor.revicops;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * The connected scope: its name and hardware/firmware names, and the saved profiles, with those
 * whose id the scope holds marked. Picked complete profiles are uploaded to the scope, which is
 * then read again. With no scope connected the scanner is opened first; a cancelled scan closes
 * this screen.
 */
public class ConnectActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to tell the scanner's result from any other.
     */
    private static final int SCAN_REQUEST = 0;

    private TextView deviceText;
    private ProfileListAdapter adapter;
    /**
     * Non-null only while an upload runs; dismissProgress sets it back to null, so calling it
     * again does nothing.
     */
    private AlertDialog progressDialog;

    /** Saved profiles, sorted by name, read again on every resume. */
    private final ArrayList<Profile> profiles = new ArrayList<>();
    /** Ids of the profiles the scope holds, from the last sync. */
    private final HashSet<Integer> scopeIds = new HashSet<>();
    /** Ids of the profiles picked for upload. */
    private final HashSet<Integer> pickedIds = new HashSet<>();

    /**
     * Started for a result so that onActivityResult can close this screen when the scan does not
     * end with RESULT_OK.
     */
    private void startScanActivity() {
        Intent intent = new Intent(this, ScanActivity.class);
        startActivityForResult(intent, SCAN_REQUEST);
    }

    private void loadProfiles() {
        profiles.clear();
        SharedPreferences prefs = getSharedPreferences("ProfileList", Activity.MODE_PRIVATE);
        // Every entry is a profile's JSON keyed by its name; getAll returns Objects, hence
        // toString.
        for (Object value : prefs.getAll().values()) {
            // Entries that fail to parse are skipped, as ProfilesActivity does.
            Profile profile = Profile.fromJson(value.toString());
            if (profile != null) {
                profiles.add(profile);
            }
        }
        // Adapter positions index straight into this list, so it is sorted before the adapter is
        // told to redraw.
        Collections.sort(profiles);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called first with null info to show just the name, then again from onConnected with the
     * details; either version field may be missing on its own.
     */
    private void showDevice(DeviceCommand command, DeviceCommand.DeviceInfo info) {
        String text = command.getName();
        if (info != null) {
            if (info.hardwareVersion != null) {
                text += "\nHW Version: " + HomeActivity.getHardwareName(info.hardwareVersion.intValue());
            }
            if (info.firmwareVersion != null) {
                text += "\nFW Version: " + HomeActivity.getFirmwareName(info.firmwareVersion.intValue());
            }
        }
        deviceText.setText(text);
    }

    /**
     * Profiles are matched to the scope by id, not by name. On failure the marks from the last
     * successful sync stay as they were.
     */
    private void readScopeProfiles(DeviceCommand command) {
        command.syncProfiles(new DeviceCommand.SyncCallback() {
            @Override
            public void onSynced(ArrayList<Profile> profileList) {
                // Cleared first so that a profile removed from the scope loses its mark.
                scopeIds.clear();
                for (Profile profile : profileList) {
                    scopeIds.add(profile.id);
                }
                adapter.notifyDataSetChanged();
            }
        }, new DeviceCommand.Callback() {
            @Override
            public void onFailure() {
                Toast.makeText(ConnectActivity.this, "Could not read the scope's profiles.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Uploads the picked profiles that are complete; incomplete ones cannot be picked.
     */
    private void uploadPicked() {
        // Final so the upload callbacks can read the scope again through the same command.
        final DeviceCommand command = AppUtils.getGaltenorApp(this).getCommand();
        // With no command there is no scope to upload to, so the scanner is opened instead.
        if (command == null) {
            startScanActivity();
            return;
        }

        ArrayList<Profile> upload = new ArrayList<>();
        // The loop walks the profiles rather than pickedIds. Ids picked for profiles that are no
        // longer saved are ignored, and uploads go in name order.
        for (Profile profile : profiles) {
            // isComplete is checked again because pickedIds can still hold the id of a profile
            // that has since become incomplete; its row only shows unchecked.
            if (pickedIds.contains(profile.id) && profile.isComplete()) {
                upload.add(profile);
            }
        }
        if (upload.isEmpty()) {
            Toast.makeText(this, "Pick the profiles to upload.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Created before uploadProfiles so that any callback, even one run during that call, finds
        // the dialog to dismiss.
        progressDialog = new ProgressDialogBuilder(this).createProgress("Uploading profiles...");
        progressDialog.show();

        // A false return means the upload never started, so the dialog is dismissed and the
        // failure reported right here.
        boolean started = command.uploadProfiles(upload, new DeviceCommand.UploadCallback() {
            @Override
            public void onUploaded() {
                dismissProgress();
                // The scope is read again so the on-scope marks include the profiles just
                // uploaded.
                readScopeProfiles(command);
            }
        }, new DeviceCommand.Callback() {
            @Override
            public void onFailure() {
                dismissProgress();
                Toast.makeText(ConnectActivity.this, "Upload failed.", Toast.LENGTH_SHORT).show();
                // The scope is read after a failure too, so the marks show what it holds now.
                readScopeProfiles(command);
            }
        });
        if (!started) {
            dismissProgress();
            Toast.makeText(this, "Upload failed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void editProfile(Profile profile) {
        // ProfilesActivity's one-profile mode: the extra is the name the profile is saved under.
        Intent intent = new Intent(this, ProfilesActivity.class);
        intent.putExtra("Profile", profile.name);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_connect);
        super.onCreate(savedInstanceState);

        deviceText = findViewById(R.id.connect_device);

        RecyclerView recyclerView = findViewById(R.id.connect_profile_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before onResume, whose loadProfiles notifies it.
        adapter = new ProfileListAdapter();
        recyclerView.setAdapter(adapter);

        findViewById(R.id.connect_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPicked();
            }
        });

        findViewById(R.id.connect_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConnectActivity.this, CalibrateActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled scan finishes this screen in onActivityResult, before this runs.
        if (isFinishing()) return;

        // Reloaded on every resume so that profiles edited in ProfilesActivity show on return.
        loadProfiles();

        final DeviceCommand command = AppUtils.getGaltenorApp(this).getCommand();
        if (command == null) {
            // Cleared so that no earlier scope's name stays on screen while scanning.
            deviceText.setText("");
            startScanActivity();
            return;
        }

        // The name shows at once; the versions are added when connect answers.
        showDevice(command, null);
        command.connect(new DeviceCommand.ConnectionListener() {
            @Override
            public void onConnected(DeviceCommand.DeviceInfo info) {
                showDevice(command, info);
            }
        }, new DeviceCommand.Callback() {
            @Override
            public void onFailure() {
                Toast.makeText(ConnectActivity.this, "Could not read the scope's details.", Toast.LENGTH_SHORT).show();
            }
        });
        // Issued right after connect without waiting for it, so the two answers may arrive in
        // either order.
        readScopeProfiles(command);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK return lets the following onResume carry on; any other result closes the
        // screen, since it cannot work without a scope.
        if (requestCode == SCAN_REQUEST && resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected, boolean error) {
        // A lost connection ends any upload in progress without its callbacks.
        if (!connected) {
            // Dismissed before the change is passed on to BaseActivity's handling.
            dismissProgress();
        }
        super.onConnectionChanged(connected, error);
    }

    @Override
    protected void onConnectionLost() {
        // Without a scope this screen has nothing to show, so it closes.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window.
        dismissProgress();
        super.onDestroy();
    }

    /**
     * One row per entry of profiles, by position; it holds no data of its own.
     */
    class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileRowHolder> {

        class ProfileRowHolder extends RecyclerView.ViewHolder {
            CheckBox pick;
            TextView name;
            TextView scopeMark;

            ProfileRowHolder(View itemView) {
                super(itemView);
                pick = itemView.findViewById(R.id.connect_profile_pick);
                name = itemView.findViewById(R.id.connect_profile_name);
                scopeMark = itemView.findViewById(R.id.connect_profile_on_scope);
            }
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        @Override
        public ProfileRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_connect_profile, parent, false);
            final ProfileRowHolder holder = new ProfileRowHolder(view);

            // Listeners are set once per holder and look up the position at click time, because
            // recycled holders show different profiles.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // NO_POSITION comes while the row is being removed or the data is being
                    // changed; using it as an index would throw.
                    if (position == RecyclerView.NO_POSITION) return;
                    editProfile(profiles.get(position));
                }
            });

            holder.pick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    Profile profile = profiles.get(position);
                    // At this point the checkbox already shows its new state, so it tells whether
                    // the profile was just picked or unpicked.
                    if (holder.pick.isChecked()) {
                        pickedIds.add(profile.id);
                    } else {
                        pickedIds.remove(profile.id);
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ProfileRowHolder holder, int position) {
            Profile profile = profiles.get(position);
            boolean complete = profile.isComplete();
            holder.name.setText(profile.name);
            // An incomplete profile cannot be picked and shows unchecked even if its id is still
            // in pickedIds.
            holder.pick.setEnabled(complete);
            holder.pick.setChecked(complete && pickedIds.contains(profile.id));
            // INVISIBLE rather than GONE keeps the mark's space, so the rows stay aligned.
            holder.scopeMark.setVisibility(scopeIds.contains(profile.id) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
