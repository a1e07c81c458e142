/*
 * Drives PageActivity and its PageView under Robolectric, calling the WebView clients, download
 * listener and key handling directly as the engine would. It then checks the dialogs, toasts,
 * intents, menu items and views the activity shows in response. setUp grants storage and location
 * permissions and starts a fresh activity, so each test begins on the homepage. The type,
 * clickLatestDialog and back helpers each idle the main looper after acting, so posted work lands
 * before the asserts. engineCalls and the file-chooser test swap WebView internals for reflection
 * proxies, to see or fake what Robolectric's WebView leaves out.
 */
package io.github.fensalio.ninja.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.TestUtils;
import io.github.fensalio.ninja.model.Pin;
import io.github.fensalio.ninja.webkit.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

    /**
     * Both are replaced before every test by setUp; page is the activity's PageView looked up by
     * id.
     */
    private PageActivity activity;
    private PageView page;

    @Before
    public void setUp() {
        // Granted up front so flows that check storage or location permission go ahead without a
        // request dialog; camera is granted only inside the media test, and audio never is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = start(new Intent());
        page = activity.findViewById(R.id.page);
    }

    /**
     * setup() runs create, start and resume; the extra idle runs work the activity posted while
     * starting, so tests see its settled views.
     */
    private static PageActivity start(Intent intent) {
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Sets the input text and, with confirm, fires IME_ACTION_DONE as the keyboard's Done key
     * would, which the tests expect to load the text as a URL or search; without confirm the text
     * just changes, which the history test uses to drive suggestions.
     */
    private static void type(PageActivity activity, String text, boolean confirm) {
        EditText input = activity.findViewById(R.id.input);
        input.setText(text);
        if (confirm) {
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Asserts that the newest AlertDialog is showing, clicks the given AlertDialog.BUTTON_* button
     * and idles so the click's handler has run; returns the dialog for further checks.
     */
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

        // commit, not apply, so the preference is on disk before the next input reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.preference_key_search_engine), "1").commit();
        type(activity, "two words", true);
        assertEquals("https://duckduckgo.com/?q=two+words", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void visitsShowInHistorySearchExceptPrivateOnes() throws Exception {
        // doUpdateVisitedHistory is the engine's report of a visit; the normal page is expected to
        // store it, while the page started with EXTRA_PRIVATE must not.
        shadowOf(page).getWebViewClient().doUpdateVisitedHistory(page, "https://news.example.org/a", false);
        PageActivity privatePage = start(new Intent().putExtra("EXTRA_PRIVATE", true));
        PageView privateView = privatePage.findViewById(R.id.page);
        shadowOf(privateView).getWebViewClient().doUpdateVisitedHistory(privateView, "https://news.example.org/b", false);

        final RecyclerView records = activity.findViewById(R.id.recycler_record);
        // told mirrors the item count the adapter has announced to observers: onChanged resets it
        // to the current count and each insertion adds its count. Removals are not tracked, so
        // after the clear the two counts agree only if the change was reported through onChanged.
        final int[] told = new int[1];
        records.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = records.getAdapter().getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }
        });
        // Typed without confirming, so the text acts as a history search keyword; only the
        // non-private visit should match, giving exactly one item.
        type(activity, "news.example", false);
        // The search runs off the main thread, so poll until its result has reached the adapter.
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return records.getAdapter().getItemCount() > 0;
            }
        });
        assertEquals(1, records.getAdapter().getItemCount());
        // Cleared while the list's diff may still be in flight: the adapter is told of each change.
        type(activity, "", false);
        // The sleep lets a search still running on a background thread finish, so the idle after
        // it delivers that result before the counts are compared.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(records.getAdapter().getItemCount(), told[0]);
    }

    @Test
    public void webViewCallbacksReachTheirDialogs() {
        // Each callback is given a stub handler or callback that records what the dialog's
        // positive button passes back to the page.
        type(activity, "https://a.example.com/", true);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A null JsResult is enough because only the dialog title is checked, and it is expected
        // to be the page's host.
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
        // Positive on the login dialog should pass the typed username and password to proceed.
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
        // On the SSL error dialog the positive button is expected to cancel the load.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cancelled[0]);

        Handler handler = new Handler(Looper.getMainLooper());
        // Only that a dialog shows is asserted; which of the two messages a button sends is not
        // checked.
        client.onFormResubmission(page, Message.obtain(handler, 1), Message.obtain(handler, 2));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Positive on the download dialog should start the download and show a toast naming the
        // file, taken from the last path segment of the URL.
        shadowOf(page).getDownloadListener().onDownloadStart("https://a.example.com/f.zip",
                "agent", null, "application/zip", 2048);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("f.zip"));

        final Boolean[] allowed = new Boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://a.example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                // allowed ends up true only if the prompt both allows the origin and asks to
                // retain that choice.
                allowed[0] = allow && retain;
            }
        });
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(allowed[0]);
    }

    /**
     * onCreateWindow must start a new PageActivity with no target URL. The new activity must
     * attach its own PageView to the transport and then clear the application's pending message,
     * so the transport is taken only once.
     */
    @Test
    public void popupOpensNewPageThatTakesTheTransportOnce() {
        type(activity, "https://a.example.com/", true);
        // WebViewTransport is an inner class of WebView, so it needs an enclosing instance, hence
        // page.new.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The transport travels in the message's obj field, the place that onCreateWindow handlers
        // read it from.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getStringExtra("EXTRA_TARGET_URL"));
        PageActivity popup = start(intent);
        assertSame(popup.findViewById(R.id.page), transport.getWebView());
        assertNull(((NinjaApplication) popup.getApplication()).getPendingMessage());
    }

    /**
     * Records the calls that reach the WebView's engine, which Robolectric's WebView drops.
     */
    private List<String> engineCalls() {
        final List<String> calls = new ArrayList<>();
        // mProvider is the WebView's delegate that engine calls go through; a proxy over all its
        // interfaces logs each call's name and arguments, for example setNetworkAvailable[false],
        // then forwards the call unchanged.
        final Object provider = ReflectionHelpers.getField(page, "mProvider");
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(
                provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Calls with no arguments are logged by name alone, such as stopLoading;
                        // the returned list keeps filling as the page is used, so callers read it
                        // after acting.
                        calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                        return method.invoke(provider, args);
                    }
                }));
        return calls;
    }

    /**
     * Sends the key through the activity, as the system would, and idles so work posted in
     * response runs.
     */
    private void back(KeyEvent event) {
        activity.dispatchKeyEvent(event);
        ShadowLooper.idleMainLooper();
    }

    /**
     * setUp's launch is the first one and must leave exactly one pin; a second launch must not add
     * another, and the stored pin carries the intro title.
     */
    @Test
    public void firstLaunchPinsTheIntroOnce() {
        RecyclerView pins = activity.findViewById(R.id.recycler_pin);
        assertEquals(1, pins.getAdapter().getItemCount());
        start(new Intent());
        assertEquals(activity.getString(R.string.app_intro_title), Pin.first(Pin.class).title);
        assertEquals(1, Pin.count(Pin.class));
    }

    /**
     * Mid-load progress should show the bar at that value and offer stop instead of refresh; stop
     * must reach the engine's stopLoading and bring refresh back.
     */
    @Test
    public void progressTogglesBarAndItemsThatReloadAndStop() {
        type(activity, "https://a.example.com/", true);
        List<String> calls = engineCalls();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        ProgressBar bar = activity.findViewById(R.id.progress);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        chrome.onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        assertTrue(menu.findItem(R.id.stop).isVisible());
        assertFalse(menu.findItem(R.id.refresh).isVisible());
        menu.performIdentifierAction(R.id.stop, 0);
        assertTrue(calls.contains("stopLoading"));
        assertTrue(menu.findItem(R.id.refresh).isVisible());

        // At 100 the stop item hides at once, but the bar is expected to hide only after a delay,
        // hence idling the looper one second ahead.
        chrome.onProgressChanged(page, 100);
        assertFalse(menu.findItem(R.id.stop).isVisible());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, bar.getVisibility());
        menu.performIdentifierAction(R.id.refresh, 0);
        // Robolectric's shadow counts reload calls itself, so this check needs no engine proxy.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertTrue(menu.findItem(R.id.stop).isVisible());

        // Starting a page with another URL should copy that URL into the input field.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://b.example.com/", null);
        assertEquals("https://b.example.com/",
                ((EditText) activity.findViewById(R.id.input)).getText().toString());
    }

    @Test
    public void customViewGoesFullscreenUntilHidden() {
        type(activity, "https://a.example.com/", true);
        FrameLayout custom = activity.findViewById(R.id.layout_custom);
        View video = new View(activity);
        View decor = activity.getWindow().getDecorView();

        // Showing a custom view, as for fullscreen video, should put it in layout_custom, keep the
        // screen on and set the fullscreen system UI flag; hiding must undo all of it, down to
        // zero system UI flags.
        shadowOf(page).getWebChromeClient().onShowCustomView(video, null);
        assertSame(custom, video.getParent());
        assertTrue(custom.getKeepScreenOn());
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        shadowOf(page).getWebChromeClient().onHideCustomView();
        assertEquals(0, custom.getChildCount());
        assertFalse(custom.getKeepScreenOn());
        assertEquals(View.GONE, custom.getVisibility());
        assertEquals(0, decor.getSystemUiVisibility());
    }

    /**
     * A stub request from the test origin that asks for the given resource plus MIDI sysex; grant
     * logs the granted array and deny logs "deny", both into answers, so their order shows the
     * order of replies.
     */
    private PermissionRequest request(final String resource, final List<String> answers) {
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("https://a.example.com");
            }

            @Override
            public String[] getResources() {
                return new String[]{ resource, PermissionRequest.RESOURCE_MIDI_SYSEX };
            }

            @Override
            public void grant(String[] resources) {
                answers.add(Arrays.toString(resources));
            }

            @Override
            public void deny() {
                answers.add("deny");
            }
        };
    }

    @Test
    public void mediaPermissionsAndFileChooserAnswerThePage() {
        type(activity, "https://a.example.com/", true);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // With camera granted, the video request should be granted at once and only for video
        // capture: the expected answer leaves MIDI sysex out of the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers));
        assertEquals("[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", answers.get(0));

        // Audio has no permission, so the page gets no answer yet and the activity asks the system
        // for RECORD_AUDIO instead.
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answers));
        assertEquals(1, answers.size());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // A denied result for that request should deny the page's request and show the
        // audio-denied toast.
        activity.onRequestPermissionsResult(42, asked, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("deny", answers.get(1));
        assertEquals(activity.getString(R.string.toast_record_audio_permission_denied),
                ShadowToast.getTextOfLatestToast());

        final List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.add(value);
            }
        };
        // createIntent returns this exact instance, so the test can match it against the activity
        // started for result and feed results back for it.
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        assertTrue(chrome.onShowFileChooser(page, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        }));
        assertSame(pick, shadowOf(activity).getNextStartedActivityForResult().intent);
        // The chosen Uris are parsed by the WebView engine, which Robolectric lacks: this one
        // hands back the data of an OK result, as the engine does.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{ WebViewFactoryProvider.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Calls with no arguments, such as getStatics, return another proxy
                        // handled the same way. The call with arguments is treated as the result
                        // parser, which gets the result code and the data intent.
                        if (args == null) {
                            return Proxy.newProxyInstance(getClass().getClassLoader(),
                                    new Class[]{ method.getReturnType() }, this);
                        }
                        return (Integer) args[0] == Activity.RESULT_OK ? new Uri[]{ ((Intent) args[1]).getData() } : null;
                    }
                }));
        try {
            Uri file = Uri.parse("content://files/1");
            // The OK result should reach the callback as an array holding the data Uri, and the
            // cancel should reach it as null, in that order.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
            assertEquals(file, chosen.get(0)[0]);
            assertNull(chosen.get(1));
        } finally {
            // Reset in finally so later tests do not see the fake provider.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    /**
     * Native graphics decode the PNG for real, so the icon's pixel colour can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchIconReachesTheTaskDescription() throws Exception {
        // An 8x8 image with every pixel set to red; i % 8 and i / 8 walk the 64 pixels row by row.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, 0xFF0000);
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the OS pick a free port, read back through getAddress when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            }
        });
        server.start();
        try {
            type(activity, "https://a.example.com/", true);
            // true is the precomposed flag; the activity should fetch this URL and set the image
            // as the task description's icon.
            shadowOf(page).getWebChromeClient().onReceivedTouchIconUrl(page,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png", true);
            // The fetch runs in the background, so poll until the icon on the task description
            // shows the red pixel.
            TestUtils.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ActivityManager.TaskDescription task =
                            ReflectionHelpers.getField(activity, "mTaskDescription");
                    return task.getIcon().getPixel(0, 0) == Color.RED;
                }
            });
        } finally {
            server.stop(0);
        }
    }

    /**
     * With no active network, the connectivity broadcast should make the activity tell the page it
     * is offline, seen as setNetworkAvailable[false] among the engine calls.
     */
    @Test
    public void connectivityBroadcastTellsThePage() {
        List<String> calls = engineCalls();
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(calls.contains("setNetworkAvailable[false]"));
    }

    @Test
    public void holdingBackResetsToHomepageAndShortPressGoesHome() throws Exception {
        type(activity, "https://a.example.com/", true);
        // One down event and then 16 repeats 50 ms apart, 800 ms in all, should return to the
        // homepage while the key is still held, and the release that follows must not finish the
        // activity; a short press and release on a page should also go home.
        long time = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        back(down);
        for (int i = 1; i <= 16; i++) {
            Thread.sleep(50);
            // Each repeat has an event time 50 ms later and a repeat count one higher, like the
            // events the system sends while a key is held.
            back(KeyEvent.changeTimeRepeat(down, time + i * 50, i));
        }
        assertEquals(View.GONE, page.getVisibility());
        back(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertFalse(activity.isFinishing());

        type(activity, "https://a.example.com/", true);
        back(down);
        back(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertEquals(View.GONE, page.getVisibility());
    }
}
