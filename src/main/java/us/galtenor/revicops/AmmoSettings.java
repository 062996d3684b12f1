/*
 * Binds an AmmoProfile to a table of editable rows for muzzle velocity, powder factor and
 * temperature, bullet weight and length, drag model with its BC, and chronograph distance. setAmmo
 * fills the rows from the profile in the unit system that UnitSettings reports. notifyChanged
 * reads every row back, writes each value into both the metric and the imperial field of the
 * profile, reconciles the per-model coefficient map, and then calls the change listener. The
 * powder factor and temperature must be filled together or left empty, and a mismatch found during
 * notifyChanged raises a dialog. setAmmo must run before notifyChanged, because every update
 * method writes through ammo.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class AmmoSettings extends SettingsTable {

    private static final String TAG = AmmoSettings.class.getSimpleName();
    /**
     * While false, the Log.d calls in rebuildRows and setAmmo are skipped.
     */
    private static final Boolean DEBUG = false;

    /**
     * The profile being edited. It stays null until setAmmo runs, and every update method writes
     * into it.
     */
    private AmmoProfile ammo;
    /**
     * These rows are returned by the add helpers and read back through getNumber and
     * getSpinnerValue. rebuildRows replaces all of them, so a row reference kept elsewhere goes
     * stale.
     */
    private LinearLayout muzzleVelocityRow;
    private LinearLayout powderTempRow;
    private LinearLayout powderFactorRow;
    private LinearLayout bulletWeightRow;
    private LinearLayout bulletLengthRow;
    private LinearLayout bcRow;
    private LinearLayout chronoDistanceRow;
    private LinearLayout dragFunctionRow;

    /**
     * Holds 0 when no powder dialog is open and 1 while one is.
     */
    int dialogShown = 0;
    /**
     * notifyChanged sets these from whether each powder row held a value, and checkPowderConflict
     * compares the pair.
     */
    Boolean powderFactorFilled = false;
    Boolean powderTempFilled = false;

    /**
     * Both constructors build the rows at once, so every row field is set before setAmmo reads or
     * fills them.
     */
    public AmmoSettings(Context context) {
        super(context);
        addRows();
    }
    public AmmoSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        addRows();
    }

    /**
     * Metric input goes into powderTemperatureSI, and powderTemperature is converted from it;
     * imperial input goes the other way. The return value becomes powderTempFilled, so an empty
     * row counts as not filled.
     */
    private boolean updatePowderTemp(Double t) {
        if (metric) {
            ammo.powderTemperatureSI = t;
            ammo.powderTemperature = UnitConverter.cToF(ammo.powderTemperatureSI);
        } else {
            ammo.powderTemperature = t;
            ammo.powderTemperatureSI = UnitConverter.fToC(ammo.powderTemperature);
        }
        return t != null;
    }

    /**
     * Follows the same mirroring as updatePowderTemp, and its result becomes powderFactorFilled.
     */
    private boolean updatePowderFactor(Double factor) {
        if (metric) {
            ammo.powderFactorSI = factor;
            ammo.powderFactor = UnitConverter.mpsPerCToFpsPerF(ammo.powderFactorSI);
        } else {
            ammo.powderFactor = factor;
            ammo.powderFactorSI = UnitConverter.fpsPerFToMpsPerC(ammo.powderFactor);
        }
        return factor != null;
    }

    /**
     * Keeps muzzleVelocity and muzzleVelocitySI in step by storing the entered value on the side
     * for the current unit system and converting it for the other side.
     */
    private void updateMuzzleVelocity(Double mv) {
        if (metric) {
            ammo.muzzleVelocitySI = mv;
            ammo.muzzleVelocity = UnitConverter.mToFt(ammo.muzzleVelocitySI);
        } else {
            ammo.muzzleVelocity = mv;
            ammo.muzzleVelocitySI = UnitConverter.ftToM(ammo.muzzleVelocity);
        }
    }

    /**
     * Follows the same pattern for bullet weight (grams or grains) and, below, bullet length (cm
     * or in).
     */
    private void updateBulletWeight(Double w) {
        if (metric) {
            ammo.bulletWeightSI = w;
            ammo.bulletWeight = UnitConverter.gramsToGrains(w);
        } else {
            ammo.bulletWeight = w;
            ammo.bulletWeightSI = UnitConverter.grainsToGrams(w);
        }
    }
    private void updateBulletLength(Double bl) {
        if (metric) {
            ammo.bulletLengthSI = bl;
            ammo.bulletLength = UnitConverter.cmToIn(bl);
        } else {
            ammo.bulletLength = bl;
            ammo.bulletLengthSI = UnitConverter.inToCm(bl);
        }
    }

    /**
     * After storing the distance, this method also runs the powder check. notifyChanged calls it
     * after both powder flags are set, so the check sees the values just read.
     */
    private void updateChronoDistance(Double cd) {
        if(metric){
            ammo.chronoDistanceSI = cd;
            ammo.chronoDistance = UnitConverter.mToIn(cd);
        } else {
            ammo.chronoDistance = cd;
            ammo.chronoDistanceSI = UnitConverter.inToM(cd);
        }
        checkPowderConflict();
    }

    /**
     * The order of the calls sets the order of the rows on screen. The BC range is fixed at 0.05
     * to 2.0 with no unit, because it does not depend on the unit system. The last row gets the
     * IME done action.
     */
    public void addRows(){
        LayoutInflater inflater = LayoutInflater.from(getContext());

        //Add row for Muzzle Velocity
        muzzleVelocityRow = addNumberRow(inflater, "Muzzle Velocity", UnitSettings.getSpeedUnit(), UnitSettings.getMinVelocity(), UnitSettings.getMaxVelocity());

        //Add rows for Powder parameters
        powderFactorRow = addNumberRow(inflater, "Powder Factor", UnitSettings.getPowderFactorUnit(), UnitSettings.getMinPowderFactor(), UnitSettings.getMaxPowderFactor(), false);
        powderTempRow = addNumberRow(inflater, "Powder Temp", UnitSettings.getTemperatureUnit(), UnitSettings.getMinTemperature(), UnitSettings.getMaxTemperature(), false);

        //Add rows for Bullet parameters
        bulletWeightRow = addNumberRow(inflater, "Bullet Weight", UnitSettings.getWeightUnit(), UnitSettings.getMinWeight(), UnitSettings.getMaxWeight());
        bulletLengthRow = addNumberRow(inflater, "Bullet Length", UnitSettings.getBulletLengthUnit(), UnitSettings.getMinBulletLength(), UnitSettings.getMaxBulletLength());

        //Add Dragfunction  and BC rows
        dragFunctionRow = addSpinnerRow(inflater, "Drag Function", null);
        bcRow = addNumberRow(inflater, "BC", "", 0.05d, 2.0d);

        //Add Chronograph row
        chronoDistanceRow = addNumberRow(inflater, "Chrono Distance", UnitSettings.getChronoDistanceUnit(), UnitSettings.getMinChronoDistance(), UnitSettings.getMaxChronoDistance());
        setImeDone(chronoDistanceRow);
    }

    /**
     * Builds the table again with units and limits read afresh from UnitSettings. The new rows
     * carry no profile values until setAmmo fills them. Several rows use addRowWithReset here,
     * while powder factor, drag and BC use the same helpers as addRows.
     */
    public void rebuildRows(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if(DEBUG) Log.d(TAG,"init Ammo Unit Change - locale caliber value: "+ UnitSettings.getCaliberUnit());
        // The old rows are removed first so they do not stay in the table next to the new ones.
        removeAllViews();
        //Add row for Muzzle Velocity
        muzzleVelocityRow = addRowWithReset(inflater, "Muzzle Velocity", UnitSettings.getSpeedUnit(), UnitSettings.getMinVelocity(), UnitSettings.getMaxVelocity());

        //Add rows for Powder parameters
        powderFactorRow = addNumberRow(inflater, "Powder Factor", UnitSettings.getPowderFactorUnit(), UnitSettings.getMinPowderFactor(), UnitSettings.getMaxPowderFactor(), false);
        powderTempRow = addRowWithReset(inflater, "Powder Temp", UnitSettings.getTemperatureUnit(), UnitSettings.getMinTemperature(), UnitSettings.getMaxTemperature(), false);

        //Add rows for Bullet parameters
        bulletWeightRow = addRowWithReset(inflater, "Bullet Weight", UnitSettings.getWeightUnit(), UnitSettings.getMinWeight(), UnitSettings.getMaxWeight());
        bulletLengthRow = addRowWithReset(inflater, "Bullet Length", UnitSettings.getBulletLengthUnit(), UnitSettings.getMinBulletLength(), UnitSettings.getMaxBulletLength());

        //Add Dragfunction  and BC rows
        dragFunctionRow = addSpinnerRow(inflater, "Drag Function", null);
        bcRow = addNumberRow(inflater, "BC", "", 0.05d, 2.0d);

        //Add Chronograph row
        chronoDistanceRow = addRowWithReset(inflater, "Chrono Distance", UnitSettings.getChronoDistanceUnit(), UnitSettings.getMinChronoDistance(), UnitSettings.getMaxChronoDistance());
        setImeDone(chronoDistanceRow);

    }

    /**
     * dialogShown keeps a second dialog from stacking while one is open. Both buttons, and
     * cancelling with back or an outside tap, set it back to 0.
     */
    void showEmptyPowderDialog() {
        if (dialogShown == 0) {
            dialogShown = 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogTheme);
            AlertDialog dialog = builder.create();
            dialog.setTitle("Info");
            dialog.setMessage("Either fill in both \"Powder\" parameters or leave them empty.");
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Focus moves to the row that is still empty: if the factor was filled, that
                    // row is the temperature, otherwise it is the factor.
                    LinearLayout emptyRow = powderFactorFilled ? powderTempRow : powderFactorRow;
                    ((EditText) emptyRow.findViewById(R.id.dialog_row_edittext)).requestFocus();
                    dialogShown = 0;
                    powderFactorFilled = false;
                    powderTempFilled = false;
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "EMPTY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((EditText) powderTempRow.findViewById(R.id.dialog_row_edittext)).setText("");
                    ((EditText) powderFactorRow.findViewById(R.id.dialog_row_edittext)).setText("");
                    dialogShown = 0;
                    powderFactorFilled = false;
                    powderTempFilled = false;
                    notifyChanged();
                }
            });
            // Cancelling only reopens the guard; the powder flags keep their values until the next
            // notifyChanged recomputes them.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogShown = 0;
                }
            });
            dialog.show();
        }
    }
    // Checks for a conflict between filled- & empty powder parameter fields
    public void checkPowderConflict(){
        // The XOR is true only when exactly one flag is set. Both filled or both empty raises no
        // dialog.
        if (powderFactorFilled ^ powderTempFilled) {
            showEmptyPowderDialog();
        }
    }

    @Override
    public void notifyChanged() {
        // The powder flags must be set before updateChronoDistance runs, because that call
        // performs the conflict check.
        updateMuzzleVelocity(getNumber(muzzleVelocityRow));
        powderFactorFilled = updatePowderFactor(getNumber(powderFactorRow));
        powderTempFilled = updatePowderTemp(getNumber(powderTempRow));
        updateBulletWeight(getNumber(bulletWeightRow));
        updateBulletLength(getNumber(bulletLengthRow));
        updateChronoDistance(getNumber(chronoDistanceRow));

        // coefficient ends up non-null only when the selected model has a stored nonzero
        // coefficient. A stored null makes `storedCoefficient != 0.0` throw on unboxing, and the
        // catch reads the null back.
        String selectedModel = getSpinnerValue(dragFunctionRow);
        Double storedCoefficient = ammo.coefficients.get(selectedModel);
        Double coefficient;
        try {
            if (storedCoefficient != 0.0) {
                coefficient = ammo.coefficients.get(selectedModel);
            } else {
                coefficient = null;
            }
        } catch (Exception e){
            coefficient = ammo.coefficients.get(selectedModel);
        }

        // With a model selected that has a nonzero coefficient: if the model differs from
        // ammo.dragFunction, the profile switches to it and the BC row shows its value; otherwise
        // the BC row is saved for that model and also copied into any null entries. Example: with
        // {G1: 0.5, G7: 0.0} and G7 selected, the else branch runs and G7 takes the BC row value,
        // say 0.25, while G1 is left alone.
        if (selectedModel != null && coefficient != null) {
            // The coefficient map keys must be DragModel constant names, because Enum.valueOf
            // throws for any other string.
            AmmoProfile.DragModel selectedDrag = AmmoProfile.DragModel.valueOf(selectedModel);
            if (selectedDrag != ammo.dragFunction) {
                ammo.dragFunction = selectedDrag;
                setNumber(bcRow, ammo.coefficients.get(selectedModel));
            } else {
                ammo.coefficients.put(selectedModel, getNumber(bcRow));
                for (Map.Entry<String, Double> entry : ammo.coefficients.entrySet()) {
                    if (entry.getValue() == null) {
                        ammo.coefficients.put(entry.getKey(), getNumber(bcRow));

                    }
                }
            }
        }else{
            // Entries that are null or zero become 0.0, except the selected model's entry, which
            // takes the BC row value when that value is non-null.
            for (Map.Entry<String, Double> entry : ammo.coefficients.entrySet()) {
                if (entry.getValue() == null || entry.getValue() == 0) {
                    Double value = null;
                    if (entry.getKey().equalsIgnoreCase(selectedModel)) {
                        value = getNumber(bcRow);
                    }
                    ammo.coefficients.put(entry.getKey(), value == null ? 0.0 : value);
                }
            }
        }

        // The listener fires only after the whole profile, coefficients included, has been
        // updated.
        if (changeListener != null) changeListener.onChanged();
    }

    /**
     * Reads the unit system once and fills each row from the profile field for that system. The
     * spinner lists the coefficient map keys in sorted order and preselects the profile's drag
     * function, or nothing if that is null.
     */
    public void setAmmo(AmmoProfile a) {
        ammo = a;
        metric = UnitSettings.isMetric();
        if(DEBUG) Log.d(TAG,"Ammo metric value: " + metric);
        setNumber(muzzleVelocityRow, metric ? ammo.muzzleVelocitySI : ammo.muzzleVelocity);
        setNumber(powderFactorRow, metric ? ammo.powderFactorSI : ammo.powderFactor);
        setNumber(powderTempRow, metric ? ammo.powderTemperatureSI : ammo.powderTemperature);
        setNumber(bulletWeightRow, metric ? ammo.bulletWeightSI : ammo.bulletWeight);
        setNumber(bulletLengthRow, metric ? ammo.bulletLengthSI : ammo.bulletLength);
        setNumber(chronoDistanceRow,metric ? ammo.chronoDistanceSI : ammo.chronoDistance);

        ArrayList<String> models = new ArrayList<>(ammo.coefficients.keySet());
        Collections.sort(models);
        setSpinnerItems(dragFunctionRow, models);
        String currentModel = ammo.dragFunction == null ? null : ammo.dragFunction.name();
        setSpinnerValue(dragFunctionRow, currentModel);
        // The BC row follows the model the spinner actually shows after selection, not
        // currentModel itself.
        String selectedModel = getSpinnerValue(dragFunctionRow);
        if (selectedModel != null)
            setNumber(bcRow, ammo.coefficients.get(selectedModel));
    }
}
