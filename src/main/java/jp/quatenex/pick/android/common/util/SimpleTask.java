/*
 * Chains tasks: start runs the subclass's run, and onComplete, which the subclass must call
 * itself, starts the next task if one was given.
 */
package jp.quatenex.pick.android.common.util;

public abstract class SimpleTask {

    private SimpleTask onNext;

    public SimpleTask(SimpleTask onNext) {
        this.onNext = onNext;
    }

    public void onComplete() {
        if (onNext != null) {
            onNext.start();
        }
    }

    public abstract void run();

    public void start() {
        run();
    }
}
