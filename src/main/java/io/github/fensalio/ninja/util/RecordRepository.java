/*
 * History storage on the Record table. addRecord writes on the calling thread, while searchRecords
 * and calculateDiff run on the io scheduler and deliver on the main thread, returning a Disposable
 * to stop delivery. Errors are printed and not passed on, so a failed search or diff leaves its
 * consumer uncalled.
 */
package io.github.fensalio.ninja.util;

import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.github.fensalio.ninja.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Visited pages. Searches and diffs run on the io scheduler and come back on the main thread.
 */
public class RecordRepository {

    /**
     * The shared error consumer keeps failures away from RxJava's global error handler, which by
     * default crashes the app.
     */
    private static final Consumer<Throwable> printError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            throwable.printStackTrace();
        }
    };

    public static void addRecord(String title, String url) {
        // The insert runs on the caller's thread and is stamped with the current time in
        // milliseconds; each call adds a new row, so a revisited page is stored again.
        new Record(title, url, System.currentTimeMillis()).save();
    }

    /**
     * Records whose title or URL contains the keyword, newest first.
     */
    public static Disposable searchRecords(final String keyword, Consumer<List<Record>> consumer) {
        return Observable
                .create(new ObservableOnSubscribe<List<Record>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<Record>> e) {
                        // The keyword is not escaped, so % and _ inside it act as wildcards; an
                        // empty keyword gives "%%" and matches every record with a title or URL.
                        String pattern = "%" + keyword + "%";
                        // Both placeholders get the same pattern; results sort by time descending
                        // and are not limited in number.
                        e.onNext(Record.find(Record.class, "title LIKE ? OR url LIKE ?",
                                new String[]{ pattern, pattern }, null, "time DESC", null));
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, printError);
    }

    /**
     * Records are the same item when their ids match, and have the same contents when title and
     * URL match.
     */
    public static Disposable calculateDiff(List<Record> old, List<Record> updated,
                                           Consumer<DiffUtil.DiffResult> consumer) {
        // Both lists are copied here, so the caller may change its own lists meanwhile.
        final List<Record> oldList = new ArrayList<>(old);
        final List<Record> newList = new ArrayList<>(updated);

        return Observable
                .create(new ObservableOnSubscribe<DiffUtil.DiffResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<DiffUtil.DiffResult> e) {
                        // The result is delivered on the main thread, where it can be dispatched
                        // to an adapter; the one-argument calculateDiff also detects moves.
                        e.onNext(DiffUtil.calculateDiff(new DiffUtil.Callback() {
                            @Override
                            public int getOldListSize() {
                                return oldList.size();
                            }

                            @Override
                            public int getNewListSize() {
                                return newList.size();
                            }

                            @Override
                            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                                // Unsaved records have a null id and never match, so they appear
                                // as one removal and one insertion rather than as an update.
                                Long oldId = oldList.get(oldPosition).getId();
                                return oldId != null
                                        && oldId.equals(newList.get(newPosition).getId());
                            }

                            @Override
                            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                                Record o = oldList.get(oldPosition);
                                Record n = newList.get(newPosition);
                                // Time is not compared, so a record whose only change is its time
                                // counts as unchanged and is not rebound.
                                return TextUtils.equals(o.title, n.title)
                                        && TextUtils.equals(o.url, n.url);
                            }
                        }));
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, printError);
    }
}
