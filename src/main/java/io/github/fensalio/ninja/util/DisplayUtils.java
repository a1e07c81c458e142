/*
 * Converts dp and sp to whole pixels with the display metrics, and switches the window in and out
 * of immersive fullscreen.
 */
package io.github.fensalio.ninja.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel, so 10 dp at density 2.625 gives 26.25 and thus 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Sp also follows the user's font scale, so it can differ from dp for the same number.
     */
    public static int spToPx(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    public static void enterFullscreen(Activity activity) {
        // Sticky immersive mode: a swipe shows the bars briefly, then they hide again by
        // themselves.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void exitFullscreen(Activity activity) {
        // SYSTEM_UI_FLAG_VISIBLE clears all three flags at once.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
