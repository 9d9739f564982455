/*
 * Captures one asynchronous outcome from either kind of callback and lets the test thread wait for
 * it while pumping the main looper, so callbacks posted there run. get returns the value or fails
 * with the error, and errorCode waits and then requires an error.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACException;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** A call's outcome, waited for while the main looper runs. */
class Result<T> {
    T value;
    ACException error;
    /**
     * Volatile and set after value or error, so a poller that sees done as true also sees what the
     * callback stored.
     */
    volatile boolean done;

    PayloadCallback<T> callback() {
        return new PayloadCallback<T>() {
            @Override
            public void success(T result) {
                value = result;
                done = true;
            }

            @Override
            public void error(ACException e) {
                error = e;
                done = true;
            }
        };
    }

    VoidCallback voidCallback() {
        return new VoidCallback() {
            @Override
            public void success() {
                done = true;
            }

            @Override
            public void error(ACException e) {
                error = e;
                done = true;
            }
        };
    }

    Result<T> await() {
        // Fails the test if neither callback has run when until gives up.
        assertTrue("no answer", until(() -> done));
        return this;
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // Each round idles the main looper so posted callbacks run, then sleeps 5 ms to let other
        // threads work; the final check reports whether the condition held at the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    T get() {
        await();
        if (error != null) {
            // A failed call fails the test, with the ACException as the cause.
            throw new AssertionError(error);
        }
        return value;
    }

    int errorCode() {
        await();
        assertNotNull("expected an error", error);
        return error.getErrorCode();
    }
}
