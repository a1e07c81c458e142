/*
 * Routes WebView navigation and loading events to a host callback and filters resource requests
 * through an ad blocker. Page start and finish, URL override decisions, history updates, and form,
 * certificate, auth and SSL prompts are forwarded. Resource requests are tagged and may be
 * answered with an empty body. Two flags change behaviour: ad blocking, seeded from settings and
 * changeable later, and a one-shot request to wipe history.
 */
package io.github.fensalio.ninja.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.fensalio.ninja.util.AdBlocker;
import io.github.fensalio.ninja.util.AppSettings;

import java.io.ByteArrayInputStream;

public class BrowserWebViewClient extends WebViewClient {

    public interface WebViewClientCallback {
        void notifyPageStarted(String url, String title, Bitmap favicon);
        boolean shouldOverrideUrlLoading(String url);
        void updateVisitedHistory(String url, boolean isReload);
        void handleFormResubmission(Message dontResend, Message resend);
        void handleClientCertRequest(ClientCertRequest request);
        void handleHttpAuthRequest(HttpAuthHandler handler, String host, String realm);
        void handleSslError(SslErrorHandler handler, SslError error);
    }

    private Context context;
    private WebViewClientCallback callback;
    private AdBlocker adBlocker;
    private boolean adBlockEnabled;
    /**
     * When set, the next history update clears the WebView's back/forward list instead of being
     * reported, then resets itself.
     */
    private boolean clearHistoryPending;

    public BrowserWebViewClient(Context context, WebViewClientCallback callback) {
        this.context = context;
        this.callback = callback;
        this.adBlocker = new AdBlocker(this.context);
        this.adBlockEnabled = AppSettings.isAdBlockEnabled(this.context);
    }

    public void setAdBlockEnabled(boolean adBlockEnabled) {
        this.adBlockEnabled = adBlockEnabled;
    }

    public void setClearHistoryPending(boolean clearHistoryPending) {
        this.clearHistoryPending = clearHistoryPending;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        callback.notifyPageStarted(url, view.getTitle(), favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Page finish reuses the start notification and passes the title and favicon as they stand
        // once loading ends.
        callback.notifyPageStarted(url, view.getTitle(), view.getFavicon());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return callback.shouldOverrideUrlLoading(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer WebView builds call this overload. Both overloads reduce to the URL string, so the
        // listener sees one form. A true result stops WebView from loading the URL.
        String url = request.getUrl().toString();
        return callback.shouldOverrideUrlLoading(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Puts a DNT value of 1 into this request's header map before any blocking decision.
        request.getRequestHeaders().put("DNT", "1");
        // Blocking needs both the per-client flag and the blocker's own switch. Otherwise every
        // request goes to the default handling.
        if (adBlockEnabled && adBlocker.isEnabled()) {
            String url = request.getUrl().toString();
            if (adBlocker.isAd(url)) {
                // A matched ad gets an empty text/plain response, so WebView fetches nothing from
                // the network for it.
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        new ByteArrayInputStream("".getBytes())
                );
            }
        }

        // The base class returns null, which lets WebView fetch the resource itself.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // For example, after setClearHistoryPending(true) and a new page load, that load's update
        // wipes history and skips the callback. Later updates are reported again.
        if (clearHistoryPending) {
            clearHistoryPending = false;
            view.clearHistory();
        } else {
            callback.updateVisitedHistory(url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        callback.handleFormResubmission(dontResend, resend);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        callback.handleClientCertRequest(request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        callback.handleHttpAuthRequest(handler, host, realm);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The listener decides by calling proceed or cancel on handler.
        callback.handleSslError(handler, error);
    }
}
