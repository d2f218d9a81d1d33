/*
 * Holds a caller-supplied Delegate that processes Task objects; the class itself only stores it.
 */
package com.efs.sdk.base.core.dispatch;

import com.efs.sdk.base.core.model.Task;

/**
 * 任务分发器：任务由调用方交入的 delegate 处理
 */
public class Dispatcher {

    public interface Delegate {
        void process(Task task);
    }

    final Delegate delegate;

    public Dispatcher(Delegate delegate) {
        this.delegate = delegate;
    }
}
