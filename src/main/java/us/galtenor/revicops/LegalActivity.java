/*
 * Shows the legal screen layout and leaves the remaining creation to the base class.
 */
package us.galtenor.revicops;

import android.os.Bundle;

public class LegalActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_legal);
        super.onCreate(savedInstanceState);
    }
}
