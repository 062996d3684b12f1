/*
 * Holds one firearm's ballistic settings: caliber, zero distance, zero offset, scope height, twist
 * rate and twist direction, with each of the five measurements kept as an imperial value beside
 * its SI twin. Instances come from a string-keyed map that may hold Long or Double values (SI
 * twins computed through UnitConverter), from JSON produced by toJson, by copying, or from a
 * Parcel produced by writeToParcel. The Parcel reader and writer must keep the same field order.
 * isComplete and matches look at the measurements, while equals, hashCode and compareTo depend on
 * the name alone.
 */
package us.galtenor.revicops;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which encapsulates a firearm for determining its ballistics.
 */

class Firearm implements Parcelable, Comparable {

    /**
     * Android rebuilds parcelled firearms through this creator; createFromParcel hands off to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<Firearm> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel p) {
            return create(p);
        }

        @Override
        public Object[] newArray(int size) {
            return create(size);
        }

        public Firearm create(Parcel p) {
            return new Firearm(p);
        }

        public Firearm[] create(int size) {
            return new Firearm[size];
        }
    };
    // The name of this firearm
    String name;
    // The caliber of this firearm
    Double caliber;
    /**
     * Each imperial field has an SI twin. Caliber uses inToMm, zero uses ydToM, and zeroOffset,
     * scopeHeight and twistRate use inToCm. matches compares both copies, so the two must be
     * updated together.
     */
    Double caliberSI;

    // The zeroed distance of this firearm
    Double zero;
    Double zeroSI;

    /**
     * Starts at 0.0 in the name-only constructor, which isDefault treats as the default; its SI
     * twin uses inToCm.
     */
    Double zeroOffset;
    Double zeroOffsetSI;

    // The height of the scope
    Double scopeHeight;
    Double scopeHeightSI;

    // The twist rate
    Double twistRate;
    Double twistRateSI;

    /**
     * Right in the name-only constructor, and isDefault counts any other value, including null, as
     * non-default.
     */
    TwistDirection twistDirection;

    /**
     * Copied as a plain integer with no SI twin; the name-only constructor sets it to 0.
     */
    Integer zeroUnitModified;

    /**
     * Creates a new firearm with a given name
     *
     * @param name The name of this firearm
     */
    Firearm(String name) {
        // The name
        this.name = name;
        // These three defaults together with the null measurements are exactly what isDefault
        // checks, so new Firearm("x").isDefault() returns true.
        this.zeroOffset = 0.0;
        this.twistDirection = TwistDirection.Right;
        zeroUnitModified = 0;
    }

    /**
     * Whole numbers in the map may arrive as Long and fractions as Double, so most keys try both
     * types and widen to double. Caliber is read only as a Double. A key that is absent or of
     * another type leaves both copies null.
     */
    Firearm(HashMap<String, Object> firearm, int unitsMetric) {
        this.name = (String) firearm.get("FirearmName");
        if (firearm.get("Caliber") instanceof Double) {
            double caliberValue = (Double) firearm.get("Caliber");
            caliber = caliberValue;
            caliberSI = UnitConverter.inToMm(caliberValue);
        }
        // The double cast unboxes the Long and narrows it to int; instanceof already rejects null,
        // so a missing key leaves the field null.
        if (firearm.get("ZeroUnitModified") != null && firearm.get("ZeroUnitModified") instanceof Long) {
            zeroUnitModified = (int) (long) (Long) firearm.get("ZeroUnitModified");
        }
        if (firearm.get("Zero") instanceof Long) {
            double zeroValue = (Long) firearm.get("Zero");
            zero = zeroValue;
            zeroSI = UnitConverter.ydToM(zeroValue);
        } else if (firearm.get("Zero") instanceof Double) {
            double zeroValueD = (Double) firearm.get("Zero");
            zero = zeroValueD;
            zeroSI = UnitConverter.ydToM(zeroValueD);
        }
        if (firearm.get("ZeroOffset") instanceof Long) {
            double zeroOffsetValue = (Long) firearm.get("ZeroOffset");
            zeroOffset = zeroOffsetValue;
            zeroOffsetSI = UnitConverter.inToCm(zeroOffsetValue);
        } else if (firearm.get("ZeroOffset") instanceof Double) {
            double zeroOffsetValue = (Double) firearm.get("ZeroOffset");
            zeroOffset = zeroOffsetValue;
            zeroOffsetSI = UnitConverter.inToCm(zeroOffsetValue);
        }
        if (firearm.get("ScopeHeight") instanceof Double) {
            double scopeHeightValue = (Double) firearm.get("ScopeHeight");
            scopeHeight = scopeHeightValue;
            this.scopeHeightSI = UnitConverter.inToCm(scopeHeightValue);
        } else if (firearm.get("ScopeHeight") instanceof Long) {
            double scopeHeightValue = (Long) firearm.get("ScopeHeight");
            scopeHeight = scopeHeightValue;
            this.scopeHeightSI = UnitConverter.inToCm(scopeHeightValue);
        }
        if (firearm.get("TwistRate") instanceof Long) {
            double twistRateValue = (Long) firearm.get("TwistRate");
            twistRate = twistRateValue;
            twistRateSI = UnitConverter.inToCm(twistRateValue);
        } else if (firearm.get("TwistRate") instanceof Double) {
            double twistRateValue = (Double) firearm.get("TwistRate");
            twistRate = twistRateValue;
            twistRateSI = UnitConverter.inToCm(twistRateValue);
        }
        // Only the exact string "Right" gives Right; a missing key or any other value gives Left.
        twistDirection = "Right".equals(firearm.get("TwistDirection")) ? TwistDirection.Right : TwistDirection.Left;
    }

