/*
 * Keeps app-wide state for the lifetime of the process: the currently running DeviceCommand and
 * the last known device location. onCreate installs Calligraphy's default font and creates the
 * fused location client, so requestLocation only works after onCreate has run. requestLocation
 * fills the cached location later, from a listener, so getLocation returns null or an older fix
 * until that listener fires. setCommand cancels the previous command before it starts the new one,
 * and onTerminate cancels whichever command is current.
 */
package us.galtenor.revicops;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class GaltenorOpsApp extends Application {

    /**
     * If the location mode setting can't be read, the mode stays off, so the method reports
     * location as disabled.
     */
    public Boolean isLocationEnabled(Activity activity) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            Context context = activity.getApplicationContext();

            locationMode = Settings.Secure.getInt(
                  context.getContentResolver(), Settings.Secure.LOCATION_MODE);

      } catch (Settings.SettingNotFoundException e) {
          e.printStackTrace();
      }

      return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

	private DeviceCommand command;
	public DeviceCommand getCommand() {
		return command;
	}

	/**
	 * Passing null only cancels the current command and leaves none running.
	 */
	public void setCommand(DeviceCommand command) {
		if( this.command!=null ) this.command.cancel();
		this.command = command;
		if( this.command!=null ) this.command.start();
	}

	private Location        location;
	private FusedLocationProviderClient  locationClient;
	public Location getLocation() {
		return location;
	}

	public void requestLocation(Activity activity) {
		try {
			// getLastLocation may deliver null when no fix is cached, and that null replaces the
			// stored location. The listener is scoped to the activity, so it is dropped if the
			// activity stops first.
			locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location l) {
					location = l;
				}
			});
		} catch (SecurityException e) {e.printStackTrace();}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("Play-Regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build()
		);

		locationClient = LocationServices.getFusedLocationProviderClient(this);
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		if( command!=null ) command.cancel();
	}

}
