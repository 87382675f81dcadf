package io.reactivex.internal.operators.observable;

import com.yy.mobile.rxbus.EventTypeFilter;

import io.reactivex.Observer;

public class qkf {
    public static <T> Class<?> cwnv(Observer<? super T> object){
       // Only an ObservableFilter.FilterObserver with an EventTypeFilter gives a type; another
       // filter throws ClassCastException, other observers return null.
       if((Object) object instanceof ObservableFilter.FilterObserver){
           ObservableFilter.FilterObserver filterObserver = (ObservableFilter.FilterObserver) (Object) object;
           return ((EventTypeFilter)filterObserver.filter).getEventType();
       }
       return null;
    }
}