    /**
     * Re-create the Firearm from a JSONObject
     *
     * @param json The object which contains the json representation of the given firearm
     * @throws JSONException If an exception occurs during deserialization
     */
    Firearm(JSONObject json) throws JSONException {
        // Every key is optional, so a field whose key is absent stays null, matching toJson, which
        // leaves null fields out.
        if (json.has("name")) {
            name = json.getString("name");
        }
        if (json.has("caliber")) {
            caliber = json.getDouble("caliber");
        }
        if (json.has("caliber_SI")) {
            caliberSI = json.getDouble("caliber_SI");
        }
        if (json.has("zero")) {
            zero = json.getDouble("zero");
        }
        if (json.has("zero_SI")) {
            zeroSI = json.getDouble("zero_SI");
        }
        if (json.has("zeroOffset")) {
            zeroOffset = json.getDouble("zeroOffset");
        }
        if (json.has("zeroOffset_SI")) {
            zeroOffsetSI = json.getDouble("zeroOffset_SI");
        }
        if (json.has("scopeHeight")) {
            scopeHeight = json.getDouble("scopeHeight");
        }
        if (json.has("scopeHeight")) {
            scopeHeightSI = json.getDouble("scopeHeight_SI");
        } else {
            scopeHeightSI = UnitConverter.inToCm(scopeHeight);
        }
        if (json.has("twistRate")) {
            twistRate = json.getDouble("twistRate");
        }
        if (json.has("twistRate_SI")) {
            twistRateSI = json.getDouble("twistRate_SI");
        }
        if (json.has("twistDirection")) {
            // valueOf accepts only "Right" or "Left" and throws IllegalArgumentException for any
            // other name.
            twistDirection = Firearm.TwistDirection.valueOf(json.getString("twistDirection"));
        }
        if (json.has("zeroUnitModified")) {
            zeroUnitModified = json.getInt("zeroUnitModified");
        }
    }

    /**
     * The copy is independent of the source because String, Double, Integer and enum values cannot
     * be changed in place.
     */
    Firearm(Firearm copy) {
        name = copy.name;
        caliber = copy.caliber;
        caliberSI = copy.caliberSI;
        zero = copy.zero;
        zeroSI = copy.zeroSI;
        zeroOffset = copy.zeroOffset;
        zeroOffsetSI = copy.zeroOffsetSI;
        scopeHeight = copy.scopeHeight;
        scopeHeightSI = copy.scopeHeightSI;
        twistRate = copy.twistRate;
        twistRateSI = copy.twistRateSI;
        twistDirection = copy.twistDirection;
        zeroUnitModified = copy.zeroUnitModified;
    }

    /**
     * Values must be read in the same order writeToParcel writes them. readValue restores nulls,
     * and the direction travels as its enum name or null.
     */
    private Firearm(Parcel p) {
        this.name = p.readString();
        this.caliber = (Double) p.readValue(getClass().getClassLoader());
        this.caliberSI = (Double) p.readValue(getClass().getClassLoader());
        this.zero = (Double) p.readValue(getClass().getClassLoader());
        this.zeroSI = (Double) p.readValue(getClass().getClassLoader());
        this.zeroOffset = (Double) p.readValue(getClass().getClassLoader());
        this.zeroOffsetSI = (Double) p.readValue(getClass().getClassLoader());
        this.scopeHeight = (Double) p.readValue(getClass().getClassLoader());
        this.scopeHeightSI = (Double) p.readValue(getClass().getClassLoader());
        this.twistRate = (Double) p.readValue(getClass().getClassLoader());
        this.twistRateSI = (Double) p.readValue(getClass().getClassLoader());
        String twistDirection = p.readString();
        this.twistDirection = twistDirection != null ? TwistDirection.valueOf(twistDirection) : null;
        this.zeroUnitModified = (Integer) p.readValue(getClass().getClassLoader());

    }

