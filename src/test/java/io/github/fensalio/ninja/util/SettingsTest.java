/*
 * Checks three utilities in a Robolectric application. The search-engine preference changes how
 * typed text becomes a URL. The ad blocker matches listed hosts and their subdomains, whatever
 * their letter case. The download helper refuses URLs that are not HTTP.
 */
package io.github.fensalio.ninja.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import io.github.fensalio.Ninja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchEngineSettingPicksSearchUrl() {
        // With no search-engine preference stored, "a b" is expected to become a Google query,
        // with the space encoded as '+'.
        assertEquals("https://www.google.com/search?q=a+b", UrlUtils.inputToUrl(context, "a b"));

        // Storing "1" under the search-engine key is expected to turn the same input into a
        // DuckDuckGo query.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preference_key_search_engine), "1")
                .commit();
        assertEquals("https://duckduckgo.com/?q=a+b", UrlUtils.inputToUrl(context, "a b"));
    }

    @Test
    public void adHostsAndTheirSubdomainsAreBlocked() {
        AdBlocker blocker = new AdBlocker(context);

        assertTrue(blocker.isEnabled());
        assertTrue(blocker.isAd("https://doubleclick.net/"));
        // A subdomain written partly in capitals must still match the listed host.
        assertTrue(blocker.isAd("https://securepubads.g.DOUBLECLICK.net/tag/js/gpt.js"));
        assertTrue(blocker.isAd("https://pagead2.googlesyndication.com/pagead/show_ads.js"));
        // This host only ends with the same letters as a listed host and has no dot before them,
        // so it must not count as a subdomain.
        assertFalse(blocker.isAd("https://notdoubleclick.net/"));
        assertFalse(blocker.isAd("https://example.com/"));
        // A URL with no host is expected to give false rather than throw.
        assertFalse(blocker.isAd("about:blank"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void downloadRejectsNonHttpUrl() {
        // Only the scheme makes this call invalid, and the test expects the
        // IllegalArgumentException from that alone.
        DialogUtils.download(context, "ftp://x/file.zip", null, null);
    }
}
