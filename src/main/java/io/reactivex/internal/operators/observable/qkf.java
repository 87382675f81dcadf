/*
 * Reads the event class from a filtering observer; any other observer yields null.
 */
package io.reactivex.internal.operators.observable;

import com.yy.mobile.rxbus.EventTypeFilter;

import io.reactivex.Observer;

public class qkf {
    public static <T> Class<?> cwnv(Observer<? super T> observer){
       if(observer instanceof ObservableFilter.FilterObserver){
           ObservableFilter.FilterObserver filterObserver = (ObservableFilter.FilterObserver) observer;
           // A filter that is not an EventTypeFilter throws ClassCastException.
           return ((EventTypeFilter)filterObserver.filter).getEventType();
       }
       return null;
    }
}
