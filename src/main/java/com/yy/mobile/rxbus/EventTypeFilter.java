package com.yy.mobile.rxbus;

import io.reactivex.functions.Predicate;

/**
 * Lets through the events of one class; qke and qkf read that class back.
 */
public class EventTypeFilter implements Predicate<Object> {
    private final Class<?> eventType;

    public EventTypeFilter(Class<?> eventType) {
        this.eventType = eventType;
    }

    @Override
    public boolean test(Object event) {
        // isInstance also passes subclasses, and never passes a null event.
        return eventType.isInstance(event);
    }

    public Class<?> getEventType() {
        return eventType;
    }
}
