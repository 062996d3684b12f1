/*
 * An EditText that accepts only signed decimal text: each constructor installs a key listener
 * allowing digits, the default locale's decimal separator and a minus sign, and asks for a signed
 * decimal keyboard. Releasing Back while the keyboard is up hides it through AppUtils and still
 * lets the event go on.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SettingEditText extends AppCompatEditText {

    public SettingEditText(Context context) {
        super(context);
        setDigitsKeyListener();
    }

    public SettingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDigitsKeyListener();
    }

    public SettingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDigitsKeyListener();
    }

    void setDigitsKeyListener() {
        setKeyListener(new SignedDecimalKeyListener());
    }

    class SignedDecimalKeyListener extends DigitsKeyListener {

        /**
         * Built once when the listener is created; in a locale whose separator is ',' a typed '.'
         * is rejected.
         */
        private char[] acceptedChars;

        public SignedDecimalKeyListener() {
            Locale locale = Locale.getDefault();
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
            acceptedChars = new char[]{
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    dfs.getDecimalSeparator(), '-'
            };
        }

        @Override
        protected char[] getAcceptedChars() {
            return acceptedChars;
        }

        // Signed and decimal, so a soft keyboard offers '-' and the separator as well.
        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            AppUtils.hideKeyboard(getContext());
            // Returning false lets the Back event continue to normal handling after the keyboard
            // is hidden.
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

}
