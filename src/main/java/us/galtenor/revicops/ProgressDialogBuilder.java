/*
 * Builds a progress dialog: createProgress inflates the progress layout, puts the given title in
 * its text view, tints the spinner with the accent colour and returns a dialog that back presses
 * and outside taps cannot dismiss, so the caller must dismiss it.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogBuilder extends AlertDialog.Builder {
    private Context context;
    public ProgressDialogBuilder(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.context = context;
    }

    public AlertDialog createProgress(String title) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        TextView textView = dialogLayout.findViewById(R.id.progress_text);
        textView.setText(title);
        ProgressBar progressBar = dialogLayout.findViewById(R.id.progress_bar);
        int accent = ContextCompat.getColor(context, R.color.colorAccent);
        // SRC_IN keeps the drawable's shape but replaces its colour with the accent.
        progressBar.getIndeterminateDrawable().setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        setView(dialogLayout);
        setCancelable(false);
        return create();
    }
}
