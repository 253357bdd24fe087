/*
 * Deletes the Firebase messaging token on a worker thread and reports the outcome through a
 * TaskCompletionSource. Listeners on that task, such as DelegatingListener, then run.
 */
package tokens;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

public final class TokenDeleter implements Runnable {
    private final FirebaseMessaging messaging;
    private final TaskCompletionSource<Object> source;
    private final int id;

    public TokenDeleter(FirebaseMessaging messaging, TaskCompletionSource<Object> source, int id) {
        this.messaging = messaging;
        this.source = source;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            // Deletes the token at Firebase and completes source with null, or with the exception.
            case 1 -> {
                try {
                    // deleteTokenBlocking waits for Firebase, so this must not run on the main
                    // thread. Its exceptions fail the task instead of escaping.
                    messaging.deleteTokenBlocking();
                    source.setResult(null);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }
    }
}
