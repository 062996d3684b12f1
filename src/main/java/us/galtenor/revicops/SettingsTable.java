package us.galtenor.revicops;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Settings table layout
 * Provides methods for dynamic rows with number inputs and spinners
 * A custom layout allows adding new rows with proper layout parameters
 */
public abstract class SettingsTable extends TableLayout {
    private static final String
        TAG = SettingsTable.class.getSimpleName();
    private static final Boolean
        DEBUG = false;

    public interface OnChangedListener {
        void onChanged();
    }

    /**
     * Inclusive bounds kept in a number row's TAG_RANGE tag. The tag is added only when both min
     * and max are non-null.
     */
    private class Range {
        Double min, max;

        Range(Double min, Double max) {
            this.min = min;
            this.max = max;
        }
    }

    // activity context -- used to hide the keyboard
    protected Context context;

    // last added edit row -- its tag links to the next edit for the ime
    protected EditText lastEdit;

    /* List of row layouts -- required to ensure spinner rows span
     * with dependency on number row creation */
    protected ArrayList<LinearLayout>
        numberRows = new ArrayList<>(),
        spinnerRows = new ArrayList<>();

    // tracking user unit changes
    protected boolean metric; // true if metric, false if imperial

    // number formatting
    private Locale locale;
    private NumberFormat numberFormat;
    private DecimalFormatSymbols symbols;

    protected OnChangedListener changeListener;

    public SettingsTable(Context context) { super(context); this.context = context; initLocale(); }
    /**
     * Units 1 selects metric and any other value imperial. The constructors without units read
     * UnitSettings instead.
     */
    public SettingsTable(Context context, int units) { super(context); this.context = context; setupLocale(units); }
    public SettingsTable(Context context, AttributeSet attrs) { super(context, attrs); this.context = context; initLocale(); }
    public SettingsTable(Context context, AttributeSet attrs, int units) { super(context, attrs); this.context = context; setupLocale(units); }

    /**
     * Get enum list from class for spinner choices
     * @param cls Enum class
     * @return Array list of enum strings with underscores replaced with spaces
     */
    protected static ArrayList<String> enumNames(Class<? extends Enum<?>> cls) {
        ArrayList<String> list = new ArrayList<>();
        Enum<?>[] values = cls.getEnumConstants();
        for (Enum<?> value : values) {
            String name = value.toString().replace("_", " ");
            // The constant shown as "Invalid" is never offered; e.g. A_B is listed as "A B".
            // getSpinnerValue turns the spaces back into underscores.
            if (!name.equals("Invalid")) list.add(name);
        }
        return list;
    }

    private void initLocale() {
        locale = Locale.getDefault();
        numberFormat = DecimalFormat.getInstance(locale);
        symbols = new DecimalFormatSymbols(locale);
        metric = UnitSettings.isMetric();
    }

    // re-adjust span of returned spinner row
    private void spanRow(LinearLayout row) {
        // modify tv layout params for span
        TextView tv = row.findViewById(R.id.dialog_row_label);
        // Spinner rows span two columns only once a number row exists. addNumberRow and
        // addSpinnerRow call this so each spinner row is spanned once.
        TableRow.LayoutParams lp = (TableRow.LayoutParams) tv.getLayoutParams();
        lp.span = 2;
        tv.setLayoutParams(lp);
        // modify spinner layout params for span
        Spinner sp = row.findViewById(R.id.dialog_row_spinner);
        lp = (TableRow.LayoutParams) sp.getLayoutParams();
        lp.span = 2;
        sp.setLayoutParams(lp);
    }

    private void setupLocale(int units) {
        locale = Locale.getDefault();
        numberFormat = DecimalFormat.getInstance(locale);
        symbols = new DecimalFormatSymbols(locale);
        metric = false;
        if (units == 1) metric = true;
    }

