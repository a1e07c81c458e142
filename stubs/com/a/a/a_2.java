/*
 * Stand-in for the permission helper, which no registry serves: a small working replacement
 * written from the app's calls. Granted permissions are reported at once; the rest are requested
 * through the Activity and reported when onRequestPermissionsResult hands the results back.
 */
package com.a.a;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class a_2 {
    private static final int REQUEST_CODE = 42;
    private static final a_2 INSTANCE = new a_2();

    private final Map<b, List<String>> pending = new HashMap<>();

    public static a_2 a() {
        return INSTANCE;
    }

    public synchronized void a(Activity activity, String[] permissions, b callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.a();
            return;
        }

        pending.put(callback, missing);
        activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    public synchronized void a(String[] permissions, int[] grantResults) {
        List<String> results = Arrays.asList(permissions);
        Iterator<Map.Entry<b, List<String>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<b, List<String>> entry = it.next();
            if (!results.containsAll(entry.getValue())) {
                continue;
            }

            it.remove();
            String denied = null;
            for (String permission : entry.getValue()) {
                if (grantResults[results.indexOf(permission)] != PackageManager.PERMISSION_GRANTED) {
                    denied = permission;
                    break;
                }
            }

            if (denied == null) {
                entry.getKey().a();
            } else {
                entry.getKey().a(denied);
            }
        }
    }
}
