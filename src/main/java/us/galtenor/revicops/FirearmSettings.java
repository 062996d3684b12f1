/*
 * Binds the number and spinner rows of a SettingsTable to one Firearm. setFirearm fixes the unit
 * system in `metric` and copies the firearm's values into the rows. Every edit goes through
 * notifyChanged, which reads all rows back and writes both fields of each quantity before calling
 * the change listener. The rows must exist, which the constructors ensure through addRows.
 * setFirearm must also run before notifyChanged, because the update methods write into `firearm`.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Edits one Firearm. Each quantity has an imperial field and an SI field; the row edits
 * whichever one `metric` selects, and the other is derived from it. The Zero row is the
 * exception: its number is in the unit its label shows, yds or m, which the user can toggle.
 */
public class FirearmSettings extends SettingsTable {

    private static final String TAG = FirearmSettings.class.getSimpleName();
    private static final Boolean DEBUG = false;

    /**
     * Kept as the same object the caller passed, so every update changes the caller's Firearm in
     * place.
     */
    private Firearm firearm;
    private LinearLayout caliberRow;
    private LinearLayout zeroRow;
    private LinearLayout zeroOffsetRow;
    private LinearLayout scopeHeightRow;
    private LinearLayout twistRateRow;
    private LinearLayout twistDirectionRow;

