/*
 * Static helpers for address handling and WebView data: shortening URLs, turning typed text into a
 * loadable URL or a search query, and wiping cookies, saved form data and HTTP auth logins.
 * inputToUrl tries an explicit scheme first, then a bare web address, then falls back to search.
 */
package io.github.fensalio.ninja.util;

import android.content.Context;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebViewDatabase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    /**
     * Group 1 is the prefix: a network or file scheme with slashes, a data, about or javascript
     * scheme, or any text holding both a colon and an at sign. Group 2 is the rest. Matching
     * ignores case.
     */
    private static final Pattern urlPattern = Pattern.compile(
            "(?i)((?:http|https|file|ftp):\\/\\/|(?:data|about|javascript):|(?:.*:.*@))(.*)");

    public static boolean isWebUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static String getDisplayUrl(String url) {
        try {
            // Only the host is shown. Input without a protocol, such as example.com, throws and is
            // returned unchanged.
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    // Turns typed input into a loadable URL, or into a search URL for the chosen engine
    public static String inputToUrl(Context context, String input) {
        String url = input.trim();
        boolean hasSpace = (url.indexOf(' ') >= 0);
        Matcher matcher = urlPattern.matcher(url);

        if (matcher.matches()) {
            String scheme = matcher.group(1);
            String lcScheme = scheme.toLowerCase();
            if (!lcScheme.equals(scheme)) {
                url = lcScheme + matcher.group(2);
            }
            // Spaces are encoded only when the result still parses as a web address; other scheme
            // input is returned as typed.
            if (hasSpace && Patterns.WEB_URL.matcher(url).matches()) {
                url = url.replace(" ", "%20");
            }

            return url;
        }
        // Bare addresses without spaces get a scheme guessed for them. Anything with a space falls
        // through to search.
        if (!hasSpace && Patterns.WEB_URL.matcher(url).matches()) {
            return URLUtil.guessUrl(url);
        }

        String searchUrl;
        switch (AppSettings.getSearchEngine(context)) {
            case 1:
                searchUrl = "https://duckduckgo.com/?q=%s";
                break;
            case 2:
                searchUrl = "http://www.bing.com/search?q=%s";
                break;
            case 3:
                searchUrl = "http://www.baidu.com/s?wd=%s";
                break;
            // Setting 0 or any unlisted value selects Google.
            default:
                searchUrl = "https://www.google.com/search?q=%s";
                break;
        }

        return URLUtil.composeSearchUrl(url, searchUrl, "%s");
    }

    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Pending cookie writes are flushed first. Removal runs asynchronously and its result is
        // ignored.
        cookieManager.flush();
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
            }
        });
    }

    public static void clearFormData(Context context) {
        WebViewDatabase.getInstance(context).clearFormData();
    }

    public static void clearHttpAuthCredentials(Context context) {
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
    }

}
