/*
 * Wraps a view in a popup sized to its content and shows it in the middle of an activity's window
 * with the platform dialog animation.
 */
package us.galtenor.revicops;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup window shown centered on an activity
 */
public class CenteredPopup extends PopupWindow {

    public CenteredPopup(View view) {
        // The final true makes the popup focusable.
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true
        );
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(android.R.style.Animation_Dialog);
    }

    public void showAt(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
