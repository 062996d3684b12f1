/*
 * Holds one ammunition load's ballistic inputs, keeping each measurement both as entered and as an
 * SI counterpart. A profile is built from just a name, from an import key/value map, from a JSON
 * object, as a copy, or from an Android Parcel. It is written out again through toJson or
 * writeToParcel, and the Parcel constructor reads fields in the same order writeToParcel writes
 * them. The coefficients map, keyed by drag-model name, works together with dragFunction:
 * isComplete needs a non-null coefficient stored under the current model's name. Equality,
 * ordering and hashing use the name alone.
 */
package us.galtenor.revicops;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AmmoProfile implements Parcelable, Comparable{
    String name, make;
    /**
     * Any of these may be null, meaning not entered; isComplete treats null as missing, and the
     * JSON and Parcel paths carry nulls through unchanged.
     */
    Double muzzleVelocity, bulletWeight, bulletLength, chronoDistance, caliber, powderFactor, powderTemperature;
    /**
     * SI twins of the fields above; only the map constructor computes them, through UnitConverter,
     * while the other constructors either take them as given or leave them null.
     */
    Double muzzleVelocitySI, bulletWeightSI, bulletLengthSI, chronoDistanceSI, caliberSI, powderFactorSI, powderTemperatureSI;
    /**
     * Keyed by a DragModel name; a key whose value is null stands for a model with no coefficient
     * entered yet, as the G1 and G7 placeholders do.
     */
    HashMap<String, Double> coefficients = new HashMap<>();
    DragModel dragFunction;
    /**
     * Maps a Doppler time slice to its value; keys are doubles here but strings in the JSON form
     * and in the import map.
     */
    HashMap<Double, Double> dopplerData = new HashMap<>();

    /**
     * toJson writes name() of these constants and the JSON and Parcel constructors read it back
     * with valueOf, so renaming a constant makes previously stored data fail to load.
     */
    enum DragModel {
        Invalid, G1, G2, G5, G6, G7, G8, GI, GL, RA4, Doppler
    }

    /**
     * Creates a new, empty AmmoProfile with the given name.
     */
    AmmoProfile(String name) {
        this.name = name;
        // isEmpty tests exactly these defaults (G7, zero chronograph distance, null G1/G7
        // placeholders), so a profile built here and left untouched counts as empty.
        this.dragFunction = DragModel.G7;
        this.chronoDistance = 0.0;
        coefficients.put(DragModel.G1.toString(), null);
        coefficients.put(DragModel.G7.toString(), null);
    }

    /**
     * Builds an AmmoProfile from a key/value HashMap.
     */
    AmmoProfile (HashMap<String, Object> data, int unitsMetric) {
        // Numeric values may arrive as Long or Double, so each field checks both types; any other
        // type or a missing key leaves the field and its SI twin null.
        this.name = (String) data.get("AmmoName");
        if (data.get("MuzzleVelocity") instanceof Long){
            this.muzzleVelocity = ((Long)data.get("MuzzleVelocity")).doubleValue();
            this.muzzleVelocitySI = UnitConverter.ftToM(this.muzzleVelocity);
        }
        if (data.get("MuzzleVelocity") instanceof Double) {
            this.muzzleVelocity = (Double) data.get("MuzzleVelocity");
            this.muzzleVelocitySI = UnitConverter.ftToM(this.muzzleVelocity);
        }
        if (data.get("PowderFactor") instanceof Long){
            this.powderFactor = ((Long)data.get("PowderFactor")).doubleValue();
            this.powderFactorSI = UnitConverter.fpsPerFToMpsPerC(this.powderFactor);
        }
        if (data.get("PowderFactor") instanceof Double) {
            this.powderFactor = (Double) data.get("PowderFactor");
            this.powderFactorSI = UnitConverter.fpsPerFToMpsPerC(this.powderFactor);
        }
        if (data.get("PowderTemperature") instanceof Long){
            this.powderTemperature = ((Long)data.get("PowderTemperature")).doubleValue();
            this.powderTemperatureSI = UnitConverter.fToC(this.powderTemperature);
        }
        if (data.get("PowderTemperature") instanceof Double) {
            this.powderTemperature = (Double) data.get("PowderTemperature");
            this.powderTemperatureSI = UnitConverter.fToC(this.powderTemperature);
        }
        if (data.get("BulletWeight") instanceof Long){
            this.bulletWeight = ((Long)data.get("BulletWeight")).doubleValue();
            this.bulletWeightSI = UnitConverter.grainsToGrams(this.bulletWeight);
        } else if (data.get("BulletWeight") instanceof Double) {
            this.bulletWeight=(Double) data.get("BulletWeight");
            this.bulletWeightSI = UnitConverter.grainsToGrams(this.bulletWeight);
        }
        if (data.get("BulletLength") instanceof Long){
            this.bulletLength = ((Long)data.get("BulletLength")).doubleValue();
            this.bulletLengthSI = UnitConverter.inToCm(this.bulletLength);
        } else if (data.get("BulletLength") instanceof Double) {
            this.bulletLength = (Double) data.get("BulletLength");
            this.bulletLengthSI = UnitConverter.inToCm(this.bulletLength);
        }
        if (data.get("ChronoDistance") instanceof Long){
            this.chronoDistance = ((Long)data.get("ChronoDistance")).doubleValue();
            this.chronoDistanceSI = UnitConverter.inToM(this.chronoDistance);
        }  else if (data.get("ChronoDistance") instanceof Double) {
            this.chronoDistance = (Double) data.get("ChronoDistance");
            this.chronoDistanceSI = UnitConverter.inToM(this.chronoDistance);
        }
        if (data.get("Caliber") instanceof Long){
            this.caliber = ((Long) data.get("Caliber")).doubleValue();
            this.caliberSI = UnitConverter.inToMm(this.caliber);
        } else if (data.get("Caliber") instanceof Double) {
            this.caliber = (Double) data.get("Caliber");
            this.caliberSI = UnitConverter.inToMm(this.caliber);
        }
        // An unrecognised name falls to Invalid instead of throwing, unlike the JSON constructor's
        // valueOf.
        String dragFunction = (String) data.get("DragFunction");
        DragModel drag;
        switch(dragFunction) {
            case "G1":
                drag = DragModel.G1;
                break;
            case "G2":
                drag = DragModel.G2;
                break;
            case "G5":
                drag = DragModel.G5;
                break;
            case "G6":
                drag = DragModel.G6;
                break;
            case "G7":
                drag = DragModel.G7;
                break;
            case "G8":
                drag = DragModel.G8;
                break;
            case "GI":
                drag = DragModel.GI;
                break;
            case "GL":
                drag = DragModel.GL;
                break;
            case "RA4":
                drag = DragModel.RA4;
                break;
            case "Doppler":
                drag = DragModel.Doppler;
                break;
            default:
                drag = DragModel.Invalid;
        }
        this.dragFunction = drag;
        if (data.get("BallisticCoefficientData") != null){
            // The incoming map is cast and kept as-is rather than copied, so later changes to the
            // caller's map show up in this profile.
            coefficients =(HashMap<String, Double>) data.get("BallisticCoefficientData");
        }
        if (data.get("DopplerData") != null){
            HashMap<String, Double> tempData = (HashMap<String, Double>) data.get("DopplerData");
            HashMap<Double, Double> cleanedData = new HashMap<>();
            for (String s : tempData.keySet()) {
                // Import keys use an underscore as the decimal point, e.g. "0_25" becomes the key
                // 0.25.
                Double key = Double.valueOf(s.replace("_", "."));
                cleanedData.put(key, tempData.get(s));
            }
            this.dopplerData = cleanedData;
        }
        this.make = (String) data.get("AmmoMake");
    }

    /**
     * Only keys present in the JSON are read, and absent ones leave the field null, including
     * chronoDistance, which the name constructor sets to 0.0. Because org.json's put removes a key
     * whose value is null, toJson leaves null fields out, and these has() checks then skip them on
     * reading.
     */
    AmmoProfile(JSONObject json) throws JSONException{
        if (json.has("name")) {
            this.name = json.getString("name");
        }
        if (json.has("muzzleVelocity")) {
            this.muzzleVelocity = json.getDouble("muzzleVelocity");
        }
        if (json.has("muzzleVelocity_SI")) {
            this.muzzleVelocitySI = json.getDouble("muzzleVelocity_SI");
        }
        if (json.has("powderFactor")) {
            this.powderFactor = json.getDouble("powderFactor");
        }
        if (json.has("powderFactor_SI")) {
            this.powderFactorSI = json.getDouble("powderFactor_SI");
        }
        if (json.has("powderTemperature")) {
            this.powderTemperature = json.getDouble("powderTemperature");
        }
        if (json.has("powderTemperature_SI")) {
            this.powderTemperatureSI = json.getDouble("powderTemperature_SI");
        }
        if (json.has("bulletWeight")) {
            this.bulletWeight = json.getDouble("bulletWeight");
        }
        if (json.has("bulletWeight_SI")) {
            this.bulletWeightSI = json.getDouble("bulletWeight_SI");
        }
        if (json.has("bulletLength")) {
            this.bulletLength = json.getDouble("bulletLength");
        }
        if (json.has("bulletLength_SI")) {
            this.bulletLengthSI = json.getDouble("bulletLength_SI");
        }
        if (json.has("ballisticCoefficient")) {
            JSONObject coeffs = json.getJSONObject("ballisticCoefficient");
            Iterator<String> keys = coeffs.keys();
            int numKeys = 0;
            while (keys.hasNext()) {
                String dragFunction = keys.next();
                Double coeff = coeffs.getDouble(dragFunction);
                coefficients.put(dragFunction, coeff);
                numKeys++;
            }
            // toJson drops null coefficients, so a profile holding only the null G1/G7
            // placeholders saves an empty object; when zero keys are read here, those placeholders
            // are restored.
            if (!keys.hasNext() && numKeys == 0) {
                coefficients.put(DragModel.G1.toString(), null);
                coefficients.put(DragModel.G7.toString(), null);
            }
        }
        if (json.has("chronoDistance")) {
            this.chronoDistance = json.getDouble("chronoDistance");
        }
        if (json.has("chronoDistance_SI")) {
            this.chronoDistanceSI = json.getDouble("chronoDistance_SI");
        }
        if (json.has("dragFunction")) {
            // valueOf throws IllegalArgumentException for a name that is not a DragModel constant,
            // and that aborts the whole construction.
            this.dragFunction = DragModel.valueOf(json.getString("dragFunction"));
        }
        if (json.has("dopplerData")) {
            JSONObject data = json.getJSONObject("dopplerData");
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String timeSlice = keys.next();
                // toJson writes these keys with Double.toString, so they parse back to the same
                // values.
                Double key = Double.valueOf(timeSlice);
                Double val = data.getDouble(timeSlice);
                dopplerData.put(key, val);

            }
            // A non-empty Doppler table gets a coefficient of 1.0 under Doppler so isComplete can
            // pass when Doppler is the drag model; an existing Doppler coefficient is kept.
            if (data.length() > 0 && !coefficients.containsKey(DragModel.Doppler.toString())) {
                coefficients.put(DragModel.Doppler.toString(), 1.0);
            }
        }
        if (json.has("make")) {
            this.make = json.getString("make");
        }
        if (json.has("caliber")) {
            this.caliber = json.getDouble("caliber");
        }
        if (json.has("caliber_SI")) {
            this.caliberSI = json.getDouble("caliber_SI");
        }
    }

    /**
     * Both maps are copied into new HashMaps, so editing the copy's coefficients or Doppler data
     * leaves the source untouched; the Double and String fields are immutable and shared.
     */
    AmmoProfile(AmmoProfile source) {
        this.name = source.name;
        this.muzzleVelocity = source.muzzleVelocity;
        this.muzzleVelocitySI = source.muzzleVelocitySI;
        this.bulletWeight = source.bulletWeight;
        this.bulletWeightSI = source.bulletWeightSI;
        this.bulletLength = source.bulletLength;
        this.bulletLengthSI = source.bulletLengthSI;
        if (source.coefficients != null) {
            this.coefficients = new HashMap<>(source.coefficients);
        }
        this.chronoDistance = source.chronoDistance;
        this.chronoDistanceSI = source.chronoDistanceSI;
        this.dragFunction = source.dragFunction;
        if (source.dopplerData != null) {
            this.dopplerData = new HashMap<>(source.dopplerData);
        }
        this.make = source.make;
        this.caliber = source.caliber;
        this.caliberSI = source.caliberSI;
        this.powderFactor = source.powderFactor;
        this.powderFactorSI = source.powderFactorSI;
        this.powderTemperature = source.powderTemperature;
        this.powderTemperatureSI = source.powderTemperatureSI;
    }

    /**
     * Expects text in the shape toJson produces; malformed text throws JSONException from the
     * JSONObject constructor.
     */
    static AmmoProfile fromJson(String json) throws JSONException {
        JSONObject jsonParsed = new JSONObject(json);
        return new AmmoProfile(jsonParsed);
    }

    public int compareByName(AmmoProfile other) {
        // Case-sensitive lexicographic order by name; both names must be non-null.
        return this.name.compareTo(other.name);
    }

    /**
     * Caliber, make and Doppler data are not required. Worked case: with dragFunction G7 and
     * coefficients {G1: 0.45, G7: null} this fails, because the G7 entry exists but holds null;
     * switching dragFunction to G1 passes, provided the four required measurements are set and the
     * powder values agree.
     */
    boolean isComplete() {
        boolean hasMuzzleVelocity = muzzleVelocity != null;
        boolean hasBulletWeight = bulletWeight != null;
        boolean hasBulletLength = bulletLength != null;
        boolean hasChronoDistance = chronoDistance != null;
        boolean hasDragFunction = dragFunction != null;
        boolean hasCoefficientForCurrentModel = hasDragFunction && coefficients.containsKey(dragFunction.toString());
        boolean hasCoefficientValueForCurrentModel = hasCoefficientForCurrentModel && coefficients.get(dragFunction.toString()) != null;
        boolean hasPowderFactor = powderFactor != null;
        boolean hasPowderTemperature = powderTemperature != null;
        // powder factor and powder temperature must be given together or not at all
        boolean powderValuesConsistent = hasPowderFactor == hasPowderTemperature;
        return hasMuzzleVelocity && hasBulletWeight && hasBulletLength && hasChronoDistance && hasCoefficientValueForCurrentModel && powderValuesConsistent;
    }

    /**
     * A profile fresh from the name constructor returns true: no velocity, weight or length,
     * chronoDistance 0, model G7 and a null G7 coefficient. Any one difference, such as a G1 drag
     * model or a G7 value of 0.3, makes it non-empty.
     */
    boolean isEmpty() {
        try {
            boolean hasMuzzleVelocity = muzzleVelocity != null;
            boolean hasBulletWeight = bulletWeight != null;
            boolean hasBulletLength = bulletLength != null;
            // the remaining checks short-circuit, as chronoDistance and dragFunction may be null
            return !(hasMuzzleVelocity || hasBulletWeight || hasBulletLength || chronoDistance != 0
                    || dragFunction != DragModel.G7 || coefficients.get(dragFunction.toString()) != null);
        } catch (Exception e) {
            // A null chronoDistance throws while being unboxed for the != 0 test and lands here,
            // so after logging, the profile is reported as not empty.
            Crashlytics.logException(e);
            try {
                // toJson can itself throw, so its failure is logged separately instead of escaping
                // isEmpty.
                Crashlytics.log("Object: " + this.toJson());
            } catch (JSONException e2) {
                e2.printStackTrace();
                Crashlytics.logException(e2);
            }
            return false;
        }
    }

    /**
     * Keys mirror the ones the JSON constructor reads, with each SI twin stored beside its value;
     * a null field or null coefficient is left out of the output.
     */
    String toJson() throws JSONException{
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("muzzleVelocity", muzzleVelocity);
        json.put("muzzleVelocity_SI", muzzleVelocitySI);
        json.put("powderFactor", powderFactor);
        json.put("powderFactor_SI", powderFactorSI);
        json.put("powderTemperature", powderTemperature);
        json.put("powderTemperature_SI", powderTemperatureSI);
        json.put("bulletWeight", bulletWeight);
        json.put("bulletWeight_SI", bulletWeightSI);
        json.put("bulletLength", bulletLength);
        json.put("bulletLength_SI", bulletLengthSI);
        JSONObject ballistics = new JSONObject();
        for (Map.Entry<String, Double> entry : coefficients.entrySet()) {
            ballistics.put(entry.getKey(), entry.getValue());
        }
        json.put("ballisticCoefficient", ballistics);
        json.put("chronoDistance", chronoDistance);
        json.put("chronoDistance_SI", chronoDistanceSI);
        // name() pairs with DragModel.valueOf on the reading side.
        json.put("dragFunction", dragFunction==null?null:dragFunction.name());
        JSONObject jsonDoppler = new JSONObject();
        for (Map.Entry<Double, Double> d: dopplerData.entrySet()) {
            // Keys are written with Double.toString, e.g. 0.25 becomes "0.25"; the import map's
            // underscore form is not produced here.
            jsonDoppler.put(d.getKey().toString(), d.getValue());
        }
        json.put("dopplerData", jsonDoppler);
        json.put("make", make);
        json.put("caliber", caliber);
        json.put("caliber_SI", caliberSI);
        return json.toString();
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for anything that is not an AmmoProfile.
        return compareByName((AmmoProfile)o);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special-content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AmmoProfile) {
            AmmoProfile b = (AmmoProfile)o;
            // Two profiles with the same name are equal whatever their other fields, matching
            // hashCode and compareTo, so they collapse into one entry in a set or as a map key.
            return this.name.equals(b.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both methods, or every later value lands in the wrong field.
     */
    @SuppressWarnings("unchecked")
    private AmmoProfile(Parcel in) {
        this.name = in.readString();
        this.muzzleVelocity = (Double)in.readValue(getClass().getClassLoader());
        this.muzzleVelocitySI = (Double)in.readValue(getClass().getClassLoader());
        this.bulletWeight = (Double)in.readValue(getClass().getClassLoader());
        this.bulletWeightSI = (Double)in.readValue(getClass().getClassLoader());
        this.bulletLength = (Double)in.readValue(getClass().getClassLoader());
        this.bulletLengthSI = (Double)in.readValue(getClass().getClassLoader());
        // The entry count comes before the coefficient pairs, and entries are added to the empty
        // map created by the field initialiser.
        int count = in.readInt();
        for (int i=0; i<count; i++) {
            String model = in.readString();
            Double coefficient = (Double)in.readValue(getClass().getClassLoader());
            this.coefficients.put(model, coefficient);
        }
        this.chronoDistance = (Double)in.readValue(getClass().getClassLoader());
        this.chronoDistanceSI = (Double)in.readValue(getClass().getClassLoader());
        String dragFunction = in.readString();
        // A null string stands for a null dragFunction.
        this.dragFunction = dragFunction!=null ? DragModel.valueOf(dragFunction):null;
        int numDp = in.readInt();
        for (int i=0; i<numDp; i++) {
            Double key = (Double)in.readValue(getClass().getClassLoader());
            Double val = (Double)in.readValue(getClass().getClassLoader());
            this.dopplerData.put(key, val);
        }
        this.make = in.readString();
        this.caliber = (Double) in.readValue(getClass().getClassLoader());
        this.caliberSI = (Double) in.readValue(getClass().getClassLoader());
        this.powderFactor = (Double) in.readValue(getClass().getClassLoader());
        this.powderFactorSI = (Double) in.readValue(getClass().getClassLoader());
        this.powderTemperature = (Double) in.readValue(getClass().getClassLoader());
        this.powderTemperatureSI = (Double) in.readValue(getClass().getClassLoader());
    }

    /**
     * writeValue tags each value's type, so a null Double survives the round trip; a null map is
     * written as count 0 and comes back as an empty map.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeValue(muzzleVelocity);
        dest.writeValue(muzzleVelocitySI);
        dest.writeValue(bulletWeight);
        dest.writeValue(bulletWeightSI);
        dest.writeValue(bulletLength);
        dest.writeValue(bulletLengthSI);
        if (coefficients ==null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(coefficients.size());
            for (Map.Entry<String, Double> entry : coefficients.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeValue(entry.getValue());
            }
        }
        dest.writeValue(chronoDistance);
        dest.writeValue(chronoDistanceSI);
        dest.writeString(dragFunction !=null?dragFunction.name():null);
        if (dopplerData ==null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(dopplerData.size());
            for (Map.Entry<Double, Double> entry : dopplerData.entrySet()) {
                dest.writeValue(entry.getKey());
                dest.writeValue(entry.getValue());
            }
        }
        dest.writeString(make);
        dest.writeValue(caliber);
        dest.writeValue(caliberSI);
        dest.writeValue(powderFactor);
        dest.writeValue(powderFactorSI);
        dest.writeValue(powderTemperature);
        dest.writeValue(powderTemperatureSI);
    }

    /**
     * Android uses CREATOR to rebuild profiles from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<AmmoProfile> CREATOR
            = new Parcelable.Creator<AmmoProfile>() {
        public AmmoProfile createFromParcel(Parcel in) {
            return new AmmoProfile(in);
        }

        public AmmoProfile[] newArray(int size) {
            return new AmmoProfile[size];
        }
    };
}
