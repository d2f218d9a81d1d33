/*
 * Checks that running a DispatchRunnable hands its task exactly once to the delegate given to the
 * Dispatcher. The collected list must equal a one-element list holding that same task.
 */
package com.efs.sdk.base.core.dispatch;

import static org.junit.Assert.assertEquals;

import com.efs.sdk.base.core.model.Task;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DispatchRunnableTest {

    @Test
    public void runHandsTaskToDelegate() {
        List<Task> processed = new ArrayList<>();
        Task task = new Task();
        new DispatchRunnable(new Dispatcher(processed::add), task).run();
        assertEquals(List.of(task), processed);
    }
}
