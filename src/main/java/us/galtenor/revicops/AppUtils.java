package us.galtenor.revicops;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * App static methods
 */
public class AppUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Compute the CRC16 of length bytes in the binary data block.
     * @param data byte array to generate the CRC for
     * @param offset index of the first byte
     * @param length number of bytes
     * @return Generated CRC
     */
    @SuppressWarnings("PointlessBitwiseExpression")
    static int crc16(byte []data, int offset, int length) {
        // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, computed bytewise without a
        // table. Bytes offset to offset+length-1 must lie inside data. A length of 0 returns
        // 0xFFFF.
        short crc = (short)0xFFFF;
        int end = offset + length;
        while ( offset < end ) {
            // The mask removes sign extension from the signed byte and the shifted short, keeping
            // the value in 0..255.
            short s = (short)((crc >>> 8 ^ data[offset++]) & 0x00FF);
            s ^= (s >>> 4);
            crc = (short)((crc << 8) ^ (s << 12) ^ (s << 5) ^ s);
        }
        // Returns the 16-bit result as a non-negative int, 0..65535.
        return crc & 0xFFFF;
    }

    /**
     * Perform html string formatting based on sdk version
     * @param htmlString String with html formatting tags
     * @param imageGetter getter for <img> tags
     * @return formatted Spanned object with html text and images
     */
    static Spanned fromHtmlCompat(String htmlString, Html.ImageGetter imageGetter) {
        // The flags overload exists from API 24. Legacy mode keeps the older paragraph handling.
        // No tag handler is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        } else {
            //noinspection deprecation
            return Html.fromHtml(htmlString, imageGetter, null);
        }
    }

    /**
     * Returns a hex string with spaces for byte array
     * @param b byte array
     * @return hex string
     */
    static String toHexString(byte[] b) {
        // Three characters per byte, including a trailing space, e.g. {0x0A, 0xFF} gives "0A FF ".
        // An empty array gives "".
        char[] hexChars = new char[b.length * 3];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            hexChars[i * 3] = HEX_DIGITS[v >>> 4];
            hexChars[i * 3 + 1] = HEX_DIGITS[v & 0x0F];
            hexChars[i * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    static void hideKeyboard(Context context) {
        Activity activity = findActivity(context);
        if (activity != null) {
            View focusView = activity.getWindow().getDecorView();
            // Moving focus to the decor view takes it off any edit field before the keyboard is
            // hidden.
            focusView.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Base address of the cloud storage that holds the ammo library and the firmware files. The
     * "StorageBaseUrl" setting points it at another host, such as a local copy.
     */
    static String storageBaseUrl(Context context) {
        return context.getSharedPreferences("ProfilesActivity", Context.MODE_PRIVATE)
                .getString("StorageBaseUrl", "https://s3-us-west-2.amazonaws.com");
    }

    static GaltenorOpsApp getGaltenorApp(Context context) {
        // Throws ClassCastException if the application object is not a GaltenorOpsApp.
        return (GaltenorOpsApp) context.getApplicationContext();
    }

    // find the activity of the current context
    private static Activity findActivity(Context context) {
        // Unwraps nested ContextWrappers. Returns null for an application context or any chain
        // without an Activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
