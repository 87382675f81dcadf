/*
 * Recovers the event class an RxBus subscriber listens for by unwrapping its buffered, filtered
 * subscriber chain; any other observer yields null.
 */
package io.reactivex.internal.operators.flowable;

import com.yy.mobile.rxbus.RxBus;
import com.yy.mobile.rxbus.EventTypeFilter;

import io.reactivex.Observer;

public class qke {
    public static <T> Class<?> cwnu(Observer<? super T> observer) {
        if (observer instanceof RxBus.SubscriberObserver) {
            RxBus.SubscriberObserver subscriberObserver = (RxBus.SubscriberObserver) observer;

            // Assumes the subscriber is a backpressure buffer whose downstream is a filter; any
            // other chain throws ClassCastException here.
            FlowableFilter.FilterSubscriber filterSubscriber = (FlowableFilter.FilterSubscriber) ((FlowableOnBackpressureBuffer.BackpressureBufferSubscriber) subscriberObserver.subscriber).actual;

            return ((EventTypeFilter) filterSubscriber.filter).getEventType();
        } else {
            return null;
        }
    }
}