    public FirearmSettings(Context context) {
        super(context);
        addRows();
    }
    public FirearmSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        addRows();
    }

    /**
     * The SI caliber is in mm; convertCaliber maps a standard mm caliber to its inch name
     * (7.62 gives 0.308) and converts any other value arithmetically.
     */
    private void updateCaliber(Double c) {
        if (metric) {
            firearm.caliberSI = c;
            firearm.caliber = UnitConverter.convertCaliber(firearm.caliberSI);
        } else {
            firearm.caliber = c;
            // Inches to mm: for example, 0.308 in gives about 7.82 mm.
            firearm.caliberSI = UnitConverter.inToMm(firearm.caliber);
        }
    }

    /**
     * The number is in the unit of the row's label, whatever the profile's system. zero always
     * holds yards and zeroSI metres; zeroUnitModified is 2 when the label differs from the
     * profile's system and 0 otherwise.
     */
    private void updateZero(Double z) {
        // The label, not `metric`, picks the unit. For example, 100 typed with an "m" label stores
        // zeroSI 100 and zero about 109.4 yd.
        if (getUnit(zeroRow).equals("m")) {
            firearm.zeroSI = z;
            firearm.zero = UnitConverter.mToYd(firearm.zeroSI);
        } else {
            firearm.zero = z;
            firearm.zeroSI = UnitConverter.ydToM(firearm.zero);
        }
        // The second argument is the profile's system, 1 for metric and 0 for imperial, which is
        // compared against the label.
        firearm.zeroUnitModified = checkUnitChanged(zeroRow, metric ? 1 : 0);
    }

    /**
     * Zero offset: SI in cm and imperial in inches, so 0.25 in becomes 0.635 cm.
     */
    private void updateZeroOffset(Double zo) {
        if (metric) {
            firearm.zeroOffsetSI = zo;
            firearm.zeroOffset = UnitConverter.cmToIn(zo);
        } else {
            firearm.zeroOffset = zo;
            firearm.zeroOffsetSI = UnitConverter.inToCm(zo);
        }
    }

    private void updateScopeHeight(Double sh) {
        if (metric) {
            firearm.scopeHeightSI = sh;
            firearm.scopeHeight = UnitConverter.cmToIn(sh);
        } else {
            firearm.scopeHeight = sh;
            firearm.scopeHeightSI = UnitConverter.inToCm(sh);
        }
    }

    /**
     * Twist rate: the SI value is in cm per turn and the imperial value in inches, so 10 in
     * becomes 25.4 cm.
     */
    private void updateTwistRate(Double tr) {
        if (metric) {
            firearm.twistRateSI = tr;
            firearm.twistRate = UnitConverter.cmToIn(tr);
        } else {
            firearm.twistRate = tr;
            firearm.twistRateSI = UnitConverter.inToCm(tr);
        }
    }

    /**
     * Rows are built here, in the order they appear, with units and ranges of the current unit
     * system. The last number row gets the IME Done action.
     */
    public void addRows(){
        // Units and ranges are taken from UnitSettings only here, so a change of unit system needs
        // rebuildRows.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // A caliber minimum between 0 and 1 lets SettingsTable read "45" as 0.45 in.
        caliberRow = addNumberRow(inflater, "Caliber", UnitSettings.getCaliberUnit(), UnitSettings.getMinCaliber(), UnitSettings.getMaxCaliber());
        // The Zero label toggles between yds and m when tapped (SettingsTable).
        zeroRow = addNumberRow(inflater, "Zero", UnitSettings.getZeroUnit(), UnitSettings.getMinZero(), UnitSettings.getMaxZero());
        zeroOffsetRow = addNumberRow(inflater, "Zero Offset", UnitSettings.getOffsetUnit(), UnitSettings.getMinOffset(), UnitSettings.getMaxOffset());
        scopeHeightRow = addNumberRow(inflater, "Scope Height", UnitSettings.getScopeHeightUnit(), UnitSettings.getMinScopeHeight(), UnitSettings.getMaxScopeHeight());
        twistRateRow = addNumberRow(inflater, "Twist Rate", UnitSettings.getTwistRateUnit(), UnitSettings.getMinTwistRate(), UnitSettings.getMaxTwistRate());
        // Twist Rate is the last typed field; the row after it is a spinner and takes no keyboard
        // input.
        setImeDone(twistRateRow);

        // The spinner holds the enum constants' names, which notifyChanged turns back into
        // constants with valueOf.
        twistDirectionRow = addSpinnerRow(inflater, "Twist Direction", enumNames(Firearm.TwistDirection.class));
    }

    /**
     * Discards every row view and builds new ones in the current unit system, so the row fields
     * point at fresh views afterwards.
     */
    public void rebuildRows(){
        if(DEBUG) Log.d(TAG,"init Firearm Unit Change - locale caliber value: "+ UnitSettings.getCaliberUnit());
        // Without removeAllViews, addRows would append a second set of rows.
        removeAllViews();
        addRows();
    }

    @Override
    public void notifyChanged() {
        // Every row is read back on any edit, so all quantities are rewritten, each in the system
        // `metric` was given by setFirearm.
        updateCaliber(getNumber(caliberRow));
        updateZero(getNumber(zeroRow));
        updateZeroOffset(getNumber(zeroOffsetRow));
        updateScopeHeight(getNumber(scopeHeightRow));
        updateTwistRate(getNumber(twistRateRow));

        String direction = getSpinnerValue(twistDirectionRow);
        // null when no entry is selected; valueOf works because the spinner's entries are exactly
        // the enum names.
        firearm.twistDirection = direction == null ? null : Firearm.TwistDirection.valueOf(direction);

        if (changeListener != null) changeListener.onChanged();
    }

    /**
     * `metric` is read here. notifyChanged later writes through the same flag, so values are shown
     * and saved in one unit system. The Zero label is set from the firearm's zeroUnitModified:
     * yds when the profile's system and the zero unit are both imperial or both modified.
     */
    public void setFirearm(Firearm f) {
        firearm = f;
        metric = UnitSettings.isMetric();
        if(DEBUG) Log.d(TAG,"Firearm metric value: " + metric);
        setNumber(caliberRow, metric ? firearm.caliberSI : firearm.caliber);

        // A null or 0 value both count as not modified.
        boolean zeroModified = firearm.zeroUnitModified != null && firearm.zeroUnitModified != 0;
        // Worked cases: imperial with 0 gives yds, metric with 2 gives yds, metric with 0 gives m,
        // and imperial with 2 gives m.
        boolean yards = metric == zeroModified;
        setUnit(zeroRow, 2, yards);
        // The number follows the label's unit, so updateZero reads it back in that same unit.
        setNumber(zeroRow, yards ? firearm.zero : firearm.zeroSI);

        setNumber(zeroOffsetRow, metric ? firearm.zeroOffsetSI : firearm.zeroOffset);
        setNumber(scopeHeightRow, metric ? firearm.scopeHeightSI : firearm.scopeHeight);
        setNumber(twistRateRow, metric ? firearm.twistRateSI : firearm.twistRate);
        setSpinnerValue(twistDirectionRow, firearm.twistDirection == null ? null : firearm.twistDirection.name());
    }
}