    /**
     * The shorter overloads pass null for required and prefix. A null required flag counts as
     * required.
     */
    protected LinearLayout addNumberRow(LayoutInflater inflater, String label, String unit, Double min, Double max)
    { return addNumberRow(inflater, label, unit, min, max, null, null); }
    protected LinearLayout addNumberRow(LayoutInflater inflater, String label, String unit, Double min, Double max, Boolean required)
    { return addNumberRow(inflater, label, unit, min, max, required, null); }
    protected LinearLayout addNumberRow(LayoutInflater inflater, final String label, String unit, final Double min, final Double max, final Boolean required, String prefix)
    {
        final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.settings_row_number, null);
        final EditText edit = row.findViewById(R.id.dialog_row_edittext);
        final TextView req = row.findViewById(R.id.dialog_row_required);
        //set current Edit text box
        if(lastEdit!=null) {
            // Each new edit is stored in the previous edit's tag, so the Next key walks rows in
            // insertion order. The last row added has no target until another follows; setImeDone
            // replaces this listener on that row.
            lastEdit.setTag(edit);
        }
        lastEdit = edit;
        //set the required field to the row's tag id
        row.setTag(R.id.TAG_REQUIRED, required);
        // next button handling
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    //focus in next edit field
                    ((EditText)edit.getTag()).requestFocus();
                    return true;
                }
                return false;
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The required marker shows only while the field is empty and the row is not
                // explicitly optional.
                req.setVisibility((s.length() == 0 && (required == null || required)) ? View.VISIBLE : View.INVISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // set range data and text change listener (on focus lost only for now)
        if (min != null && max != null) {
            // The range check runs only when focus leaves the field, and only when both bounds
            // were given.
            row.setTag(R.id.TAG_RANGE, new Range(min, max));
            edit.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) return;
                    // The range is read from the tag, which the Zero row's unit label updates.
                    Range range = (Range) row.getTag(R.id.TAG_RANGE);
                    String text = edit.getText().toString();
                    Double value = null;
                    // check for valid number
                    try { value = numberFormat.parse(text).doubleValue(); } catch (ParseException | NumberFormatException ex) { }
                    if (value != null) {
                        String sep = Character.toString(symbols.getDecimalSeparator());
                        // check range and prepend zero if no decimal present
                        if (range.min < 1.0 && range.min > 0.0 && value > range.max && !text.contains(sep)) {
                            // try parsing again with zero added
                            try {
                                // For a range with a minimum between 0 and 1, a bare number above
                                // max is read as a fraction: min 0.1, max 1.0 and "45" becomes
                                // "0.45" with the locale separator.
                                text = "0" + sep + text;
                                edit.setText(text);
                                value = numberFormat.parse(text).doubleValue();
                            } catch (ParseException | NumberFormatException ex) { value = null; }
                        }
                        // check number range (assume inclusive)
                        if (value != null && (value < range.min || value > range.max)) {
                            // Out-of-range input shows a dialog, returns focus to the field on OK
                            // and skips notifyChanged. Both bounds are inclusive.
                            AlertDialog alert = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme).create();
                            alert.setTitle("Out of Range");
                            alert.setMessage("Please enter a value between " + range.min +
                                " and " + range.max + ".");
                            alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        edit.requestFocus();
                                    }
                                }
                            );
                            alert.show();
                            return;
                        }
                    }
                    // Reached for in-range and unparseable text alike.
                    notifyChanged();
                }
            });
        }
        final TextView name = row.findViewById(R.id.dialog_row_label);
        name.setText(label);
        // do optional prefix
        if (prefix != null) {
            TextView prefixTv = row.findViewById(R.id.dialog_row_prefix);
            prefixTv.setText(prefix);
        }
        final TextView units = row.findViewById(R.id.dialog_row_units);
        units.setText(unit);
        if(name.getText() == "Zero") {
            units.setTextColor(Color.WHITE);
        }
        if(name.getText() == "Powder Factor") {
            units.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        }
        // setup zero row touch -- toggles between yards and meters
        units.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Zero row reacts to taps on its unit label. Toggling between "yds" and
                // "m" counts as a change.
                if (name.getText() == "Zero") {
                    if(DEBUG) Log.d(TAG, "Changing Zero unit");
                    TextView units = (TextView)v;
                    units.setText(units.getText() == "yds" ? "m" : "yds");
                    setZeroRange(row, units.getText() == "yds");
                    notifyChanged(); // units changed
                }
            }
        });
        // The first number row re-spans spinner rows added before it. Spinner rows added later are
        // spanned in addSpinnerRow.
        if (numberRows.isEmpty()) {
            // re-adjust spinner rows
            for (LinearLayout spinnerRow : spinnerRows)
                spanRow(spinnerRow);
        }
        // add to row list
        numberRows.add(row);
        //call parent addView
        addView(row);
        return row;
    }
    protected LinearLayout addNumberRow(LayoutInflater inflater, String label, String unit, Double min, Double max, String prefix)
    { return addNumberRow(inflater, label, unit, min, max, null, prefix); }

    protected LinearLayout addSpinnerRow(LayoutInflater inflater, String label, ArrayList<String> list)
    {
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.settings_row_spinner, null);
        // re-adjust span if first spinner row
        if (!numberRows.isEmpty())
            spanRow(row);
        TextView name = row.findViewById(R.id.dialog_row_label);
        name.setText(label);
        // get spinner and tag listener to prevent calling on first item selection
        final Spinner spinner = row.findViewById(R.id.dialog_row_spinner);
        // While the tag is true, the next selection callback is ignored. It starts true to swallow
        // the callback the spinner fires when it is first laid out.
        spinner.setTag(Boolean.valueOf(true));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a callback with the tag false reaches notifyChanged. An ignored callback
                // clears the tag, so later user choices do notify.
                if (!(Boolean)spinner.getTag()) {
                    notifyChanged();
                    return;
                }
                spinner.setTag(Boolean.valueOf(false));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // set spinner value
        if (list != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        spinnerRows.add(row);
        addView(row);
        return row;
    }
    // exposed methods to notify changed listener
    abstract void notifyChanged();

    /**
     * Returns null for empty, unparseable or out-of-range text. Rows added without both bounds get
     * no range check.
     */
    protected Double getNumber(LinearLayout row)
    {
        EditText edit = row.findViewById(R.id.dialog_row_edittext);
        String text = edit.getText().toString();
        Double value = null;
        TextView name = row.findViewById(R.id.dialog_row_label);
        try {
            // NumberFormat.parse reads the longest leading number and ignores the rest, e.g. "12x"
            // gives 12.
            value = numberFormat.parse(text).doubleValue();
            // check for range and return null if out of range
            Range range = (Range)row.getTag(R.id.TAG_RANGE);
            if(DEBUG) Log.d(TAG, "getNumber -- Label: " + name.getText());
            if (range != null && (value < range.min || value > range.max))
                value = null;
        } catch (ParseException | NumberFormatException ex) { }
        return value;
    }

    /**
     * Returns 2 or 0 from comparing the row's unit label with UnitSettings' yard unit for the
     * given system. Afterwards the unit system is left at 2, whatever it was before.
     */
    protected Integer checkUnitChanged(LinearLayout row, int units) {
        TextView unit = row.findViewById(R.id.dialog_row_units);
        TextView name = row.findViewById(R.id.dialog_row_label);
        UnitSettings.setUnitSystem(units);
        int retval = 0;

        if(UnitSettings.getZeroUnit() != unit.getText()) {
            if(DEBUG) Log.d(TAG, name.getText() + "unit is modified!");
            retval = 2;
        }
        if(UnitSettings.getUnitSystem() != 2) UnitSettings.setUnitSystem(2);
        return retval;
    }
    /**
     * Replaces any existing input filters on the field.
     */
    public void setMaxLength(EditText edit, int max) {
        edit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(max)
        });
    }
    // set row's unit value
    protected void setUnit(LinearLayout row, int units, boolean yards)
    {
        // Only unit system 2 changes the label. Other values leave it as it is.
        TextView unit = row.findViewById(R.id.dialog_row_units);
        TextView name = row.findViewById(R.id.dialog_row_label);
        if (units == 2) {
            if(DEBUG) Log.d(TAG, "Modified " + name.getText() + " unit.");
            unit.setText(yards ? "yds" : "m");
            setZeroRange(row, yards);
        }
    }

    // The Zero row's range is the span in the unit its label shows.
    private void setZeroRange(LinearLayout row, boolean yards) {
        int units = UnitSettings.getUnitSystem();
        UnitSettings.setUnitSystem(yards ? 0 : 1);
        row.setTag(R.id.TAG_RANGE, new Range(UnitSettings.getMinZero(), UnitSettings.getMaxZero()));
        UnitSettings.setUnitSystem(units);
    }

    // set row's number value
    protected void setNumber(LinearLayout row, Double value)
    {
        EditText edit = row.findViewById(R.id.dialog_row_edittext);
        TextView req = row.findViewById(R.id.dialog_row_required);
        Boolean required = (Boolean) row.getTag(R.id.TAG_REQUIRED);

        TextView name = row.findViewById(R.id.dialog_row_label);

        // A null value clears the field and shows the required marker unless the row is optional.
        if (value == null) {
            edit.setText("");
            req.setVisibility((required == null || required) ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        // At most three decimals with the locale separator, e.g. 2.34567 shows as "2.346" and 5.0
        // as "5".
        DecimalFormat df = new DecimalFormat("0.###", symbols);
        // The length caps below limit typing; a cap left by an earlier value must not cut this one.
        edit.setFilters(new InputFilter[0]);
        edit.setText(df.format(value));
        if(name.getText().equals("Muzzle Velocity") || name.getText().equals("Bullet Weight") ||
                name.getText().equals("Bullet Length") || name.getText().equals("Zero") ||
                name.getText().equals("Powder Factor")) {
            String output = df.format(value);
            // indexOf gives -1 when there is no ".", which also falls under the five-character
            // cap. E.g. "123.4" gives 5 and "2800.5" gives 4.
            int pos = output.indexOf(".");
            if (pos < 4) {
                setMaxLength(edit, 5);
            }else{
                setMaxLength(edit, 4);
            }
        }
        if(name.getText().equals("Twist Rate")) {
            // Twist Rate is capped at three characters, or two when the "." sits at index 2 or
            // later, as in "10.5".
            setMaxLength(edit, 3);
            String output = df.format(value);
            int pos = output.indexOf(".");
            if (pos >= 2) {
                setMaxLength(edit, 2);
            }
        }
        req.setVisibility(View.INVISIBLE);
        // A BC of zero is shown as unset: an empty field with the required marker.
        if(name.getText().equals("BC") && value==0){
            edit.setText("");
            req.setVisibility((required == null || required) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // set row's spinner value
    protected void setSpinnerValue(LinearLayout row, String value)
    {
        Spinner spinner = row.findViewById(R.id.dialog_row_spinner);
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner.getAdapter();
        // A null value selects the first item.
        int position = (value != null) ? adapter.getPosition(value) : 0;
        // tag spinner if selecting new item
        if (position != spinner.getSelectedItemPosition()) {
            // Setting the tag first makes the resulting selection callback skip notifyChanged, so
            // only user choices report a change.
            spinner.setTag(Boolean.valueOf(true));
            spinner.setSelection(position);
        }
    }

    /**  Set the spinner's String values
     * @param row   settings table row
     * @param list  spinner list
     */
    protected void setSpinnerItems(LinearLayout row, ArrayList<String> list) {
        Spinner spinner = row.findViewById(R.id.dialog_row_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    protected LinearLayout addRowWithReset(LayoutInflater inflater, String label, String units, Double min, Double max)
    { return addRowWithReset(inflater, label, units, min, max, null, null); }
    protected LinearLayout addRowWithReset(LayoutInflater inflater, String label, String units, Double min, Double max, Boolean required)
    { return addRowWithReset(inflater, label, units, min, max, required, null); }
    protected LinearLayout addRowWithReset(LayoutInflater inflater, String label, String units, Double min, Double max, Boolean required, String prefix) {
        // Same as addNumberRow with the same arguments.
        return addNumberRow(inflater, label, units, min, max, required, prefix);
    }
    protected LinearLayout addRowWithReset(LayoutInflater inflater, String label, String units, Double min, Double max, String prefix) {
        return addRowWithReset(inflater, label, units, min, max, null, prefix);
    }

    /**
     * Get settings row's unit
     * @param row settings table row
     * @return unit string
     */
    protected String getUnit(LinearLayout row)
    {
        // Returns the label as displayed, e.g. "yds" or "m" on the Zero row.
        return ((TextView)row.findViewById(R.id.dialog_row_units)).getText().toString();
    }

    /**
     * Get settings row's spinner value
     * @param row settings table row
     * @return string value of spinner enum
     */
    protected String getSpinnerValue(LinearLayout row) {
        Object value = ((Spinner)row.findViewById(R.id.dialog_row_spinner)).getSelectedItem();
        // if no selection, return null value
        if (value == null) return null;
        // Reverses the substitution made by enumNames, so the result can be matched against enum
        // constant names.
        return value.toString().replace(" ", "_");
    }

    /**
     * Set the row's IME action to "Done" and hide the keyboard when it is pressed
     */
    protected void setImeDone(LinearLayout row) {
        EditText edit = row.findViewById(R.id.dialog_row_edittext);
        // change IME option and add listener to hide keyboard
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // hide keyboard
                    AppUtils.hideKeyboard(context);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Add the listener for setting changes
     * @param listener on changed listener
     */
    public void setOnChangedListener(OnChangedListener listener) {
        changeListener = listener;
    }
}
