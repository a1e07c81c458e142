package io.github.fensalio.ninja.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.TestUtils;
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

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

    private PageActivity activity;
    private PageView page;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = start(new Intent());
        page = (PageView) activity.findViewById(R.id.page);
    }

    private static PageActivity start(Intent intent) {
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void type(PageActivity activity, String text, boolean confirm) {
        EditText input = (EditText) activity.findViewById(R.id.input);
        input.setText(text);
        if (confirm) {
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void confirmedInputLoadsPageOrSearchAndBackReturnsHome() {
        type(activity, "example.com", true);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://example.com/", shadowOf(page).getLastLoadedUrl());

        activity.onBackPressed();
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_pin).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.preference_key_search_engine), "1").commit();
        type(activity, "two words", true);
        assertEquals("https://duckduckgo.com/?q=two+words", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void visitsShowInHistorySearchExceptPrivateOnes() throws Exception {
        shadowOf(page).getWebViewClient().doUpdateVisitedHistory(page, "https://news.example.org/a", false);
        PageActivity privatePage = start(new Intent().putExtra("EXTRA_PRIVATE", true));
        PageView privateView = (PageView) privatePage.findViewById(R.id.page);
        shadowOf(privateView).getWebViewClient().doUpdateVisitedHistory(privateView, "https://news.example.org/b", false);

        type(activity, "news.example", false);
        final RecyclerView records = (RecyclerView) activity.findViewById(R.id.recycler_record);
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return records.getAdapter().getItemCount() > 0;
            }
        });
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(1, records.getAdapter().getItemCount());
    }

    @Test
    public void webViewCallbacksReachTheirDialogs() {
        type(activity, "https://a.example.com/", true);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertTrue(chrome.onJsAlert(page, "https://a.example.com/", "hello", null));
        assertEquals("a.example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        final String[] login = new String[2];
        client.onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                login[0] = username;
                login[1] = password;
            }
        }, "a.example.com", "realm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText("user");
        ((EditText) dialog.findViewById(R.id.login_password)).setText("secret");
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("user", login[0]);
        assertEquals("secret", login[1]);

        final boolean[] cancelled = new boolean[1];
        client.onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://a.example.com/"));
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cancelled[0]);

        Handler handler = new Handler(Looper.getMainLooper());
        client.onFormResubmission(page, Message.obtain(handler, 1), Message.obtain(handler, 2));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(page).getDownloadListener().onDownloadStart("https://a.example.com/f.zip",
                "agent", null, "application/zip", 2048);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("f.zip"));

        final Boolean[] allowed = new Boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://a.example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow && retain;
            }
        });
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(allowed[0]);
    }

    @Test
    public void popupOpensNewPageThatTakesTheTransportOnce() {
        type(activity, "https://a.example.com/", true);
        WebView.WebViewTransport transport = page.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getStringExtra("EXTRA_TARGET_URL"));
        PageActivity popup = start(intent);
        assertSame(popup.findViewById(R.id.page), transport.getWebView());
        assertNull(((NinjaApplication) popup.getApplication()).getPendingMessage());
    }
}
