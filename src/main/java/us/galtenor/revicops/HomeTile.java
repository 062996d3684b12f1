/*
 * Draws a text tile whose height follows its width, so the tile lays out as a square.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class HomeTile extends AppCompatTextView {
    public HomeTile(Context context) {
        super(context);
    }

    public HomeTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing the width spec for both dimensions gives the height the same constraint as the
     * width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the tile square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
