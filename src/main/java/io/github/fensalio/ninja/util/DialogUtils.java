/*
 * Static helpers behind the page's dialogs and menu actions. The favicon fetch and the screenshot
 * save run on the io scheduler, while the screenshot capture stays on the main thread because it
 * draws a view. Every asynchronous helper delivers its result on the main thread and returns a
 * Disposable, so the caller can stop delivery when the page goes away, for example through
 * DisposableUtils.dispose. Downloads and the clipboard go straight to system services without
 * threading.
 */
package io.github.fensalio.ninja.util;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.github.fensalio.Ninja.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers behind the page's dialogs and menu actions: messages, downloads, the clipboard, icons
 * and screenshots.
 */
public class DialogUtils {

    public static void showDialog(Dialog dialog) {
        dialog.show();
    }

    /**
     * Only the primary error picks the message; SSL_INVALID and any code not listed share the
     * generic invalid-certificate text.
     */
    public static String getSslErrorMessage(Context context, SslError error) {
        switch (error.getPrimaryError()) {
            case SslError.SSL_DATE_INVALID:
                return context.getString(R.string.dialog_message_ssl_error_date_invalid);
            case SslError.SSL_EXPIRED:
                return context.getString(R.string.dialog_message_ssl_error_expired);
            case SslError.SSL_IDMISMATCH:
                return context.getString(R.string.dialog_message_ssl_error_idmismatch);
            case SslError.SSL_NOTYETVALID:
                return context.getString(R.string.dialog_message_ssl_error_notyetvalid);
            case SslError.SSL_UNTRUSTED:
                return context.getString(R.string.dialog_message_ssl_error_untrusted);
            case SslError.SSL_INVALID:
            default:
                return context.getString(R.string.dialog_message_ssl_error_invalid);
        }
    }

    /**
     * Fetches the icon at the URL. Failures are only logged, so the page keeps its old icon.
     */
    public static Disposable loadFavicon(final String url, Consumer<Bitmap> consumer) {
        // The fetch runs on an io thread and the bitmap reaches consumer on the main thread, so
        // consumer may update views directly.
        return Observable
                .create(new ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> e) throws IOException {
                        // A malformed URL or a failed connection throws here; the exception ends
                        // the stream and reaches the error consumer below, not the caller of
                        // loadFavicon.
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        try {
                            InputStream in = connection.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            // Data that is no image gives no icon.
                            if (bitmap != null) {
                                e.onNext(bitmap);
                            }
                            // Completing without a value means consumer is simply never called for
                            // this URL.
                            e.onComplete();
                        } finally {
                            // Disconnecting in finally releases the connection even when opening
                            // or decoding the stream throws.
                            connection.disconnect();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors are printed and dropped here. Without an error consumer, RxJava
                        // would hand them to its global error handler, which by default crashes
                        // the app.
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Sizes in units of 1024 with one decimal, for example 1536 gives 1.5 KB. An unknown size
     * (0 or less) gives 0 B.
     */
    public static String formatFileSize(long size) {
        // Sizes under 1024 bytes stay in bytes; negative sizes are clamped, so -1 gives "0 B" and
        // 512 gives "512 B".
        if (size < 1024) {
            return Math.max(size, 0) + " B";
        }

        String[] units = { "KB", "MB", "GB" };
        double value = size / 1024.0;
        int unit = 0;
        // Each pass divides by 1024 and moves up one unit, stopping at GB, so 5242880 gives 5.0
        // MB, while 2^40 bytes stays at "1024.0 GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }

        // String.format uses the default locale, so in some locales the decimal separator is a
        // comma, as in "1,5 KB".
        return String.format("%.1f %s", value, units[unit]);
    }

    /**
     * Hands the file to the system's download manager, saved under Downloads. URLs other than
     * http and https throw IllegalArgumentException.
     */
    public static void download(Context context, String url,
                                String contentDisposition, String mimetype) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        // Lets the media scanner index the finished file, so gallery and music apps can list it.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // URLUtil.guessFileName derives the name from the Content-Disposition header, the URL and
        // the MIME type.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype));

        DownloadManager manager = (DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once with the download's id, which is not kept; the system service
        // does the transfer and shows the completion notification.
        manager.enqueue(request);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label and holds the text as plain text only.
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Draws the whole page, not just the visible part, on the main thread. A page without content
     * height gives the view's own height.
     */
    @SuppressWarnings("deprecation")
    public static Disposable captureScreenshot(final WebView webView,
                                               Consumer<Bitmap> consumer,
                                               Consumer<Throwable> error) {
        // Both subscribing and delivery run on the main thread, because the WebView may only be
        // measured and drawn there; the main-thread scheduler still runs the work on a later pass
        // of the main loop, not inside this call.
        return Observable
                .create(new ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> e) {
                        int width = webView.getWidth();
                        // Content height is scaled by the current zoom, so 3000 content pixels at
                        // scale 1.5 give a bitmap 4500 pixels high, matching what the view would
                        // draw.
                        int height = (int) (webView.getContentHeight() * webView.getScale());
                        if (height <= 0) {
                            height = webView.getHeight();
                        }

                        Bitmap bitmap;
                        try {
                            // ARGB_8888 takes four bytes a pixel, so a 1080 by 4500 capture needs
                            // about 19 MB.
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError ex) {
                            // A page too long to hold in memory fails like any other capture.
                            e.onError(new IllegalStateException(ex));
                            return;
                        }

                        // The canvas wraps the new bitmap, so the view's drawing lands in it; the
                        // bitmap is then handed to consumer on the main thread.
                        webView.draw(new Canvas(bitmap));
                        e.onNext(bitmap);
                        e.onComplete();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, error);
    }

    /**
     * Saves the bitmap as a PNG in Pictures, named after the title or, without one, the time.
     */
    public static Disposable saveScreenshot(final Context context, final Bitmap bitmap,
                                            final String title,
                                            Consumer<String> consumer,
                                            Consumer<Throwable> error) {
        return Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws IOException {
                        // mkdirs leaves an already existing directory as it is.
                        File dir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        dir.mkdirs();

                        // Characters that file systems refuse in names are replaced.
                        String name = TextUtils.isEmpty(title) ? null
                                : title.replaceAll("[\\\\/:*?\"<>|\\n]", "_").trim();
                        // A title made only of spaces trims to empty and falls back to the time.
                        // For example, "a/b: c" is saved as a_b_ c.png, and a second save with the
                        // same title overwrites that file.
                        if (TextUtils.isEmpty(name)) {
                            name = String.valueOf(System.currentTimeMillis());
                        }

                        File file = new File(dir, name + ".png");
                        OutputStream out = new FileOutputStream(file);
                        try {
                            // PNG is lossless, so the quality value 100 has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                            // Closing in finally releases the file even when compress throws.
                            out.close();
                        }

                        // The gallery lists the new picture once it has been scanned.
                        MediaScannerConnection.scanFile(context,
                                new String[]{ file.getAbsolutePath() }, null, null);
                        // The consumer receives the saved file's absolute path.
                        e.onNext(file.getAbsolutePath());
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, error);
    }

    /**
     * The true flag turns on bilinear filtering, which gives smoother results when shrinking.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
