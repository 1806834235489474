/*
 * Drives RxCountDown.countdown on a TestScheduler, so time moves only when the test advances it.
 * setUp sends the computation scheduler to that virtual clock and the main-thread scheduler to
 * trampoline, so values arrive synchronously on the test thread. tearDown resets both plugins so
 * later tests get the real schedulers again.
 */
package com.brasavia.lib_common.utils;

import android.app.Application;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * RxCountDown counts down once per second on a virtual clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxCountDownTest {

    private final TestScheduler mScheduler = new TestScheduler();

    @Before
    public void setUp() {
        // Installed before any countdown() call, so the stream picks up the virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> mScheduler);
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void countdown_emitsOnePerSecondDownToZero() {
        TestObserver<Integer> observer = RxCountDown.countdown(3).test();

        // A zero advance runs only what is due now: the first value, 3, comes at time zero without
        // waiting a second.
        mScheduler.advanceTimeBy(0, TimeUnit.SECONDS);
        observer.assertValues(3).assertNotComplete();

        // At 999 ms the next tick is still pending. The single extra millisecond reaches 1000 ms
        // and emits 2.
        mScheduler.advanceTimeBy(999, TimeUnit.MILLISECONDS);
        observer.assertValues(3);

        mScheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        observer.assertValues(3, 2);

        // Two more seconds (t = 3000 ms) give 1 and then 0, followed by completion, so four values
        // span three seconds.
        mScheduler.advanceTimeBy(2, TimeUnit.SECONDS);
        observer.assertValues(3, 2, 1, 0).assertComplete();

        // A negative count ends at once with 0.
        TestObserver<Integer> negative = RxCountDown.countdown(-5).test();
        // triggerActions runs what is due without moving the clock, which is enough for the
        // immediate 0.
        mScheduler.triggerActions();
        negative.assertValues(0).assertComplete();
    }
}