    /**
     * Parses the string produced by toJson and hands the object to the JSON constructor.
     */
    static Firearm fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);

        return new Firearm(obj);
    }

    /**
     * Checks if this object is complete or does it
     * need further input
     *
     * @return True if the object is complete, false otherwise
     */
    boolean isComplete() {
        // Only the imperial values and the direction are required; the name and SI twins are not
        // checked.
        return !(caliber == null || zero == null || zeroOffset == null
                || scopeHeight == null || twistRate == null || twistDirection == null);
    }

    /**
     * Checks if one object matches another
     *
     * @param other The other firearm with which
     *              to compare
     * @return True if they match, false otherwise
     */
    public boolean matches(Firearm other) {
        // Fields are compared with an absolute tolerance of 1e-5, so 0.308 and 0.30800001 match. A
        // null field on either side throws NullPointerException while unboxing, and the catch
        // turns that into false.
        try {
            if (Math.abs(caliber - other.caliber) > 1e-5)
                return false;
            if (Math.abs(caliberSI - other.caliberSI) > 1e-5)
                return false;
            if (Math.abs(zero - other.zero) > 1e-5)
                return false;
            if (Math.abs(zeroSI - other.zeroSI) > 1e-5)
                return false;
            if (Math.abs(zeroOffset - other.zeroOffset) > 1e-5)
                return false;
            if (Math.abs(zeroOffsetSI - other.zeroOffsetSI) > 1e-5)
                return false;
            if (Math.abs(scopeHeight - other.scopeHeight) > 1e-5)
                return false;
            if (Math.abs(twistRate - other.twistRate) > 1e-5)
                return false;
            if (Math.abs(twistRateSI - other.twistRateSI) > 1e-5)
                return false;
            if (!(twistDirection == other.twistDirection))
                return false;
        } catch (Exception e) {
            // Records the failure and both objects as JSON for diagnosis. The result is false
            // whether or not the serialization succeeds.
            Crashlytics.logException(e);
            try {
                Crashlytics.log("Object: " + toJson());
                Crashlytics.log("Firearm: " + other.toJson());

            } catch (JSONException e1) {
                e1.printStackTrace();
                Crashlytics.logException(e1);
                return false;
            }
            return false;
        }

        return true;
    }

    /**
     * Uses case-sensitive String ordering; a null name on either side throws NullPointerException.
     */
    public int compareByName(Firearm other) {
        return this.name.compareTo(other.name);
    }

    /**
     * Checks if this object is the default
     *
     * @return True if the object is the default, false otherwise
     */
    boolean isDefault() {
        try {
            // Comparing zeroOffset with 0.0 unboxes it, so a null offset (possible after map or
            // JSON construction) throws and is reported as non-default. Setting caliber on a new
            // Firearm("x") makes this return false.
            return !(caliber != null || zero != null || zeroOffset != 0.0
                    || scopeHeight != null || twistRate != null || twistDirection != TwistDirection.Right);
        } catch (Exception e) {
            Crashlytics.logException(e);
            try {
                Crashlytics.log("Object: " + toJson());

            } catch (JSONException e1) {
                e1.printStackTrace();
                Crashlytics.logException(e1);
                return false;
            }
            return false;
        }
    }

    /**
     * Serializes this object to a json object
     *
     * @return A JSONObject with this object's
     * attributes
     * @throws JSONException If there is an error creating the JSONObject
     */
    String toJson() throws JSONException {
        // JSONObject.put with a null value drops the key, so null fields are missing from the
        // output rather than stored as null.
        JSONObject json = new JSONObject();

        json.put("name", name);
        json.put("caliber", caliber);
        json.put("caliber_SI", caliberSI);
        json.put("zero", zero);
        json.put("zero_SI", zeroSI);
        json.put("zeroOffset", zeroOffset);
        json.put("zeroOffset_SI", zeroOffsetSI);
        json.put("scopeHeight", scopeHeight);
        json.put("scopeHeight_SI", scopeHeightSI);
        json.put("twistRate", twistRate);
        json.put("twistRate_SI", twistRateSI);
        // Stores the enum name so the JSON constructor can restore it with valueOf.
        json.put("twistDirection", twistDirection == null ? null : twistDirection.name());
        json.put("zeroUnitModified", zeroUnitModified);

        return json.toString();
    }

    @Override
    public int compareTo(Object another) {
        // Anything that is not a Firearm causes a ClassCastException.
        return compareByName((Firearm) another);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores every measurement, so two firearms with the same name are equal even if
        // their values differ; this agrees with hashCode.
        if (o instanceof Firearm) {
            Firearm firearm = (Firearm) o;
            return this.name.equals(firearm.name);
        } else return false;

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the private Parcel constructor reads back; adding a field
        // means changing both in step.
        dest.writeString(this.name);
        dest.writeValue(this.caliber);
        dest.writeValue(this.caliberSI);
        dest.writeValue(this.zero);
        dest.writeValue(this.zeroSI);
        dest.writeValue(this.zeroOffset);
        dest.writeValue(this.zeroOffsetSI);
        dest.writeValue(this.scopeHeight);
        dest.writeValue(this.scopeHeightSI);
        dest.writeValue(this.twistRate);
        dest.writeValue(this.twistRateSI);
        dest.writeString(this.twistDirection != null ? this.twistDirection.name() : null);
        dest.writeValue(this.zeroUnitModified);
    }

    /// Enumerated list of possible twist directions
    enum TwistDirection {Right, Left}
}
