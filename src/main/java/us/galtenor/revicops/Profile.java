package us.galtenor.revicops;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shooting profile, which holds a Firearm and an AmmoProfile
 * together with its name, creation date and units.
 */

class Profile implements Parcelable, Comparable {
    /**
     * Parcelable entry point. Both methods return Profile instances.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel p) {
            return create(p);
        }

        @Override
        public Object[] newArray(int size) {
            return create(size);
        }

        public Profile create(Parcel p) {
            return new Profile(p);
        }

        public Profile[] create(int size) {
            return new Profile[size];
        }
    };
    /// The unique identifier of this profile
    final int id;
    /// The name of this profile
    String name;
    /// Whether this profile has been renamed
    Boolean renamed;
    /// The date this profile was created
    Date date;
    /// The firearm
    Firearm firearm;
    /// The ammo profile
    AmmoProfile ammo;
    /// The units this profile is saved in
    int metric;
    /// Whether this profile is new
    public boolean isNew = true;

    /**
     * Creates a profile with the given unique ID.
     *
     * @param id The unique id of this profile
     */
    Profile(int id) {
        this.id = id;
        name = "Profile";
        renamed = false;
        firearm = new Firearm("Firearm");
        ammo = new AmmoProfile("Ammo");
        date = new Date();
        // Stored as 1 for metric and 0 for imperial, taken from the setting at creation.
        metric = UnitSettings.isMetric() ? 1 : 0;
    }

    Profile(DataSnapshot snapshot, int id) {
        // IsMetric must be present as a Long, or the unboxing cast throws. It is passed to both
        // Firearm and AmmoProfile.
        HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
        this.id = id;
        this.name = snapshot.getKey();

        int unitsMetric = (int) (long) (Long) data.get("IsMetric");
        firearm = new Firearm(data, unitsMetric);

        ammo = new AmmoProfile(data, unitsMetric);

        // Profiles loaded from a snapshot keep their stored name, so they count as already
        // renamed.
        renamed = true;

        metric = unitsMetric;

        String dateStr = (String) data.get("DateCreated");
        try {

            // Dates are two-digit-year month/day strings. If parsing fails, date stays null and
            // isComplete reports false.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
            date = format.parse(dateStr);
        } catch (ParseException e) {
            Log.d("Profile", "Date parsing issue!");
            e.printStackTrace();
        }
    }

    private Profile(Parcel p) {
        this.id = p.readInt();
        this.name = p.readString();
        this.metric = p.readByte();
        this.renamed = p.readInt() != 0;

        this.date = new Date(p.readLong());

        this.firearm = p.readParcelable(Firearm.class.getClassLoader());
        this.ammo = p.readParcelable(AmmoProfile.class.getClassLoader());
        // A profile restored from a parcel is treated as existing, not new.
        this.isNew = false;
    }

    /**
     * Decodes a profile from its JSON represntation
     *
     * @param json The json representation of this profile
     * @return A Profile whose data matches the json, or null if it cannot be read
     */
    static Profile fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            // The id constructor fills in defaults, which the stored values below then overwrite.
            Profile profile = new Profile(obj.getInt("id"));
            profile.name = obj.getString("name");
            profile.renamed = obj.getBoolean("renamed");

            // Older saves lack ismetric, so its absence falls back to the current setting instead
            // of failing the whole load.
            try {
                profile.metric = obj.getInt("ismetric");
            } catch (JSONException e) {
                // Not previously defined..just assume a setting
                profile.metric = UnitSettings.isMetric() ? 1 : 0;
            }

            // Any other missing or malformed key, including those in the nested firearm or ammo
            // strings, makes this method return null.
            profile.date = new Date(obj.getLong("date"));
            profile.firearm = Firearm.fromJson(obj.getString("firearm"));
            profile.ammo = AmmoProfile.fromJson(obj.getString("ammo"));
            profile.isNew = false;

            return profile;
        } catch (JSONException e) {
            Log.d("Profile", "Issue in loading profile");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A convenience method for comparing profile names.
     *
     * @param other The other profile name with which to compare
     * @return A negative number if this profile is lexicographically less than the
     * other profile name, 0 if they are equal, and a positive number if the other
     * profile name is lexicographically less than this profile.
     */
    public int compareByName(Profile other) {
        return this.name.compareTo(other.name);
    }

    /**
     * Checks if the profile has any missing data
     *
     * @return True if it has all necessary
     * data, false otherwise.
     */
    public boolean isComplete() {
        // Expects firearm and ammo to be non-null, otherwise it throws.
        return !(date == null || !firearm.isComplete() || !ammo.isComplete());
    }

    /**
     * Turns this object into a JSON string that can later be read
     * by other parts of code to recreate the object.
     *
     * @return The JSON representation of the profile
     */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        json.put("name", name);
        json.put("renamed", renamed);
        // Stored as epoch milliseconds, which fromJson reads back with getLong. A null date throws
        // here.
        json.put("date", date.getTime());
        // Nested objects are embedded as JSON strings, matching the getString calls in fromJson.
        json.put("firearm", firearm.toJson());
        json.put("ammo", ammo.toJson());
        json.put("ismetric", metric);

        return json.toString();
    }

    @Override
    public int compareTo(Object another) {
        return compareByName((Profile) another);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Profile) {
            Profile profile = (Profile) o;

            // Profiles are equal by id, while ordering goes by name. Two profiles can therefore
            // compare as zero without being equal.
            return this.id == profile.id;
        } else return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the parcel format and must match the Parcel constructor.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.metric);
        dest.writeInt(this.renamed ? 1 : 0);
        dest.writeLong(this.date.getTime());
        dest.writeParcelable(this.firearm, flags);
        dest.writeParcelable(this.ammo, flags);
    }
}
