/*
 * Shows and hides the soft keyboard for a view through the input method service.
 */
package io.github.fensalio.ninja.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void showKeyboard(View view) {
        // Focus comes first, since the keyboard is only shown for the focused view.
        view.requestFocus();
        getManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        // Flags 0 hide the keyboard however it was shown, using the view's window token.
        getManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager getManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
