package us.galtenor.revicops;

import java.util.ArrayList;

/**
 * Abstract class for device commands
 */
abstract class DeviceCommand {
    /**
     * Each operation returns whether the command was started. Results arrive later through the
     * callbacks passed in.
     */
    protected final String name;
    /**
     * Whether the command is bound to the Bluetooth service. Starts false; subclasses set it.
     */
    protected boolean bound;
    /**
     * Protected so subclasses can report connection changes directly.
     */
    protected ScopeListener listener; // expose listener for overrides

    DeviceCommand(String name) {
        this.name = name;
        bound = false;
    }

    public String getName() { return name; }
    public void setListener(ScopeListener listener) { this.listener = listener; }
    /**
     *  Set device enabled state
     * @param enabled  device enabled flag
     */
    public abstract void setEnabled(boolean enabled);
    /** Runs the given calibration step
     * @param step      calibration step
     * @param progress  CalibrateCallback object
     * @param callback  general callback object
     * @return command started
     */
    public abstract boolean calibrate(int step, CalibrateCallback progress,
        Callback callback);
    /** Uploads the list of profiles
     * @param profiles  list of profiles to upload
     * @param progress  UploadCallback object
     * @param callback  general callback object
     * @return command started
     */
    public abstract boolean uploadProfiles(ArrayList<Profile> profiles, UploadCallback progress,
        Callback callback);
    /** Sends the firmware image to the device
     * @param source    ByteSource object accessor to firmware image
     * @param progress  ProgressCallback object for update progress
     * @param callback  general callback object
     * @return command started
     */
    public abstract boolean sendFirmware(ByteSource source, ProgressCallback progress,
        Callback callback);
    /** Connects to the device
     * @param listener  ConnectionListener object for on connected update
     * @param callback  general callback object
     * @return command started
     */
    public abstract boolean connect(ConnectionListener listener, Callback callback);
    /**
     * Synchronizes current profiles with the device
     * @param progress  SyncCallback object with profile results
     * @param callback  general callback object
     * @return command started
     */
    public abstract boolean syncProfiles(SyncCallback progress, Callback callback);

    public boolean isBound() { return bound; }

    /**
     * Starts the command
     */
    public abstract void start();
    /**
     * Cancels the command
     */
    public abstract void cancel();
    /**
     * Resets the command
     */
    public abstract void reset();

    static class DeviceInfo {
        /**
         * Boxed fields stay null until set.
         */
        Integer versionMajor, versionMinor, buildNumber, hardwareRevision, batteryLevel;
        Boolean charging;
        Integer deviceType, hardwareVersion, firmwareVersion;
        Boolean calibrated;
        boolean mounted;
    }

    interface ScopeListener {
        /**
         * connected and error are separate flags, so both a failed and a normal connection change
         * can be reported: start() reports (true, false), cancel() (false, false), and
         * setEnabled(enabled) (false, enabled).
         */
        void onConnectionChanged(boolean connected, boolean error);
    }

    interface Callback {
        void onFailure();
    }

    interface ConnectionListener {
        void onConnected(DeviceInfo info);
    }

    interface SettingsCallback {
        void onSettings(GaltenorProtocol.DeviceSettings settings);
    }

    interface ProgressCallback {
        void onProgress(int progress);
    }

    interface SetSettingsCallback {
        void onSettingsSet();
    }

    interface UploadCallback {
        void onUploaded();
    }

    interface SyncCallback {
        void onSynced(ArrayList<Profile> profileList);
    }

    interface CalibrateCallback {
        void onCalibrated();
    }
}
