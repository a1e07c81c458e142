/*
 * A WebView that is itself the callback for both of its clients, its download listener and its
 * long-press listener, and forwards each event to a PageViewDelegate. The owner calls
 * setupViewMode to apply settings and the private flag, sets the delegate while the page is shown,
 * and calls resumePage and pausePage as its lifecycle moves. Any request that needs an answer is
 * refused here when no delegate is set, so none is left pending. Visits go straight to
 * RecordRepository unless the page is private.
 */
package io.github.fensalio.ninja.webkit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.github.fensalio.ninja.util.AppSettings;
import io.github.fensalio.ninja.util.RecordRepository;
import io.github.fensalio.ninja.util.UrlUtils;

/**
 * The page's WebView. It joins both client callbacks, downloads and long presses to one delegate,
 * which is null while the page is not shown; every forward then falls back to WebView's default.
 */
public class PageView extends WebView implements
        BrowserChromeClient.ChromeClientCallback,
        BrowserWebViewClient.WebViewClientCallback,
        DownloadListener,
        View.OnLongClickListener {

    /**
     * Implemented by the screen showing the page. Each handler, message, result or callback passed
     * through here must be answered by the delegate, since PageView gives no answer of its own
     * once it has forwarded one.
     */
    public interface PageViewDelegate {
        void updatePageInfo(String url, String title, Bitmap favicon);
        void onFormResubmission(Message cancelMsg, Message resendMsg);
        void onClientCertRequest(ClientCertRequest request);
        void onHttpAuthRequest(HttpAuthHandler handler, String host, String realm);
        void onSslError(SslErrorHandler handler, SslError error);
        boolean onCreateWindow(boolean isDialog, boolean isUserGesture, Message resultMsg);
        void onCloseWindow();
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView();
        void onProgressChanged(int progress);
        void onLoadFavicon(String url, boolean isLoadUrl);
        boolean onJsAlert(String url, String message, JsResult result);
        boolean onJsConfirm(String url, String message, JsResult result);
        boolean onJsPrompt(String url, String message, String defaultValue, JsPromptResult result);
        boolean onJsBeforeUnload(String url, String message, JsResult result);
        void onPermissionRequest(PermissionRequest request);
        void onPermissionRequestCanceled(PermissionRequest request);
        void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);
        void onGeolocationPermissionsHidePrompt();
        boolean onShowFileChooser(ValueCallback<Uri[]> pathCallback, WebChromeClient.FileChooserParams params);
        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long size);
        void onLongPress(String url);
    }

    /**
     * The fixed user agent sent while desktop mode is on.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private BrowserWebViewClient webViewClient;
    private PageViewDelegate delegate;
    private boolean privateMode;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The client is kept in a field because clearPageHistory and resumePage talk to it
        // directly.
        webViewClient = new BrowserWebViewClient(context, this);
        setWebViewClient(webViewClient);
        setWebChromeClient(new BrowserChromeClient(this));
        setDownloadListener(this);
        // Long presses come here first; onLongClick decides whether WebView's own handling, such
        // as text selection, still runs.
        setOnLongClickListener(this);
    }

    public void setPageViewDelegate(PageViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * privateMode is also read later by updateVisitedHistory; calling this again with false does
     * not undo the private settings applied below.
     */
    public void setupViewMode(boolean privateMode) {
        this.privateMode = privateMode;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        // A wide viewport with overview mode shows desktop-width pages zoomed out to fit the
        // screen.
        settings.setLoadWithOverviewMode(true);
        // Popups arrive through onCreateWindow and open in a new page.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // A private page keeps no cache, third-party cookies or form data. Its visits are not
        // recorded either, see updateVisitedHistory.
        if (privateMode) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
            // Third-party cookies are turned off for this view only; CookieManager's store is
            // shared by the process.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
        }
    }

    /**
     * about:blank is loaded with the clear flag set, so its history update empties the back list.
     */
    public void clearPageHistory() {
        // The flag has to be set before loadUrl, so that it is in place when this load reports its
        // history update.
        webViewClient.setClearHistoryPending(true);
        loadUrl("about:blank");
    }

    public void setDesktopMode(boolean desktopMode) {
        // A null user agent restores WebView's default one.
        getSettings().setUserAgentString(desktopMode ? DESKTOP_USER_AGENT : null);
        // Reloading fetches the current page again with the new user agent.
        reload();
    }

    public void resumePage() {
        // The ad-block setting is read again on every resume, so a change made in settings takes
        // effect when the page comes back.
        webViewClient.setAdBlockEnabled(AppSettings.isAdBlockEnabled(getContext()));
        onResume();
        // resumeTimers and pauseTimers act on every WebView in the process, not only this one.
        resumeTimers();
    }

    public void pausePage() {
        onPause();
        pauseTimers();
    }

    // Long press

    @Override
    public boolean onLongClick(View view) {
        // The hit test describes what the last touch landed on; getExtra holds the link URL for
        // anchors and the image URL for images, including an image inside a link.
        HitTestResult result = getHitTestResult();
        if (delegate == null || result == null) {
            return false;
        }

        int type = result.getType();
        if (type == HitTestResult.SRC_ANCHOR_TYPE
                || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || type == HitTestResult.IMAGE_TYPE) {
            delegate.onLongPress(result.getExtra());
            return true;
        }

        // Other targets, such as text, return false so WebView keeps its own long-press behaviour.
        return false;
    }

    // Download listener

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // Without a delegate the download is dropped.
        if (delegate != null) {
            delegate.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

    // Web view client callback

    @Override
    public void notifyPageStarted(String url, String title, Bitmap favicon) {
        if (delegate != null) {
            delegate.updatePageInfo(url, title, favicon);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Web URLs load in the page. Any other scheme is handed to the app that takes it.
        if (UrlUtils.isWebUrl(url)) {
            // Returning false lets WebView load the URL itself; a mailto: link instead goes to a
            // mail app below.
            return false;
        }

        try {
            // When no app takes the scheme the exception is only printed; true is still returned,
            // so the page stays where it is.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void updateVisitedHistory(String url, boolean isReload) {
        // Reloads are skipped so refreshing does not add another entry; the title is whatever the
        // view reports at this moment.
        if (!privateMode && !isReload) {
            RecordRepository.addRecord(getTitle(), url);
        }
    }

    @Override
    public void handleFormResubmission(Message dontResend, Message resend) {
        if (delegate != null) {
            delegate.onFormResubmission(dontResend, resend);
        } else {
            // Without a delegate the form is not posted again.
            dontResend.sendToTarget();
        }
    }

    @Override
    public void handleClientCertRequest(ClientCertRequest request) {
        if (delegate != null) {
            delegate.onClientCertRequest(request);
        } else {
            // Cancelling continues the request without a client certificate.
            request.cancel();
        }
    }

    @Override
    public void handleHttpAuthRequest(HttpAuthHandler handler, String host, String realm) {
        if (delegate != null) {
            delegate.onHttpAuthRequest(handler, host, realm);
        } else {
            // Cancelling ends the authentication request without credentials.
            handler.cancel();
        }
    }

    @Override
    public void handleSslError(SslErrorHandler handler, SslError error) {
        if (delegate != null) {
            delegate.onSslError(handler, error);
        } else {
            // Cancelling stops the load instead of going on past the certificate error.
            handler.cancel();
        }
    }

    // Chrome client callback

    @Override
    public boolean createWindow(boolean dialog, boolean userGesture, Message resultMsg) {
        // False tells WebView no window was created, so the popup is dropped; when the delegate
        // returns true it must send resultMsg with the new WebView.
        return delegate != null && delegate.onCreateWindow(dialog, userGesture, resultMsg);
    }

    @Override
    public void closeWindow() {
        if (delegate != null) {
            delegate.onCloseWindow();
        }
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (delegate != null) {
            delegate.onShowCustomView(view, callback);
        } else {
            // Reporting the view as hidden at once lets the page leave its fullscreen state.
            callback.onCustomViewHidden();
        }
    }

    @Override
    public void hideCustomView() {
        if (delegate != null) {
            delegate.onHideCustomView();
        }
    }

    @Override
    public void updateProgress(int progress) {
        if (delegate != null) {
            delegate.onProgressChanged(progress);
        }
    }

    @Override
    public void updatePageInfo(String url, String title, Bitmap favicon) {
        if (delegate != null) {
            delegate.updatePageInfo(url, title, favicon);
        }
    }

    @Override
    public void onTouchIconUrl(String url, boolean precomposed) {
        if (delegate != null) {
            delegate.onLoadFavicon(url, precomposed);
        }
    }

    @Override
    public boolean showAlert(String url, String message, JsResult result) {
        // False lets WebView show its default dialog; true means the delegate must confirm or
        // cancel result itself. The three methods below follow the same rule.
        return delegate != null && delegate.onJsAlert(url, message, result);
    }

    @Override
    public boolean showConfirm(String url, String message, JsResult result) {
        return delegate != null && delegate.onJsConfirm(url, message, result);
    }

    @Override
    public boolean showPrompt(String url, String message, String defaultValue, JsPromptResult result) {
        return delegate != null && delegate.onJsPrompt(url, message, defaultValue, result);
    }

    @Override
    public boolean showBeforeUnload(String url, String message, JsResult result) {
        return delegate != null && delegate.onJsBeforeUnload(url, message, result);
    }

    @Override
    public void requestPermission(PermissionRequest request) {
        if (delegate != null) {
            delegate.onPermissionRequest(request);
        } else {
            // deny refuses every resource the page asked for.
            request.deny();
        }
    }

    @Override
    public void cancelPermissionRequest(PermissionRequest request) {
        if (delegate != null) {
            delegate.onPermissionRequestCanceled(request);
        }
    }

    @Override
    public void showGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (delegate != null) {
            delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            // Refuses location access without remembering the choice, so the page may ask again
            // later.
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public void hideGeolocationPrompt() {
        if (delegate != null) {
            delegate.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public boolean showFileChooser(ValueCallback<Uri[]> filePathCallback,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
        // False cancels file choosing; when the delegate returns true it must call
        // filePathCallback exactly once, passing null to cancel.
        return delegate != null && delegate.onShowFileChooser(filePathCallback, fileChooserParams);
    }
}
