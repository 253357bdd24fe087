// Stand-in for Play services' Tasks: completed tasks, and waiting for one.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.complete(result, null);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.complete(null, exception);
        return task;
    }

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        // This has no main-thread check; Play services' Tasks.await throws IllegalStateException
        // there.
        task.await();
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
