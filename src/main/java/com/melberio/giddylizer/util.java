/*
 * Converts dp sizes to pixels for views built in code.
 */
package com.melberio.giddylizer;

import android.content.Context;

public class util {

    /**
     * Takes a size in dp and returns it in pixels at the screen's density.
     */
    public static int dipToPx(Context context, int dp) {
        // Rounds half up: 3 dp at density 1.5 gives 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
