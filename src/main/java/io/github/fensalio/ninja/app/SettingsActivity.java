/*
 * Shows the preference screen and runs the three clear actions itself. The activity only places
 * SettingsFragment in its content view. The fragment inflates the preferences and, on each click,
 * compares the clicked key with three string resources to call the matching UrlUtils clear method.
 * Any other click goes to the default handling.
 */
package io.github.fensalio.ninja.app;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.util.UrlUtils;

/**
 * The settings screen. Its values are read through AppSettings; the clear actions run at once.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment on its own, so adding it
        // again would stack a second copy over the first.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
            String key = preference.getKey();
            if (TextUtils.equals(key, getString(R.string.preference_key_clear_cookies))) {
                UrlUtils.clearCookies();
            } else if (TextUtils.equals(key, getString(R.string.preference_key_clear_form_data))) {
                UrlUtils.clearFormData(getActivity());
            } else if (TextUtils.equals(key, getString(R.string.preference_key_clear_http_auth))) {
                UrlUtils.clearHttpAuthCredentials(getActivity());
            } else {
                return super.onPreferenceTreeClick(screen, preference);
            }

            // True tells the framework the click is handled, so a clear preference opens nothing
            // further.
            return true;
        }
    }
}
