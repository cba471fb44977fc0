/*
 * Holds a value that may arrive later and queues callbacks until it does. apply either runs a
 * callback now or queues it, and the mapping form also returns a new FutureValue fed by the
 * function's result. setValue stores the value and runs the queued callbacks in the order they
 * were registered. There is no locking, so all calls are expected on one thread.
 */
package jp.quatenex.pick.android.common.util;

import java.util.ArrayList;

public class FutureValue<T> {

    public static interface Function<T> {
        public void apply(T v);
    }

    public static interface Function1<T> {
        public void call(T v);
    }

    public static interface Function2<T, R> {
        public R call(T t);
    }


    T value = null;
    /**
     * Callbacks waiting for a non-null value; each one runs once and is then dropped.
     */
    ArrayList<Runnable> reservedTasks = new ArrayList<Runnable>();

    public void setValue(T value) {
        this.value = value;
        if (!reservedTasks.isEmpty()) {
            // Runs a copy after clearing, so a callback that calls apply on this instance adds to
            // a fresh queue instead of the list being iterated.
            ArrayList<Runnable> tasks = new ArrayList<Runnable>();
            tasks.addAll(reservedTasks);
            reservedTasks.clear();
            for (Runnable runnable : tasks) {
                runnable.run();
            }
        }
    }

    public void apply(final Function1<T> func) {
        // A null value counts as not set: after setValue(null) the queued callbacks still run with
        // null, but new ones keep queuing.
        if (value == null) {
            reservedTasks.add(new Runnable() {
                @Override
                public void run() {
                    func.call(FutureValue.this.value);
                }
            });
        }
        else {
            func.call(value);
        }
    }

    public <R> FutureValue<R> apply(final Function2<T, R> func) {
        final FutureValue<R> result = new FutureValue<R>();
        if (value == null) {
            reservedTasks.add(new Runnable() {
                @Override
                public void run() {
                    // Chains the futures: the returned FutureValue gets its value only when this
                    // one does, so mapped results pass through the queues.
                    result.setValue(func.call(FutureValue.this.value));
                }
            });
        }
        else {
            result.setValue(func.call(value));
        }
        return result;
    }

}
