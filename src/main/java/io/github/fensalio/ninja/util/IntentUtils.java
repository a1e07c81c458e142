/*
 * Builds and sends the intents for opening pages, sharing a URL and asking the launcher for a
 * shortcut. New pages and shortcuts both target PageActivity with the URL in EXTRA_TARGET_URL and
 * the document flags, so each launch makes its own entry in recents.
 */
package io.github.fensalio.ninja.util;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import io.github.fensalio.ninja.app.PageActivity;

public class IntentUtils {

    /**
     * Every page is its own document in recents. A null URL opens the homepage.
     */
    private static Intent newPageIntent(Context context, String url, boolean privateMode) {
        Intent intent = new Intent(context, PageActivity.class);
        intent.putExtra("EXTRA_TARGET_URL", url);
        intent.putExtra("EXTRA_PRIVATE", privateMode);
        // NEW_DOCUMENT together with MULTIPLE_TASK starts a new task each time, even for a URL
        // that is already open, instead of bringing back an existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    public static void openPage(Context context, String url, boolean privateMode) {
        context.startActivity(newPageIntent(context, url, privateMode));
    }

    /**
     * The new page starts behind the current one, which stays on screen.
     */
    public static void openPageInBackground(Context context, String url, boolean privateMode) {
        context.startActivity(newPageIntent(context, url, privateMode),
                ActivityOptions.makeTaskLaunchBehind().toBundle());
    }

    public static void shareUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // A null chooser title leaves the system's default title in place.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Asks the launcher to add a shortcut that opens the URL in a new page.
     */
    public static void addShortcut(Context context, String url, String label, Bitmap icon) {
        Intent target = new Intent(context, PageActivity.class);
        target.setAction(Intent.ACTION_VIEW);
        // The URL travels both as the intent's data and in EXTRA_TARGET_URL, the same extra
        // newPageIntent sets; EXTRA_PRIVATE is not put on a shortcut.
        target.setData(Uri.parse(url));
        target.putExtra("EXTRA_TARGET_URL", url);
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // Only launchers that handle this broadcast act on it, and nothing reports back whether a
        // shortcut was added.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        context.sendBroadcast(intent);
    }
}
