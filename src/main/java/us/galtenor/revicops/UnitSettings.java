package us.galtenor.revicops;

import java.util.Locale;

/**
 * Each getter returns its limit or unit label in the active system. Metric limits are derived from
 * the imperial constants.
 */
public class UnitSettings {
    // 1 = metric, 2 = chosen by the locale's country
    private static int metricEnabled = 2;

    public static void setUnitSystem(int metric) {
        metricEnabled = metric;
    }

    public static int getUnitSystem() {
        return metricEnabled;
    }

    public static boolean isMetric () {
        // Mode 2 follows the default locale on every call: US, LR and MM are imperial, all other
        // countries metric. Any mode other than 1 or 2 is imperial.
        if (metricEnabled == 2) {
            String country = Locale.getDefault().getCountry();
            return !(country.equals("US") || country.equals("LR") || country.equals("MM"));
        }
        return metricEnabled == 1;
    }

    public static String getTemperatureUnit() {
        return isMetric() ? "°C" : "°F";
    }

    public static Double getMinTemperature() {
        // 0 °F is about -17.78 °C; the maximum of 110 °F is about 43.33 °C.
        return isMetric() ? UnitConverter.fToC(0.0) : 0.0;
    }

    public static Double getMaxTemperature() {
        return isMetric() ? UnitConverter.fToC(110.0) : 110.0;
    }

    public static String getShortUnit() {
        return isMetric() ? "m" : "in";
    }

    public static Double getMinDistance() {
        return isMetric() ? UnitConverter.mmToM(0.0) : 0.0;
    }

    public static Double getMaxDistanceM() {
        return isMetric() ? UnitConverter.mmToM(600.0) : 600.0;
    }

    public static Double getSmallStep() {
        return isMetric() ? UnitConverter.mmToCm(1.0) : 1.0;
    }

    public static Double getMaxSlope() {
        return isMetric() ? UnitConverter.mmToCm(20.0) : 20.0;
    }

    public static Double getMaxSpan() {
        // 1000 yd is 914.4 m; the minimum of 10 yd is 9.144 m.
        return isMetric() ? UnitConverter.ydToM(1000.0) : 1000.0;
    }

    public static Double getMinSpan() {
        return isMetric() ? UnitConverter.ydToM(10.0) : 10.0;
    }

    public static Double getMaxWeight() {
        // 1000 gr is about 64.8 g; the minimum of 20 gr is about 1.30 g.
        return isMetric() ? UnitConverter.grainsToGrams(1000.0) : 1000.0;
    }

    public static Double getMinWeight() {
        return isMetric() ? UnitConverter.grainsToGrams(20.0) : 20.0;
    }

    public static Double getMaxVolume() {
        // 0.7 in is 17.78 mm; the minimum of 0.17 in is 4.318 mm.
        return isMetric() ? UnitConverter.inToMm(0.7) : 0.7;
    }

    public static Double getMinVolume() {
        return isMetric() ? UnitConverter.inToMm(0.17) : 0.17;
    }

    public static Double getLargeStep() {
        return isMetric() ? UnitConverter.mmToCm(4.0) : 4.0;
    }

    public static Double getMaxOffset() {
        return isMetric() ? UnitConverter.mmToCm(20.0) : 20.0;
    }

    public static Double getMinOffset() {
        return isMetric() ? UnitConverter.mmToCm(-20.0) : -20.0;
    }

    public static Double getMinSlope() {
        return isMetric() ? UnitConverter.mmToCm(7.0) : 7.0;
    }

    public static String getYardUnit() {
        return isMetric() ? "m" : "yds";
    }

    public static String getDistanceUnitMm() {
        return isMetric() ? "mm" : "in";
    }

    public static Double getMaxRange() {
        // 5000 ft is 1524 m; getMaxDistance() gives 152.4 m for 500 ft.
        return isMetric() ? UnitConverter.ftToM(5000.0) : 5000.0;
    }

    public static String getCmUnit() {
        return isMetric() ? "cm" : "in";
    }

    public static String getOffsetUnit() {
        return isMetric() ? "cm" : "in";
    }

    public static String getSpanUnit() {
        return isMetric() ? "cm" : "in";
    }

    public static String getSpeedUnit() {
        return isMetric() ? "mps" : "fps";
    }

    public static String getFlowUnit() {
        return isMetric() ? "mps/c" : "fps/f";
    }

    public static Double getMinCelsius() {
        return isMetric() ? UnitConverter.mlToFlOz(-10.0) : -10.0;
    }

    public static Double getMaxCelsius() {
        return isMetric() ? UnitConverter.mlToFlOz(10.0) : 10.0;
    }

    public static Double getMaxDistance() {
        return isMetric() ? UnitConverter.ftToM(500.0) : 500.0;
    }

    public static String getLengthUnitCm() {
        return isMetric() ? "cm" : "in";
    }

    public static String getWeightUnit() {
        return isMetric() ? "g" : "gr";
    }

    public static Double getStepLength() {
        return isMetric() ? UnitConverter.mmToCm(5.0) : 5.0;
    }

    public static Double getMinLength() {
        return isMetric() ? UnitConverter.mmToCm(0.0) : 0.0;
    }
}
