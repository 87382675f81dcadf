/*
 * Checks that RxBus delivers each posted event only to subscribers of that event's class, and
 * stops delivering once a subscription is disposed. It also checks what two helpers, called from a
 * global RxJava subscribe hook, return: the event class for bus streams and null for an ordinary
 * Observable. Each test installs the hook itself, and resetHook removes it afterwards.
 */
package com.yy.mobile.rxbus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.operators.flowable.qke;
import io.reactivex.internal.operators.observable.qkf;
import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RxBusTest {
    static class Login {
    }

    static class Logout {
    }

    @After
    public void resetHook() {
        // The subscribe hook is process-wide static state, so resetting it after each test keeps
        // later Observable subscriptions in this JVM from running it.
        RxJavaPlugins.reset();
    }

    /**
     * Returns a consumer that appends each item it receives to the given list, so the assertions
     * can check exactly which events arrived and how many.
     */
    private static <T> Consumer<T> into(final List<Object> list) {
        return new Consumer<T>() {
            @Override
            public void accept(T t) {
                list.add(t);
            }
        };
    }

    @Test
    public void subscribersGetTheirEventsAndHooksSeeTheirTypes() {
        final List<Class<?>> flowableTypes = new ArrayList<Class<?>>();
        final List<Class<?>> observableTypes = new ArrayList<Class<?>>();
        RxJavaPlugins.setOnObservableSubscribe(new BiFunction<Observable, Observer, Observer>() {
            @Override
            public Observer apply(Observable observable, Observer observer) {
                // Records what qke.cwnu and qkf.cwnv return for each subscriber that passes
                // through the hook; the observer is returned unchanged so the subscription goes
                // ahead normally.
                flowableTypes.add(qke.cwnu(observer));
                observableTypes.add(qkf.cwnv(observer));
                return observer;
            }
        });
        List<Object> logins = new ArrayList<Object>();
        List<Object> logouts = new ArrayList<Object>();
        Disposable flowable = RxBus.getDefault().register(Login.class).subscribe(into(logins));
        Disposable observable = RxBus.getDefault().toObservable(Logout.class).subscribe(into(logouts));
        assertTrue(flowableTypes.contains(Login.class));
        assertTrue(observableTypes.contains(Logout.class));

        flowableTypes.clear();
        observableTypes.clear();
        Observable.just(1).subscribe(into(new ArrayList<Object>()));
        // For a plain Observable.just, exactly one subscription passes the hook, and each helper
        // is expected to report null for it.
        assertEquals(Arrays.<Class<?>>asList((Class<?>) null), flowableTypes);
        assertEquals(Arrays.<Class<?>>asList((Class<?>) null), observableTypes);

        Login login = new Login();
        Logout logout = new Logout();
        RxBus.getDefault().post(login);
        RxBus.getDefault().post(logout);
        // A String matches neither subscribed class, so neither list should grow.
        RxBus.getDefault().post("other");
        assertEquals(Arrays.<Object>asList(login), logins);
        assertEquals(Arrays.<Object>asList(logout), logouts);

        flowable.dispose();
        observable.dispose();
        // After both disposals this Login must not reach the consumer, so logins stays at the
        // single earlier event.
        RxBus.getDefault().post(new Login());
        assertEquals(1, logins.size());
    }
}
