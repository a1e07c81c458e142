/*
 * Opens SettingsActivity under Robolectric and works its preference fragment directly, setting
 * list and switch values and sending preference clicks as the screen would. One test checks that
 * changed settings take effect in a PageActivity that is already open and in URL building. The
 * other seeds a cookie and a saved HTTP login, clicks the three clear actions and checks that the
 * web data is gone.
 */
package io.github.fensalio.ninja.app;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.util.UrlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The fragment is looked up in the activity's content frame after the idle above, so
        // pending fragment work has run.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Sends a click on the preference whose key is the given string resource, as a tap on it in
     * the list would.
     */
    private void click(int keyId) {
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(),
                fragment.findPreference(settings.getString(keyId)));
    }

    @Test
    public void changedSettingsReachSearchAndOpenPages() {
        // The page is opened before the change and starts with normal pin order, so the reversed
        // layout later can only come from the change reaching a page that is already open.
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        RecyclerView pins = page.findViewById(R.id.recycler_pin);
        assertFalse(((LinearLayoutManager) pins.getLayoutManager()).getReverseLayout());

        ((ListPreference) fragment.findPreference(settings.getString(R.string.preference_key_search_engine)))
                .setValue("2");
        ((SwitchPreference) fragment.findPreference(settings.getString(R.string.preference_key_homepage_reverse)))
                .setChecked(true);

        // List value "2" is expected to select Bing, so the built URL must start with its search
        // address and the query.
        assertTrue(UrlUtils.inputToUrl(page, "cats").startsWith("http://www.bing.com/search?q=cats"));
        assertTrue(((LinearLayoutManager) pins.getLayoutManager()).getReverseLayout());
    }

    @Test
    public void clearActionsClearWebData() {
        CookieManager.getInstance().setCookie("https://a.example.com", "k=v");
        WebViewDatabase database = WebViewDatabase.getInstance(settings);
        database.setHttpAuthUsernamePassword("a.example.com", "realm", "user", "secret");

        click(R.string.preference_key_clear_cookies);
        click(R.string.preference_key_clear_form_data);
        click(R.string.preference_key_clear_http_auth);
        // Idle so that clears handed back to the main thread finish before the checks.
        ShadowLooper.idleMainLooper();

        assertNull(CookieManager.getInstance().getCookie("https://a.example.com"));
        assertTrue(shadowOf(database).wasClearFormDataCalled());
        assertFalse(database.hasHttpAuthUsernamePassword());
    }
}
