package io.github.fensalio.ninja.util;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Blocks requests to the hosts listed in assets/hosts.txt, one host a line. The list is read once
 * per process and shared by every page.
 */
public class AdBlocker {

    private static final String FILE = "hosts.txt";

    private static final Set<String> hosts = new HashSet<>();
    private static boolean loaded;

    public AdBlocker(Context context) {
        loadHosts(context.getApplicationContext());
    }

    private static synchronized void loadHosts(Context context) {
        if (loaded) {
            return;
        }
        loaded = true;

        // Blank lines and lines starting with '#' are skipped.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    hosts.add(line.toLowerCase(Locale.US));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when the list is missing or empty.
     */
    public boolean isEnabled() {
        return !hosts.isEmpty();
    }

    /**
     * A URL is an ad when its host, or any domain above it, is listed. For example, a listed
     * ads.example.com also blocks cdn.ads.example.com.
     */
    public boolean isAd(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }

        host = host.toLowerCase(Locale.US);
        while (true) {
            if (hosts.contains(host)) {
                return true;
            }

            int index = host.indexOf('.');
            if (index < 0) {
                return false;
            }
            host = host.substring(index + 1);
        }
    }
}
