package io.github.fensalio.ninja.util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.github.fensalio.ninja.model.Pin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored pins, kept in the order of their serial. Work runs on the io scheduler and results come
 * back on the main thread.
 */
public class PinRepository {

    private static final Consumer<Throwable> printError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            throwable.printStackTrace();
        }
    };

    public static Disposable loadPins(Consumer<List<Pin>> consumer) {
        return Observable
                .create(new ObservableOnSubscribe<List<Pin>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<Pin>> e) {
                        e.onNext(Pin.listAll(Pin.class, "serial"));
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, printError);
    }

    /**
     * The caller has already swapped the two pins in the list. Every pin takes its index as its
     * serial, so the stored order follows the list.
     */
    public static Disposable swapPins(List<Pin> pins, int from, int to, Consumer<Boolean> consumer) {
        // The serials are set and the list copied here, on the caller's thread, so later changes
        // to the list do not race with saving.
        final List<Pin> updating = new ArrayList<>(pins);
        for (int i = 0; i < updating.size(); i++) {
            updating.get(i).serial = i;
        }

        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) {
                        Pin.saveInTx(updating);
                        e.onNext(true);
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, printError);
    }

    /**
     * Pins at the index or later move down by one, and the new pin takes the index.
     */
    public static Disposable insertPin(final int index, final Pin pin, Consumer<Boolean> consumer) {
        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) {
                        List<Pin> following = Pin.find(Pin.class, "serial >= ?",
                                String.valueOf(index));
                        for (Pin p : following) {
                            p.serial++;
                        }
                        Pin.saveInTx(following);

                        pin.serial = index;
                        pin.save();
                        e.onNext(true);
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, printError);
    }
}
