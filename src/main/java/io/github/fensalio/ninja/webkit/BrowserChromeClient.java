/*
 * Adapts WebView's chrome events to one callback interface, so the hosting screen handles windows,
 * fullscreen views, progress, page title and icon, JavaScript dialogs, permissions and file
 * picking. Every override forwards to the listener and drops the WebView argument, and boolean
 * results pass straight back to WebView. The listener is set once in the constructor and is used
 * without a null check, so it must be non-null before any page loads.
 */
package io.github.fensalio.ninja.webkit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BrowserChromeClient extends WebChromeClient {

    /**
     * Contract for the host. Each method mirrors one WebChromeClient event, and those returning
     * boolean decide whether the host takes over that event.
     */
    public interface ChromeClientCallback {
        boolean createWindow(boolean dialog, boolean userGesture, Message resultMsg);
        void closeWindow();
        void showCustomView(View view, CustomViewCallback callback);
        void hideCustomView();
        void updateProgress(int progress);
        void updatePageInfo(String url, String title, Bitmap favicon);
        void onTouchIconUrl(String url, boolean precomposed);
        boolean showAlert(String url, String message, JsResult result);
        boolean showConfirm(String url, String message, JsResult result);
        boolean showPrompt(String url, String message, String defaultValue, JsPromptResult result);
        boolean showBeforeUnload(String url, String message, JsResult result);
        void requestPermission(PermissionRequest request);
        void cancelPermissionRequest(PermissionRequest request);
        void showGeolocationPrompt(String origin, GeolocationPermissions.Callback callback);
        void hideGeolocationPrompt();
        boolean showFileChooser(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams);
    }

    private ChromeClientCallback listener;

    public BrowserChromeClient(ChromeClientCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isGesture, Message resultMsg) {
        // Returning true obliges the listener to send resultMsg with the new WebView attached.
        // Returning false means no window is opened.
        return listener.createWindow(isDialog, isGesture, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView view) {
        listener.closeWindow();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        listener.showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        listener.hideCustomView();
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        listener.updateProgress(progress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Title and icon arrive in separate events, so each handler reads the other value back
        // from the view and sends a complete url, title and icon triple.
        listener.updatePageInfo(view.getUrl(), title, view.getFavicon());
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        listener.updatePageInfo(view.getUrl(), view.getTitle(), icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        listener.onTouchIconUrl(url, precomposed);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // For this hook and the other dialog hooks, a true result means the listener must later
        // confirm or cancel result, or the page's script stays blocked.
        return listener.showAlert(url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return listener.showConfirm(url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return listener.showPrompt(url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return listener.showBeforeUnload(url, message, result);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The listener must grant or deny the request. A cancel for the same request may follow
        // through the next method.
        listener.requestPermission(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        listener.cancelPermissionRequest(request);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
            String origin,
            GeolocationPermissions.Callback callback
    ) {
        // The prompt is answered by invoking callback with the origin. The hide event arrives when
        // the prompt is no longer wanted.
        listener.showGeolocationPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        listener.hideGeolocationPrompt();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true commits the listener to call filePathCallback exactly once, passing null
        // when the user cancels.
        return listener.showFileChooser(filePathCallback, fileChooserParams);
    }
}
