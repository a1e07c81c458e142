/*
 * Disposes a subscription unless it is null or already disposed, so repeated calls do nothing.
 */
package io.github.fensalio.ninja.util;

import io.reactivex.disposables.Disposable;

public class DisposableUtils {

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
