/*
 * Static unit conversions between imperial and metric, where each method returns null for null
 * input. Compound conversions reuse the simpler ones, so rounding matches across them, and
 * convertCaliber switches a bullet diameter to the other system.
 */
package us.galtenor.revicops;

import java.util.Arrays;

public class UnitConverter {
    public static Double inToMm(Double inches) {
        if (inches == null) {
            return null;
        }
        return inches * 25.4;
    }

    public static Double inToCm(Double inches) {
        if (inches == null) {
            return null;
        }
        // The conversion goes through millimetres: 1 in is 25.4 mm, which gives 2.54 cm.
        return inToMm(inches) / 10.0;
    }

    public static Double inToM(Double inches) {
        if (inches == null) {
            return null;
        }
        return inToMm(inches) / 1000.0;
    }

    public static Double mmToIn(Double mm) {
        if (mm == null) {
            return null;
        }
        // The factor is about 1/25.4, so a round trip through inToMm returns a value very close to
        // the input but not always the exact same double.
        return mm * 0.03937007874;
    }

    public static Double cmToIn(Double cm) {
        if (cm == null) {
            return null;
        }
        return mmToIn(cm * 10.0);
    }

    public static Double mToIn(Double m) {
        if (m == null) {
            return null;
        }
        return mmToIn(m * 1000.0);
    }

    public static Double grainsToGrams(Double grains) {
        if (grains == null) {
            return null;
        }
        // At 15.432 grains per gram, 154.32 gr gives 10 g.
        return grains / 15.432;
    }

    public static Double gramsToGrains(Double grams) {
        if (grams == null) {
            return null;
        }
        return grams * 15.432;
    }

    public static Double ftToM(Double feet) {
        if (feet == null) {
            return null;
        }
        return feet * 0.3048;
    }

    public static Double mToFt(Double meters) {
        if (meters == null) {
            return null;
        }
        return meters * 3.280839895;
    }

    public static Double ydToM(Double yards) {
        if (yards == null) {
            return null;
        }
        // Yards are converted to feet first: 100 yd becomes 300 ft, which gives 91.44 m.
        return ftToM(yards * 3.0);
    }

    public static Double mToYd(Double meters) {
        if (meters == null) {
            return null;
        }
        return mToFt(meters) / 3.0;
    }

    public static Double fToC(Double fahrenheit) {
        if (fahrenheit == null) {
            return null;
        }
        // For example, 212 °F gives (212 - 32) * 5 / 9 = 100 °C.
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    public static Double cToF(Double celsius) {
        if (celsius == null) {
            return null;
        }
        return celsius * 9.0 / 5.0 + 32.0;
    }

    public static Double fpsPerFToMpsPerC(Double fpsPerF) {
        if (fpsPerF == null) {
            return null;
        }
        // A powder factor per °F to per °C: a step of 1 °C is a step of 1.8 °F.
        return ftToM(fpsPerF * 1.8);
    }

    public static Double mpsPerCToFpsPerF(Double mpsPerC) {
        if (mpsPerC == null) {
            return null;
        }
        // This is the inverse of fpsPerFToMpsPerC: 1 m/s per °C gives 3.2808 ft/s, and dividing by
        // 1.8 gives about 1.823 fps per °F.
        return mToFt(mpsPerC) / 1.8;
    }

    /**
     * Values under 1 are read as inches and values of 1 or more as millimetres. An exact match in
     * the table maps by index to the paired standard size, so 0.308 gives 7.62 and 9.0 first
     * matches index 15, giving 0.35. Any other value is converted arithmetically, so 0.264 in
     * gives 6.7056 mm.
     */
    public static Double convertCaliber(Double caliber) {
        if (caliber == null) {
            return null;
        }
        double[] standardIn = {
                0.172, 0.2, 0.22, 0.221, 0.224, 0.243, 0.25, 0.26,
                0.27, 0.284, 0.308, 0.311, 0.312, 0.323,
                0.338, 0.35, 0.363, 0.365, 0.375, 0.4,
                0.44, 0.45, 0.5, 0.95
        };
        double[] standardMm = {
                4.0, 5.0, 5.6, 5.45, 5.7, 6.0, 6.35, 6.5,
                6.8, 7.0, 7.62, 7.9, 7.94, 8.0,
                8.6, 9.0, 9.0, 9.3, 9.5, 10.0,
                10.9, 11.43, 12.7, 24.1
        };
        int index;
        if (caliber < 1) {
            // binarySearch needs standardIn in ascending order, which it is; a value that matches
            // no entry exactly gives a negative index.
            index = Arrays.binarySearch(standardIn, caliber);
        } else {
            // standardMm is not sorted (5.6 before 5.45), so it is searched in order.
            index = -1;
            for (int i = 0; i < standardMm.length && index < 0; i++) if (standardMm[i] == caliber) index = i;
        }
        if (index < 0) {
            return caliber < 1 ? inToMm(caliber) : mmToIn(caliber);
        } else {
            return caliber < 1 ? standardMm[index] : standardIn[index];
        }
    }
}
