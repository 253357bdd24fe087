// Stand-in for Play services' Task: the result of work that completes once, with a result or an
// exception. Listeners run on the thread that completes it, or at once when it is already complete.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /**
     * Completing twice overwrites the outcome, whereas Play services'
     * TaskCompletionSource.setResult throws an IllegalStateException once its task is complete.
     */
    void complete(T result, Exception exception) {
        List<Runnable> listeners;
        synchronized (this) {
            this.complete = true;
            this.result = result;
            this.exception = exception;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
            notifyAll();
        }
        listeners.forEach(Runnable::run);
    }

    private void whenComplete(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return;
            }
        }
        listener.run();
    }

    synchronized void await() throws InterruptedException {
        while (!complete) {
            wait();
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        // Gives null before completion or after a failure; Play services' getResult throws in both
        // cases.
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        whenComplete(() -> {
            if (isSuccessful()) {
                listener.onSuccess(getResult());
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (!isSuccessful()) {
                listener.onFailure(getException());
            }
        });
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    // A failure passes through unchanged; a success continues with the task that continuation
    // returns.
    public <R> Task<R> onSuccessTask(SuccessContinuation<? super T, R> continuation) {
        Task<R> next = new Task<>();
        whenComplete(() -> {
            if (!isSuccessful()) {
                next.complete(null, getException());
                return;
            }
            try {
                Task<R> task = continuation.then(getResult());
                task.whenComplete(() -> next.complete(task.getResult(), task.getException()));
            } catch (Exception e) {
                next.complete(null, e);
            }
        });
        return next;
    }
}
