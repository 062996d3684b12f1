/*
 * Holds a process-wide unit-system setting that every method reads through isMetric(). Each bound
 * is fixed in imperial units and converted when metric applies, so the same physical limits hold
 * in both systems, and each unit label follows the same switch. Because isMetric() reads the
 * default locale on every call in mode 2, a locale change takes effect without calling any setter.
 */
package us.galtenor.revicops;

import java.util.Locale;

public class UnitSettings {
    // 1 = metric, 2 = chosen by the locale's country
    private static int unitSystem = 2;

    /**
     * No check is made: any value other than 1 or 2 makes isMetric() return false, so imperial
     * units are used.
     */
    public static void setUnitSystem(int system) {
        unitSystem = system;
    }

    public static int getUnitSystem() {
        return unitSystem;
    }

    public static boolean isMetric () {
        if (unitSystem == 2) {
            String country = Locale.getDefault().getCountry();
            // Only the country codes US, LR and MM select imperial units; every other country,
            // including an empty code, selects metric.
            return !(country.equals("US") || country.equals("LR") || country.equals("MM"));
        }
        return unitSystem == 1;
    }

    public static String getTemperatureUnit() {
        return isMetric() ? "°C" : "°F";
    }

    public static Double getMinTemperature() {
        // In metric mode the range 0 to 110 °F becomes about -17.78 to 43.33 °C.
        return isMetric() ? UnitConverter.fToC(0.0) : 0.0;
    }

    public static Double getMaxTemperature() {
        return isMetric() ? UnitConverter.fToC(110.0) : 110.0;
    }

    public static String getChronoDistanceUnit() {
        return isMetric() ? "m" : "in";
    }

    public static Double getMinChronoDistance() {
        // In metric mode the chronograph range of 0 to 600 in becomes 0 to 15.24 m.
        return isMetric() ? UnitConverter.inToM(0.0) : 0.0;
    }

    public static Double getMaxChronoDistance() {
        return isMetric() ? UnitConverter.inToM(600.0) : 600.0;
    }

    public static Double getMinScopeHeight() {
        // The scope height range of 1 to 4 in becomes 2.54 to 10.16 cm in metric mode.
        return isMetric() ? UnitConverter.inToCm(1.0) : 1.0;
    }

    public static Double getMaxTwistRate() {
        return isMetric() ? UnitConverter.inToCm(20.0) : 20.0;
    }

    public static Double getMaxZero() {
        // The zero range of 10 to 1000 yd becomes 9.144 to 914.4 m in metric mode.
        return isMetric() ? UnitConverter.ydToM(1000.0) : 1000.0;
    }

    public static Double getMinZero() {
        return isMetric() ? UnitConverter.ydToM(10.0) : 10.0;
    }

    public static Double getMaxWeight() {
        // The weight range of 20 to 1000 gr becomes about 1.296 to 64.8 g in metric mode.
        return isMetric() ? UnitConverter.grainsToGrams(1000.0) : 1000.0;
    }

    public static Double getMinWeight() {
        return isMetric() ? UnitConverter.grainsToGrams(20.0) : 20.0;
    }

    public static Double getMaxCaliber() {
        // The caliber range of 0.17 to 0.7 in becomes 4.318 to 17.78 mm in metric mode.
        return isMetric() ? UnitConverter.inToMm(0.7) : 0.7;
    }

    public static Double getMinCaliber() {
        return isMetric() ? UnitConverter.inToMm(0.17) : 0.17;
    }

    public static Double getMaxScopeHeight() {
        return isMetric() ? UnitConverter.inToCm(4.0) : 4.0;
    }

    public static Double getMaxOffset() {
        return isMetric() ? UnitConverter.inToCm(20.0) : 20.0;
    }

    /**
     * The offset range of -20 to 20 in becomes -50.8 to 50.8 cm in metric mode, and the twist
     * range of 7 to 20 in becomes 17.78 to 50.8 cm.
     */
    public static Double getMinOffset() {
        return isMetric() ? UnitConverter.inToCm(-20.0) : -20.0;
    }

    public static Double getMinTwistRate() {
        return isMetric() ? UnitConverter.inToCm(7.0) : 7.0;
    }

    public static String getZeroUnit() {
        return isMetric() ? "m" : "yds";
    }

    public static String getCaliberUnit() {
        return isMetric() ? "mm" : "in";
    }

    public static Double getMaxVelocity() {
        // 5000 ft is 1524 m; getMinVelocity() gives 152.4 m for 500 ft.
        return isMetric() ? UnitConverter.ftToM(5000.0) : 5000.0;
    }

    public static String getScopeHeightUnit() {
        return isMetric() ? "cm" : "in";
    }

    public static String getOffsetUnit() {
        return isMetric() ? "cm" : "in";
    }

    public static String getTwistRateUnit() {
        return isMetric() ? "cm" : "in";
    }

    public static String getSpeedUnit() {
        return isMetric() ? "mps" : "fps";
    }

    public static String getPowderFactorUnit() {
        return isMetric() ? "mps/c" : "fps/f";
    }

    public static Double getMinPowderFactor() {
        // In metric mode, ±10 fps per °F becomes 10 * 1.8 = 18 ft, which is about ±5.486 m/s per
        // °C.
        return isMetric() ? UnitConverter.fpsPerFToMpsPerC(-10.0) : -10.0;
    }

    public static Double getMaxPowderFactor() {
        return isMetric() ? UnitConverter.fpsPerFToMpsPerC(10.0) : 10.0;
    }

    public static Double getMinVelocity() {
        return isMetric() ? UnitConverter.ftToM(500.0) : 500.0;
    }

    public static String getBulletLengthUnit() {
        return isMetric() ? "cm" : "in";
    }

    public static String getWeightUnit() {
        return isMetric() ? "g" : "gr";
    }

    public static Double getMaxBulletLength() {
        return isMetric() ? UnitConverter.inToCm(5.0) : 5.0;
    }

    /**
     * The bullet length range of 0 to 5 in becomes 0 to 12.7 cm in metric mode.
     */
    public static Double getMinBulletLength() {
        return isMetric() ? UnitConverter.inToCm(0.0) : 0.0;
    }
}
