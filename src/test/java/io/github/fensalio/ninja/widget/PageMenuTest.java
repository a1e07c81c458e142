/*
 * Drives the menus of PageActivity under Robolectric and checks what each action does. setUp opens
 * the activity on a fixed URL and fires onPageStarted by hand, so the page has a current address.
 * Small helpers run queued main-looper work after each click. One test drags up the bottom drawer
 * with synthetic touch events and tries each item in turn, polling with TestUtils.waitFor where a
 * result arrives later. The other long-presses the page with a faked hit-test result and checks
 * the options of the link and image dialog.
 */
package io.github.fensalio.ninja.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.TestUtils;
import io.github.fensalio.ninja.app.PageActivity;
import io.github.fensalio.ninja.app.SettingsActivity;
import io.github.fensalio.ninja.model.Pin;
import io.github.fensalio.ninja.webkit.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageMenuTest {

    /**
     * The share check later looks for "a.example.com" in the shared text.
     */
    private static final String URL = "https://a.example.com/";

    private PageActivity activity;
    private PageView page;

    @Before
    public void setUp() {
        // Granted before the activity is built, so any code that checks WRITE_EXTERNAL_STORAGE
        // finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The target is passed in "EXTRA_TARGET_URL", the same key the long-press test expects on
        // intents the page starts.
        activity = Robolectric.buildActivity(PageActivity.class,
                new Intent().putExtra("EXTRA_TARGET_URL", URL)).setup().get();
        // Runs the tasks posted during setup before any view is looked up.
        ShadowLooper.idleMainLooper();
        page = activity.findViewById(R.id.page);
        // Robolectric's WebView loads nothing, so the page client is told by hand that loading of
        // URL has started.
        shadowOf(page).getWebViewClient().onPageStarted(page, URL, null);
    }

    private static void settle() {
        // Runs the tasks due within the next second as well, not only those due now.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Drags from 2 px above the bottom edge in ten moves, 10 ms apart and 40 px higher each time,
     * then lifts 400 px up at 110 ms. For a height of 800, y goes 798, 758, ... 398, and the
     * finger lifts at 400.
     */
    private void pullUp(BottomDrawerLayout drawer) {
        int x = drawer.getWidth() / 2;
        long time = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, drawer.getHeight() - 2, 0));
        for (int i = 1; i <= 10; i++) {
            drawer.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    x, drawer.getHeight() - 2 - i * 40, 0));
        }
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, drawer.getHeight() - 400, 0));
        settle();
    }

    @Test
    public void pulledUpDrawerMenuItemsDoTheirJobs() throws Exception {
        BottomDrawerLayout drawer = activity.findViewById(R.id.layout_bottom_drawer);
        pullUp(drawer);
        assertTrue(drawer.isExpanded());

        click(R.id.menu_new_tab);
        // Choosing any drawer item is expected to collapse the drawer again.
        assertFalse(drawer.isExpanded());
        Intent intent = nextStarted();
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        // The default here is true, so this passes only if the extra is present and set to false.
        assertFalse(intent.getBooleanExtra("EXTRA_PRIVATE", true));
        click(R.id.menu_private);
        // The default is false, so the private item must set the extra to true.
        assertTrue(nextStarted().getBooleanExtra("EXTRA_PRIVATE", false));
        click(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(R.id.menu_share);
        // Share starts a chooser, and the intent it wraps in EXTRA_INTENT carries the page address
        // as text.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("a.example.com"));
        click(R.id.menu_desktop_mode);
        // Desktop mode is expected to switch to a user agent containing "X11".
        assertTrue(page.getSettings().getUserAgentString().contains("X11"));

        click(R.id.menu_pin_to_homepage);
        // Polls the database until exactly one Pin row has this URL.
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Pin.find(Pin.class, "url = ?", URL).size() == 1;
            }
        });

        // Gives the page a 16x16 favicon before the launcher shortcut is requested.
        shadowOf(page).setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        click(R.id.menu_add_to_launcher);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText label = dialog.findViewById(R.id.add_to_launcher_label);
        label.setText("");
        // An empty label must leave the positive button disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        label.setText("Shortcut");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Adding the shortcut is expected to send a broadcast, and the newest broadcast must carry
        // the label as EXTRA_SHORTCUT_NAME.
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
                return !sent.isEmpty() && "Shortcut".equals(
                        sent.get(sent.size() - 1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            }
        });

        // Robolectric's WebView hands setFrame to a provider that keeps no frame, so it is set here.
        ReflectionHelpers.setField(page, "mRight", 320);
        // mLeft and mTop stay 0, so the view measures 320 by 400 for the screenshot.
        ReflectionHelpers.setField(page, "mBottom", 400);
        click(R.id.menu_screenshot);
        // Success shows up as a toast ending in ".png". Before any toast appears, String.valueOf
        // turns null into "null", so polling goes on instead of throwing.
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".png");
            }
        });
    }

    /**
     * Fakes what lies under the finger, requires onLongClick to report the press as handled, and
     * returns the dialog's download-image option so callers can check whether it shows.
     */
    private View longPress(int type, String extra) {
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        assertTrue(page.onLongClick(page));
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option_download_image);
    }

    @Test
    public void longPressedLinkOptionsDoTheirJobs() {
        String link = "https://b.example.com/";
        // For a link, the download-image option is hidden.
        assertEquals(View.GONE, longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option_new_tab).performClick();
        // Choosing an option closes the dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Intent intent = nextStarted();
        assertEquals(link, intent.getStringExtra("EXTRA_TARGET_URL"));
        assertFalse(intent.getBooleanExtra("EXTRA_PRIVATE", true));

        // Each option needs a fresh long press, because the previous click closed the dialog.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option_private).performClick();
        assertTrue(nextStarted().getBooleanExtra("EXTRA_PRIVATE", false));

        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option_copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View download = longPress(WebView.HitTestResult.IMAGE_TYPE, link + "i.png");
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        ShadowLooper.idleMainLooper();
        // The toast shown after the download is expected to name the file.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("i.png"));
    }
}
