/*
 * Checks the plain rules the profile screens rely on: the caliber table and the inch/millimetre
 * conversion, how the unit system follows the locale's country unless one is chosen, how number
 * rows read and print the locale's decimal separator, and that a Profile survives JSON and Parcel
 * round trips. UnitSettings and the default Locale are process-wide, so setUp and tearDown both
 * put the unit system back to 2, and tearDown restores the locale; without that, a test's changes
 * would leak into the next. full() builds one profile with every field set, and assertSame
 * compares two profiles field by field and through their JSON.
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the profile jobs rest on: units, number rows, and the JSON and parcel round trips. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Captured when the test instance is made, before any test changes the default, so tearDown
     * can restore it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // System 2 follows the locale: with it the US gives imperial and the UK gives metric,
        // while 0 forces imperial and 1 forces metric.
        UnitSettings.setUnitSystem(2);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        UnitSettings.setUnitSystem(2);
    }

    @Test
    public void convertCaliberMapsTableCalibersAndConvertsOthers() {
        // Table calibers map both ways, so 0.308 inches gives 7.62 mm, not 0.308 × 25.4 = 7.8232.
        assertEquals(7.62, UnitConverter.convertCaliber(0.308), 0);
        assertEquals(0.308, UnitConverter.convertCaliber(7.62), 0);
        assertEquals(0.221, UnitConverter.convertCaliber(5.45), 0);
        assertEquals(0.22, UnitConverter.convertCaliber(5.6), 0);
        assertEquals(0.35, UnitConverter.convertCaliber(9.0), 0);
        // Off the table, a value's size decides whether it is millimetres or inches: 6.9 is
        // divided by 25.4 to give about 0.2717, while 0.3 is multiplied to give 7.62.
        assertEquals(6.9 / 25.4, UnitConverter.convertCaliber(6.9), 1e-9);
        assertEquals(0.3 * 25.4, UnitConverter.convertCaliber(0.3), 1e-9);
        // Null passes through as null rather than throwing.
        assertNull(UnitConverter.convertCaliber(null));
    }

    @Test
    public void unitSystemFollowsTheCountryUnlessChosen() {
        // These three countries are imperial under system 2; any other, such as the UK below, is
        // metric.
        for (String country : new String[] {"US", "LR", "MM"}) {
            Locale.setDefault(new Locale("en", country));
            assertFalse(country, UnitSettings.isMetric());
        }
        Locale.setDefault(Locale.UK);
        assertTrue(UnitSettings.isMetric());
        assertEquals("m", UnitSettings.getZeroUnit());
        // The metric zero maximum is the imperial 1000 converted: 1000 × 0.9144 = 914.4 metres.
        assertEquals(914.4, UnitSettings.getMaxZero(), 1e-9);
        assertEquals(4.318, UnitSettings.getMinCaliber(), 1e-9);
        assertEquals(-5.4864, UnitSettings.getMinPowderFactor(), 1e-9);
        // A chosen system overrides the locale: 0 is imperial even in the UK, and 1 below is
        // metric even in the US.
        UnitSettings.setUnitSystem(0);
        assertFalse(UnitSettings.isMetric());
        assertEquals(1000.0, UnitSettings.getMaxZero(), 0);
        Locale.setDefault(Locale.US);
        UnitSettings.setUnitSystem(1);
        assertTrue(UnitSettings.isMetric());
        assertEquals("mps/c", UnitSettings.getPowderFactorUnit());
    }

    /** Types into a row and leaves it, as SettingsTable listens for. */
    private static void enter(SettingsTable table, int row, String text) {
        // The edit field is looked up inside the row-th child, so row indexes follow the table's
        // child order.
        EditText edit = table.getChildAt(row).findViewById(R.id.dialog_row_edittext);
        edit.setText(text);
        // Called directly with hasFocus false, so the row's commit-on-leave runs without moving
        // real focus.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    @Test
    public void numberRowsReadAndShowTheLocaleSeparator() {
        // Germany gives the comma separator and, under system 2, metric units.
        Locale.setDefault(Locale.GERMANY);
        // The rows inflate themed views, so the application is wrapped in the app's theme.
        FirearmSettings rows = new FirearmSettings(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        Firearm f = new Firearm("F");
        f.scopeHeightSI = 3.81;
        rows.setFirearm(f);
        // Row 3 shows the SI value 3.81 printed with the German comma.
        assertEquals("3,81", ((TextView) rows.getChildAt(3).findViewById(R.id.dialog_row_edittext)).getText().toString());
        assertEquals("mm", ((TextView) rows.getChildAt(0).findViewById(R.id.dialog_row_units)).getText().toString());
        // "7,62" mm is parsed with the comma and matched on the caliber table, so the inch value
        // becomes exactly 0.308.
        enter(rows, 0, "7,62");
        assertEquals(0.308, f.caliber, 0);
        // In metric the entry is stored unchanged as zeroSI.
        enter(rows, 1, "100,5");
        assertEquals(100.5, f.zeroSI, 1e-9);

        // In inches a bare number above the maximum is read as a fraction with the locale separator.
        UnitSettings.setUnitSystem(0);
        // Rows take the unit system current when they are built, so after a switch they must be
        // rebuilt and the firearm set again before they show inch values.
        rows.rebuildRows();
        rows.setFirearm(f);
        // 308 is above the inch caliber maximum and is read as 0.308, then shown back with the
        // German comma.
        enter(rows, 0, "308");
        assertEquals("0,308", ((TextView) rows.getChildAt(0).findViewById(R.id.dialog_row_edittext)).getText().toString());
        assertEquals(0.308, f.caliber, 0);
        // A caliber entered in inches is converted plainly, 0.308 × 25.4 = 7.8232, not through the
        // table that gave 7.62 from millimetres.
        assertEquals(7.8232, f.caliberSI, 1e-9);
    }

    /**
     * Every field is set, including SI values that differ from the table, so a round trip that
     * drops or recomputes one shows up.
     */
    private static Profile full() {
        Profile p = new Profile(42);
        p.name = "308-168-2650";
        p.renamed = true;
        p.metric = 1;
        // A fixed instant, so the dates compare equal after a round trip.
        p.date = new Date(1700000000000L);
        Firearm f = p.firearm;
        f.name = "Rifle";
        f.caliber = 0.308; f.caliberSI = 7.62;
        f.zero = 100.0; f.zeroSI = 91.44; f.zeroOffset = -1.0; f.zeroOffsetSI = -2.54;
        f.scopeHeight = 1.5; f.scopeHeightSI = 3.81; f.twistRate = 10.0; f.twistRateSI = 25.4;
        f.twistDirection = Firearm.TwistDirection.Left;
        f.zeroUnitModified = 2;
        AmmoProfile a = p.ammo;
        a.name = "Load"; a.make = "Maker";
        a.muzzleVelocity = 2650.0; a.muzzleVelocitySI = 807.72;
        a.bulletWeight = 168.0; a.bulletWeightSI = 10.886; a.bulletLength = 1.2; a.bulletLengthSI = 3.048;
        a.chronoDistanceSI = 0.0;
        a.powderFactor = 1.5; a.powderFactorSI = 0.82296; a.powderTemperature = 59.0; a.powderTemperatureSI = 15.0;
        a.caliber = 0.308; a.caliberSI = 7.8232;
        a.coefficients.put("G1", 0.462);
        a.coefficients.put("G7", 0.218);
        a.dragFunction = AmmoProfile.DragModel.G7;
        // A single Doppler point, which makes fromJson add a Doppler coefficient (see the JSON
        // test).
        a.dopplerData.put(1.25, 0.5);
        return p;
    }

    /**
     * Firearm and ammo are compared as reparsed JSON strings, then some fields are checked
     * directly as well; p must also not be flagged new.
     */
    private static void assertSame(Profile e, Profile p) throws Exception {
        assertEquals(e.id, p.id);
        assertEquals(e.name, p.name);
        assertEquals(e.renamed, p.renamed);
        assertEquals(e.metric, p.metric);
        assertEquals(e.date, p.date);
        assertFalse(p.isNew);
        // Both sides pass through JSONObject so that they print the same way.
        assertEquals(new JSONObject(e.firearm.toJson()).toString(), new JSONObject(p.firearm.toJson()).toString());
        assertEquals(new JSONObject(e.ammo.toJson()).toString(), new JSONObject(p.ammo.toJson()).toString());
        assertEquals(e.ammo.powderFactorSI, p.ammo.powderFactorSI);
        assertEquals(e.ammo.powderTemperature, p.ammo.powderTemperature);
        assertEquals(e.firearm.twistDirection, p.firearm.twistDirection);
        assertEquals(e.ammo.dopplerData, p.ammo.dopplerData);
    }

    @Test
    public void profileSurvivesJsonRoundTrip() throws Exception {
        Profile e = full();
        // full() has every value set, so the profile read back counts as complete.
        Profile p = Profile.fromJson(e.toJson());
        assertTrue(p.isComplete());
        // Doppler data gives the Doppler model a coefficient.
        assertEquals(1.0, p.ammo.coefficients.remove("Doppler"), 0);
        assertSame(e, p);

        // Missing values stay missing; all-null coefficients come back as the G1/G7 placeholders.
        Profile fresh = Profile.fromJson(new Profile(7).toJson());
        // A new profile's values are all missing, and they must stay null after reading.
        assertTrue(fresh.firearm.isDefault());
        assertTrue(fresh.ammo.isEmpty());
        assertTrue(fresh.ammo.coefficients.containsKey("G1"));
        assertNull(fresh.firearm.scopeHeightSI);

        // A save without ismetric takes the current setting; a broken one is skipped.
        JSONObject old = new JSONObject(e.toJson());
        // Drops the unit flag so the save reads as one written without it.
        old.remove("ismetric");
        UnitSettings.setUnitSystem(0);
        // With ismetric missing, metric takes the unit system set just before, 0.
        assertEquals(0, Profile.fromJson(old.toString()).metric);
        old.remove("date");
        // With date also missing, the save is not read: null comes back instead of an exception.
        assertNull(Profile.fromJson(old.toString()));
    }

    @Test
    public void profileSurvivesParcelRoundTrip() throws Exception {
        Profile e = full();
        // A null coefficient and a null twist direction must also survive the parcel.
        e.ammo.coefficients.put("G2", null);
        e.firearm.twistDirection = null;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(e, 0);
        // Rewinds so the read starts where the write began.
        parcel.setDataPosition(0);
        Profile p = parcel.readParcelable(Profile.class.getClassLoader());
        // Returns the parcel to the pool once p has been read from it.
        parcel.recycle();
        assertSame(e, p);
        // Equal ammo (by name) is one entry in a hash set.
        assertEquals(1, new HashSet<Object>(Arrays.asList(e.ammo, p.ammo)).size());
        assertTrue(p.ammo.coefficients.containsKey("G2"));
        // The G2 key is kept with its null value rather than dropped.
        assertNull(p.ammo.coefficients.get("G2"));
    }
}
