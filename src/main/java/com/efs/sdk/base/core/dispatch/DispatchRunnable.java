/*
 * Wraps one task with its dispatcher so a thread can later hand the task to the dispatcher's
 * delegate.
 */
package com.efs.sdk.base.core.dispatch;

public final class DispatchRunnable implements Runnable {
    final Dispatcher owner;
    final com.efs.sdk.base.core.model.Task task;

    public DispatchRunnable(Dispatcher owner, com.efs.sdk.base.core.model.Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // The delegate is read when the task runs, not when it is constructed.
        this.owner.delegate.process(this.task);
    }
}
