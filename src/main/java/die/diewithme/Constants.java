/*
 * Shared helpers: current epoch seconds as a string, and dp converted to pixels by display
 * density.
 */
package die.diewithme;

import android.content.Context;

public class Constants {
    /** Now in seconds since the epoch, as MessageAdapter parses it. */
    public static String GET_TIME() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    public static float dpToPx(Context context, float dp) {
        // Density 2.0 turns 8 dp into 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
