/*
 * Shows and edits the user's ballistic profiles, each a firearm paired with an ammo load. Every
 * profile is stored as JSON in the "ProfileList" preferences under its name, so renaming a profile
 * means removing the old key and writing a new one. onResume rebuilds the sorted in-memory list
 * from those preferences, and the adapter shares that same list. firearmsByName indexes the
 * distinct firearms and feeds the firearm picker, while ammoLibrary is read once from ammo.json
 * and feeds the ammo picker. The id counter is read in onCreate and written back in onDestroy.
 */
package us.galtenor.revicops;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilesActivity extends BaseActivity implements ProfileAdapter.ProfileListener {
    private static final String TAG = "ProfilesActivity";

    private RecyclerView    recyclerView;
	private ProfileAdapter  adapter;
    private SharedPreferences prefs;
    private ArrayList<Profile>   profiles;
    private ArrayList<AmmoProfile> ammoLibrary;
    private HashMap<String, Firearm> firearmsByName;
    private final Boolean DEBUG    = false;
    private int                 lastProfileId;
    private String              storageDir;

    public ProfilesActivity() {
        // Only the external storage prefix is set here; onCreate appends the package name, which
        // needs the activity's context.
        storageDir = Environment.getExternalStorageDirectory().toString() + "/Android/data/";
    }
    /**
     * Exact, case-sensitive scan of the in-memory list; -1 means no profile has the name.
     */
    private int indexOfName(String name) {
        for( int i=0; i<profiles.size(); i++ ) {
            if( profiles.get(i).name.equals(name) ) return i;
        }
        return -1;
    }

    //-------------------
    // S A V E   P R O F I L E
    //-------------------
    private void setUnit(Profile profile, int isMetric) {
	    // Saved right away, which also stamps a new date on the profile.
	    profile.metric = isMetric;
	    saveProfile(profile);
    }

    /**
     * The old key must be removed before the name changes, since the name is the prefs key;
     * otherwise the old entry would stay behind as a second copy. The row moves to keep the list
     * sorted, which addProfile relies on to find a taken name.
     */
    private void renameProfile(Profile profile, String newName) {
	    removeFromPrefs(profile);
	    profile.name    = newName;
	    profile.renamed = true;
	    saveProfile(profile);
	    int from = profiles.indexOf(profile);
	    Collections.sort(profiles);
	    if( from!=-1 ) adapter.notifyItemMoved(from, profiles.indexOf(profile));
    }

    private void saveProfile(Profile profile) {
	    // The date is stamped before serialising, so it changes even if the JSON step fails and
	    // nothing is stored. apply writes in the background.
	    profile.date = new Date();
	    SharedPreferences.Editor editor = prefs.edit();
        try {
        	String profileString = profile.toJson();
            editor.putString(profile.name, profileString);
            editor.apply();
        } catch (JSONException e) {
            if (DEBUG) {Log.e(TAG, "JSON parsing error: " + e.getMessage());};
            Crashlytics.logException(e);
        }
    }

	private void removeFromPrefs(Profile profile) {
	    // Only a profile that is still in the list has its key removed.
	    if( profiles.indexOf(profile)==-1 ) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(profile.name);
		editor.apply();
	}

    private void deleteProfile(Profile profile) {
        int i = profiles.indexOf(profile);
        if( i==-1 ) return;
	    removeFromPrefs(profile);
        profiles.remove(i);
        // The firearm index is rebuilt from the remaining profiles, so a firearm used only by the
        // deleted profile drops out of the firearm picker.
        firearmsByName.clear();
        for( Profile p : profiles ) registerFirearm(p);
        adapter.notifyItemRemoved(i);
    }
    /**
     * Walks the list, which must already be in name order. The first larger name gives the insert
     * position, and an equal name refuses the add. The profile is saved only when it is added.
     */
    private boolean addProfile(Profile profile) {
        int i = 0;
        for( i=0; i<profiles.size(); i++ ) {
            int c = profile.compareByName(profiles.get(i));
            if( c<0 ) {
                break;
            }
            if( c== 0 ) {
                return false;
            }
        }
        profiles.add(i, profile);
        adapter.notifyItemInserted(i);
        recyclerView.scrollToPosition(i);
        saveProfile(profile);
        return true;
    }
    /**
     * Ids run from 1 to 0xFFFF and wrap back to 1. "free" stays true only when no profile already
     * holds the candidate id, and only then is the id taken.
     */
    private int nextProfileId() {
        boolean done = false, free;
        while( !done ) {
            free = true;
            lastProfileId++;
            // Example: with lastProfileId at 65535 the next candidate is 65536, which wraps to 1;
            // if some profile already holds id 1, the next pass tries 2.
            if( lastProfileId>0xFFFF ) {
                lastProfileId = 1;
            }
            for( Profile p : profiles ) {
                if( p.id==lastProfileId ) {
                    free = false;
                    break;
                }
            }
            if( free ) done = true;
        }
        if(DEBUG){Log.d(TAG,"allocated profile id " + lastProfileId);}
        return lastProfileId;
    }

    //-------------------
    // P R O F I L E   C A L L B A C K S
    //-------------------

    @Override
    public void onDeleteClicked(final Profile profile) {
        Snackbar.make(recyclerView, "Profile deleted.", Snackbar.LENGTH_LONG)
                .setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo puts back the same object at its sorted position and saves it
                        // again. It does nothing if another profile has taken the name in the
                        // meantime.
                        addProfile(profile);
                    }
                })
                .show();
        deleteProfile(profile);
    }

    @Override
    public void onUnitChanged(final Profile profile, int isMetric, final ProfileAdapter.ProfileViewHolder holder) {
	    // The index is taken first; setUnit doesn't reorder the list, so the index stays valid for
	    // the refresh below.
	    int i = profiles.indexOf(profile);
	    if(DEBUG){Log.d(TAG,"IsMetric update on SharedPrefs");}
	    setUnit(profile, isMetric);
	    /* toggle unit system */
	    UnitSettings.setUnitSystem(isMetric);
		if(DEBUG){Log.d(TAG,"onProfileUnitChanged -- position: " + i + " metric value: " + UnitSettings.isMetric());}
		adapter.rebuildFirearm(profile, holder);
		adapter.rebuildAmmo(profile, holder);
		adapter.notifyDataSetChanged();
		adapter.notifyItemChanged(i);
    }

    @Override
    public void onProfileRenamed(final Profile profile, String newName) {
        // Renaming to the current name is a no-op. A name held by another profile is refused and
        // the renamed profile's row is refreshed, which puts its name back.
        if( profile.name.equals(newName) ) return;
        int i = indexOfName(newName);
        if( i!=-1 ) {
	        Snackbar.make(recyclerView, "Profile name already exists.", Snackbar.LENGTH_LONG).show();
            adapter.notifyItemChanged(profiles.indexOf(profile));
            return;
        }
        renameProfile(profile, newName);
    }

    @Override
    public boolean onAmmoClicked(final Profile profile, final ProfileAdapter.ProfileViewHolder holder) {
        // Returning false leaves the click to the caller. The picker is offered only when the
        // profile's ammo is empty and its ammo section is collapsed.
        if( !profile.ammo.isEmpty() ) return false;
        if( holder.ammoExpandable.isExpanded() ) return false;
        // Without a caliber there is nothing to filter the library by, so a dialog is shown
        // instead and the click counts as handled.
        if( profile.firearm.caliber==null ) {
	        AlertDialog ad = new AlertDialog.Builder(this, R.style.AlertDialogTheme).create();
	        ad.setTitle("No Caliber");
	        ad.setMessage("You must enter a caliber for the firearm prior to selecting the ammo.");
	        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
		        }
	        });
	        ad.show();
            return true;
        }

        //--- Create a new menu view
        final MenuView   menu  = new MenuView(this);
        final CenteredPopup popup = new CenteredPopup(menu);
        menu.setDisplayItems(8);
        // "Manual" has id -1, so the listener keeps the current ammo but still runs onItemChanged.
        menu.addItem("Manual", -1);
        boolean empty = true;
        for( int i=0; i<ammoLibrary.size(); i++ ) {
        	// Library entry 0 is skipped when it has no caliber.
        	if( i==0 ){
		        AmmoProfile test = ammoLibrary.get(0);
		        try{
			        if(test.caliber == null) continue;
		        } catch (Exception e) {
			        if(DEBUG) { Log.d(TAG, "Skipping index 0 from library - ammo.json"); }
			        Crashlytics.logException(e);
			        continue;
		        }
	        }
            // Each menu id is the entry's library index, which lets the listener fetch the chosen
            // entry directly.
            if( ammoLibrary.get(i).caliber.equals(profile.firearm.caliber) ) {
                menu.addItem(ammoLibrary.get(i).name, i);
                empty = false;
            }
        }

        //--- Don't show the menu if there are no matching profiles
        if( empty ) return false;

        //--- Listen on the menu for the selection
        menu.setOnClickListener(new MenuView.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                if(DEBUG){Log.d(TAG, "ammo position " + index);}
                if( index>=0 ) {
                    // The profile receives a new AmmoProfile built from the chosen library entry.
                    profile.ammo = new AmmoProfile((ammoLibrary.get(index)));
                }
                onItemChanged(profile);
                if(profile.metric == 0){
	                if(DEBUG){Log.d(TAG, "calling Adapter for US ");}
	                adapter.rebuildAmmo(profile, holder);
	                adapter.expandAmmo(holder);
                } else{
	                // For a non-zero metric value, the unit system is set to the profile's value
	                // only for the rebuild, then set to 2 before the section expands.
	                UnitSettings.setUnitSystem(profile.metric);
	                if(DEBUG){Log.d(TAG, "calling Adapter for SI ");}
	                adapter.rebuildAmmo(profile, holder);
	                UnitSettings.setUnitSystem(2);
	                adapter.expandAmmo(holder);
                }

                popup.dismiss();
            }
        });

        //--- Show the popup
        popup.showAt(this);
        return true;
    }
    @Override
    public void onItemChanged(Profile profile) {
        // matches() must cover the whole name, so "308-168-265" clears the renamed flag and lets
        // auto-naming resume, but "308-175-2600" or a name with a ".1" suffix does not.
        if ((profile.name != null) && (profile.name.matches("^[0-9]{3}-[0-9]{3}-[0-9]{3}"))) {
            profile.renamed = false;
        }
        Log.d("Profile","onProfileChanged");

        // A profile the user named, or one with incomplete ammo or firearm data, is only saved
        // under its current name.
        if( profile.renamed==true || !profile.ammo.isComplete() || !profile.firearm.isComplete() ) {
            saveProfile(profile);
            return;
        }

        // derive the profile name from the caliber and ammo data
        double caliberDigits = profile.firearm.caliber * 100;
        if( caliberDigits != (int)caliberDigits ) {
            caliberDigits *= 10;
        }

        // Example: caliber 0.308, bullet weight 175 and muzzle velocity 2600 give "308-175-2600".
        String name = String.format(Locale.getDefault(), "%d-%d-%d", Math.round(caliberDigits), Math.round(profile.ammo.bulletWeight), Math.round(profile.ammo.muzzleVelocity));
        int i = indexOfName(name);
        if( i!=-1 ) {
            // If the name is held by this same profile, it is kept. If another profile holds it,
            // ".1", ".2" and so on are tried until a free name is found.
            if( profiles.get(i).id!=profile.id ) {
                int num = 1;
                do {
                    String s = name + "." + String.valueOf(num++);
                    if( indexOfName(s)==-1 ) {
                        name = s;
                        break;
                    }
                } while( true );
            }
        }
        // renameProfile also sets renamed. Only the pattern check at the top clears it again on a
        // later change.
        renameProfile(profile, name);
        Toast.makeText(this, "Profile renamed to " + name, Toast.LENGTH_LONG).show();
        i = profiles.indexOf(profile);
        if( i!=-1 ) {
            adapter.notifyItemChanged(i);
        }
    }
    @Override
    public boolean onFirearmClicked(final Profile profile, final ProfileAdapter.ProfileViewHolder holder) {
        // The firearm picker is offered only for a new profile whose firearm is still the default,
        // whose section is collapsed, and only when some firearm is known.
        if( !profile.firearm.isDefault() ) return false;
        if( holder.firearmExpandable.isExpanded() ) return false;
        if( !profile.isNew) return false;
        if( firearmsByName.isEmpty() ) return false;
        
        //--- Create a new menu view
        final MenuView   menu  = new MenuView(this);
        final CenteredPopup popup = new CenteredPopup(menu);
        menu.setDisplayItems(8);

        menu.addItem("New Firearm", -1);

        int i = 0;
        // HashMap iteration order is unspecified, so the menu order can differ between runs. Ids
        // count up from 0 in that order, and the listener maps an id back to its label.
        Set<HashMap.Entry<String, Firearm>> set = firearmsByName.entrySet();
        for( HashMap.Entry<String, Firearm> entry : set ) {
            menu.addItem(entry.getKey(), i++);
        }

        //--- Don't show the menu if there are no firearms
        if( i==0 ) return false;

        //--- Listen on the menu for the selection
        menu.setOnClickListener(new MenuView.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
              if(DEBUG){Log.d(TAG, "firearm position " + index);}
                if( index>=0 ) {
                    String name = menu.getLabelById(index);
                    // A new Firearm is built from the indexed one for this profile.
                    profile.firearm = new Firearm(firearmsByName.get(name));
                }
                onItemChanged(profile);
                if(profile.metric == 0) {
	                adapter.rebuildFirearm(profile, holder);
	                adapter.expandFirearm(holder);
                }else{
                   	UnitSettings.setUnitSystem(profile.metric);
	                if(DEBUG){Log.d(TAG, "calling Adapter for SI ");}
	                adapter.rebuildFirearm(profile, holder);
	                UnitSettings.setUnitSystem(2);
	                adapter.expandFirearm(holder);
                }
                popup.dismiss();
            }
        });

        //--- Show the popup
        popup.showAt(this);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onSyncRequested(Profile profile) {
	    // The message is shown once the profile is written. Any failure below is only reported to
	    // Crashlytics.
		try {
			// Each part is re-parsed from its own toJson output, and the fields are flattened into
			// one map with the cloud's key names.
			JSONObject profileJson  = new JSONObject(profile.toJson());
			JSONObject ammoJson     = new JSONObject(profile.ammo.toJson());
			JSONObject firearmJson  = new JSONObject(profile.firearm.toJson());

			// insert a new Entry - the Profile
			HashMap<String, Object> map = new HashMap<String, Object>();

			/* Add the Ammo Data */
			if((ammoJson.has("powderFactor")) && (ammoJson.get("powderFactor") != null)){
				map.put("PowderFactor", ammoJson.get("powderFactor"));
			}
			if((ammoJson.has("powderTemperature")) && (ammoJson.get("powderTemperature") != null)){
				map.put("PowderTemperature", ammoJson.get("powderTemperature"));
			}
			map.put("AmmoMake", ammoJson.optString("make", null));
			map.put("AmmoName", ammoJson.get("name").toString());

			String dragFunction = ammoJson.get("dragFunction").toString();
			map.put("DragFunction", dragFunction);

			map.put("BulletLength", ammoJson.get("bulletLength"));
			map.put("BulletWeight", ammoJson.get("bulletWeight"));
			map.put("ChronoDistance", ammoJson.get("chronoDistance"));
			map.put("MuzzleVelocity", ammoJson.get("muzzleVelocity"));
			// The BC value is the coefficient stored under the key named by the drag function. get
			// and getJSONObject throw when a key is absent, so any missing required field sends
			// control to the catch below and nothing is written.
			map.put("BC", ammoJson.getJSONObject("ballisticCoefficient").get(dragFunction));

			// nested dictionary entry - BallisticCoefficientData
			if(ammoJson.getJSONObject("ballisticCoefficient") != null) {
				if(DEBUG){Log.d(TAG, "profile ballisticData: " + ammoJson.getJSONObject("ballisticCoefficient").toString());}
				HashMap<String, Object> coefficientMap = new HashMap<String, Object>();
				for(Iterator<String> iter = ammoJson.getJSONObject("ballisticCoefficient").keys(); iter.hasNext(); ) {
				    String key = iter.next();
				    coefficientMap.put(key, ammoJson.getJSONObject("ballisticCoefficient").getDouble(key));
				}
				map.put("BallisticCoefficientData", coefficientMap);
			}

			// nested dictionary entry for doppler data
			if(ammoJson.getJSONObject("dopplerData") != null) {
				if(DEBUG){Log.d(TAG, "profile DopplerData: " + ammoJson.getJSONObject("dopplerData").toString());}
				HashMap<String, Object> dopplerMap = new HashMap<String, Object>();
				for(Iterator<String> iter = ammoJson.getJSONObject("dopplerData").keys(); iter.hasNext(); ) {
					String key = iter.next();

					// dots are not allowed in the cloud keys
					String newKey = key.replace(".","_");

					dopplerMap.put(newKey, ammoJson.getJSONObject("dopplerData").getDouble(key));
				}
				map.put("DopplerData", dopplerMap);
			}

			/* Add the firearm Data */
			map.put("FirearmName", firearmJson.get("name"));
			map.put("ScopeHeight", firearmJson.get("scopeHeight"));
			map.put("TwistDirection", firearmJson.get("twistDirection").toString());
			map.put("TwistRate", firearmJson.get("twistRate"));
			map.put("Caliber", firearmJson.get("caliber"));
			map.put("Zero", firearmJson.get("zero"));
			map.put("ZeroOffset", firearmJson.get("zeroOffset"));
			// Missing optional flags fall back: ZeroUnitModified to 0, and IsMetric to the current
			// global unit system.
			map.put("ZeroUnitModified", firearmJson.has("zeroUnitModified") ? firearmJson.get("zeroUnitModified") : 0);

			/* add profile data */
			map.put("IsMetric", profileJson.has("ismetric") ? profileJson.get("ismetric") : (UnitSettings.isMetric() ? 1 : 0));
			map.put("ProfileId", profileJson.get("id"));
			map.put("ProfileName", profileJson.get("name").toString());
			map.put("Id", profileJson.get("id"));

			/* add date */
			Date created = new Date(profileJson.getLong("date"));
			// The stored epoch millis are formatted as a two-digit month, day and year.
			map.put("DateCreated", new SimpleDateFormat("MM/dd/yy").format(created));

			//--- write the profile under the user's node
			String uID = FirebaseAuth.getInstance().getCurrentUser().getUid();
			DatabaseReference profileReference = FirebaseDatabase.getInstance().getReference().child("users/" + uID + "/profile");
			HashMap<String, Object> result = new HashMap<>();
			// add the Dictionary
			result.put(profileJson.get("name").toString(), map);
			// pass it to firebase
			profileReference.updateChildren(result);
			// updateChildren only starts the write, and the message doesn't wait for it to finish.
			Snackbar.make(recyclerView, "Profile synced.", Snackbar.LENGTH_LONG).show();

			if(DEBUG){Log.d(TAG, "Profile synced to cloud: " + result.toString());};
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			if(DEBUG){Log.d("Firebase", "Profile cloud sync fail: " + e.toString());};
			Crashlytics.logException(e);
		}
    }

    void registerFirearm(Profile profile) {
        // Default firearms are never indexed.
        if( profile.firearm.isDefault() ) return;
        if(DEBUG){Log.d("Profile", "Process firearm list");}
        if( !firearmsByName.containsKey(profile.firearm.name) ) {
            firearmsByName.put(profile.firearm.name, new Firearm(profile.firearm));
        } else {
            // The same name with matching settings is left alone. Different settings get the first
            // free numbered name and the profile is re-saved; example: "Rifle" differs and "Rifle
            // 1" exists, so the firearm becomes "Rifle 2".
            if( !firearmsByName.get(profile.firearm.name).matches(profile.firearm) ) {
                String name = profile.firearm.name + " 1";
                int num = 1;
                while( firearmsByName.containsKey(name) ) {
                    name = profile.firearm.name + " " + ++num;
                }
                profile.firearm.name = name;
                firearmsByName.put(profile.firearm.name, new Firearm(profile.firearm));
                saveProfile(profile);
            }
        }
    }

    // ---------------------
    // N E W    P R O F I L E
    // ---------------------
    @Override
    public void onNewProfileClicked() {
        // One id is allocated before the loop and kept across attempts. Names are tried as
        // "Profile", "Profile 2", "Profile 3" and so on until addProfile accepts one.
        Profile profile = new Profile(nextProfileId());
        int i = 1;
        boolean added;
        do {
            profile.name = "Profile";
            if( i>1 ) profile.name = profile.name + " " + i;
            added = addProfile(profile);
            i++;
        } while( !added );
    }

    //-------------
    // L I F E C Y C L E
    //-------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profiles);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new CrashlyticsCore(), new Crashlytics());

        // --- Initialize the files directory
        storageDir += getPackageName() + "/";

        recyclerView = findViewById(R.id.profile_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        prefs    = getSharedPreferences("ProfileList", Activity.MODE_PRIVATE);
        profiles = new ArrayList<>();
	    adapter  = new ProfileAdapter(linearLayoutManager, this, profiles);
        recyclerView.setAdapter(adapter);

        // Init Ammo Profiles
        ammoLibrary = new ArrayList<>();
        firearmsByName = new HashMap<>();

        try {
            // A copy of ammo.json in the app's external data folder takes precedence over the
            // bundled asset.
            String filePath = storageDir + "ammo.json";

            File file = new File(filePath);

            InputStream stream;
            if(!file.exists()) {
                // fall back to the bundled library
                stream = getAssets().open("ammo.json");
            } else {
                stream = new FileInputStream(file);
            }
            // available() sets the buffer size and the file is read in a single call. If reading
            // or parsing fails, the library keeps whatever entries were added before the failure,
            // possibly none, so the ammo picker finds fewer or no matches.
            byte[] buffer = new byte[stream.available()];
            if (stream.read(buffer) > 0) {
                stream.close();
                String ammoLibraryJson = new String(buffer, "UTF-8");
                JSONArray ammoArray = new JSONArray(ammoLibraryJson);

                for (int i=0; i < ammoArray.length(); i++) {
                    AmmoProfile p = new AmmoProfile(ammoArray.getJSONObject(i));
                    ammoLibrary.add(p);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences sp= getSharedPreferences("ProfilesActivity", Activity.MODE_PRIVATE);
        // The counter defaults to 0, so the first id handed out is 1.
        lastProfileId       = sp.getInt("ProfileId", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences sp= getSharedPreferences("ProfilesActivity", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Persisting the counter keeps new ids moving forward between sessions instead of
        // restarting from 1.
        editor.putInt("ProfileId", lastProfileId);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt from preferences on every resume, so changes made elsewhere show up
        // here. Entries that fail to parse are skipped.
        profiles.clear();
        Map<String, ?> items = prefs.getAll();
        Bundle bundle = getIntent().getExtras();
        String bundleName = null;
        if (bundle != null) {
            bundleName = bundle.getString("Profile");
        }
        if(bundleName == null){
            // Rebuilt with the list, so firearms edited since the last resume are not taken as
            // name clashes.
            firearmsByName.clear();
            for (Map.Entry<String, ?> entry : items.entrySet()) {
                Profile p = Profile.fromJson(entry.getValue().toString());
                if (p != null) {
                    profiles.add(p);
                    registerFirearm(p);
                }
            }
            // Sorting restores the name order that addProfile depends on.
            Collections.sort(profiles);
        } else{
            // When the intent names a profile, only that one is shown for editing, with no footer.
            // The firearm index is left as it was.
            if(items.containsKey(bundleName)) {
                Profile p = Profile.fromJson(items.get(bundleName).toString());
                if (p != null) {
                    profiles.add(p);
                }
            }
            adapter.setShowFooter(false);
            TextView title = findViewById(R.id.action_bar_title);
            title.setText("EDIT PROFILE");
        }
        adapter.notifyDataSetChanged();
    }
}
