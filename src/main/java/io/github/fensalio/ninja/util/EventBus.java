/*
 * A process-wide publish bus: posted events reach only current subscribers of their type, and
 * nothing is replayed to later ones.
 */
package io.github.fensalio.ninja.util;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * One bus for all pages of the process.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    /**
     * toSerialized lets several threads post without breaking the subject's ordering rules.
     */
    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        return subject.ofType(type);
    }
}
