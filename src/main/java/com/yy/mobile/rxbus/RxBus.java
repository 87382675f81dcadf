package com.yy.mobile.rxbus;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * An event bus: posted events reach the subscribers of their class.
 */
public class RxBus {
    private static final RxBus DEFAULT = new RxBus();
    /**
     * Serialized, so post may be called from several threads at once. A PublishSubject does not
     * replay, so events posted before a subscription are never seen by it.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * The events of one class as a Flowable: the bus is subscribed through a SubscriberObserver,
     * buffered, filtered and cast.
     */
    public <T> Flowable<T> register(Class<T> eventType) {
        // The bus emits without regard to demand, and onBackpressureBuffer queues events, with no
        // bound, until downstream requests them. Each Flowable subscriber gets its own bus
        // subscription.
        return Flowable.fromPublisher(new Publisher<Object>() {
            @Override
            public void subscribe(Subscriber<? super Object> subscriber) {
                bus.subscribe(new SubscriberObserver<Object>(subscriber));
            }
        }).onBackpressureBuffer().filter(new EventTypeFilter(eventType)).cast(eventType);
    }

    /**
     * The events of one class as an Observable.
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        // No backpressure here; each observer receives events as they are posted.
        return bus.filter(new EventTypeFilter(eventType)).cast(eventType);
    }

    /**
     * Passes what the bus emits on to a Subscriber; cancelling disposes the subscription.
     */
    public static class SubscriberObserver<T> implements Observer<T> {
        public final Subscriber<? super T> subscriber;

        public SubscriberObserver(Subscriber<? super T> subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public void onSubscribe(final Disposable d) {
            // Cancelling disposes the bus subscription, which ends delivery to this subscriber.
            subscriber.onSubscribe(new Subscription() {
                @Override
                public void request(long n) {
                }

                @Override
                public void cancel() {
                    d.dispose();
                }
            });
        }

        @Override
        public void onNext(T t) {
            subscriber.onNext(t);
        }

        @Override
        public void onError(Throwable e) {
            subscriber.onError(e);
        }

        @Override
        public void onComplete() {
            subscriber.onComplete();
        }
    }
}
