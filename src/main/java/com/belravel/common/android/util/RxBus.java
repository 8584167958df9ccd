/*
 * One process-wide bus: post pushes events through a serialized subject, so posts from several
 * threads are delivered one at a time, and register filters that stream to instances of the given
 * class.
 */
package com.belravel.common.android.util;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/** The app's event bus: events posted reach the actions registered for their class. */
public class RxBus {

    private static final RxBus instance = new RxBus();

    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * Only events posted after registering arrive; the caller must unsubscribe the returned
     * Subscription to stop them.
     */
    public <T> Subscription register(Class<T> eventClass, Action1<T> action) {
        return bus.ofType(eventClass).subscribe(action);
    }
}
