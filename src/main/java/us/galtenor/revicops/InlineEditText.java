/*
 * Provides a text field that acts like plain text until startEditing switches it into focusable
 * editing mode with the soft keyboard shown. Editing ends on the Done action, on losing focus, or
 * on Back. Ending makes the field non-focusable again, hides the keyboard and passes the final
 * text to the registered listener. The editing flag ties these paths together, so each edit
 * session reports at most once.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class InlineEditText extends AppCompatEditText {

    private static final String TAG = InlineEditText.class.getSimpleName();

    /**
     * Receives the field's full text once an edit session ends.
     */
    interface OnEditDoneListener {
        void onEditDone(String editedText);
    }

    /**
     * True only between startEditing and the first finishEditing that follows it.
     */
    private boolean editing = false;
    private OnEditDoneListener editDoneListener;

    public InlineEditText(Context context) {
        super(context);
        initListeners();
    }

    public InlineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public InlineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    /**
     * The field starts non-focusable so it can't gain focus or show the keyboard until
     * startEditing is called.
     */
    private void initListeners() {
        setFocusableInTouchMode(false);
        setFocusable(false);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction actionId:" + actionId + " keyEvent:" + event);
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    finishEditing();
                    return true;
                }
                return false;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange " + hasFocus);
                if(!hasFocus) {
                    finishEditing();
                }
            }
        });
    }

    private void finishEditing() {
        if(!editing) {
            return;
        }
        // The flag is cleared before clearFocus, because losing focus calls finishEditing again
        // and that re-entry must return at the guard.
        editing = false;
        Log.d(TAG, "editDone");
        setFocusableInTouchMode(false);
        setFocusable(false);
        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        if(editDoneListener != null) {
            editDoneListener.onEditDone(getText().toString());
        }
    }

    /**
     * Calling this while already editing first ends the current session, so the listener gets the
     * pending text before the new session starts.
     */
    public void startEditing() {
        if(editing) {
            finishEditing();
        }
        editing = true;
        setFocusableInTouchMode(true);
        setFocusable(true);
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        // Puts the cursor after the last character.
        setSelection(getText().length());
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyPreIme keyCode:" + keyCode + " event:" + event);
        // Back on release ends editing but returns false, so the key still goes on to its normal
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finishEditing();
            return false;
        }
        return super.onKeyPreIme(keyCode, event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored outside editing, so tapping the field does not place a cursor or
        // focus it.
        if(editing) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setOnEditDoneListener(OnEditDoneListener editDoneListener) {
        this.editDoneListener = editDoneListener;
    }
}
