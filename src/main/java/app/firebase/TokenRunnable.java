/*
 * Fetches the current Firebase messaging token. It answers the page's callback with success and
 * the token, or with MESSAGING_ERROR and the failure's message.
 */
package app.firebase;

import android.app.Activity;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

// Answers the callback with the Firebase token; it waits for it, so it runs on the executor.
final class TokenRunnable implements Runnable {
    private final Activity activity;
    private final String callback;

    TokenRunnable(Activity activity, String callback, MessagingController plugin) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Takes the same arguments in another order and delegates to the first constructor.
     */
    TokenRunnable(MessagingController plugin, Activity activity, String callback) {
        this(activity, callback, plugin);
    }

    @Override
    public void run() {
        try {
            // Tasks.await blocks until the token task finishes, and it throws
            // IllegalStateException if called on the main thread.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            PluginCallbacks.send(activity, callback, new JSONObject(Map.of("success", true, "token", token)));
        } catch (Exception e) {
            // A task failure arrives wrapped in ExecutionException, so the cause is unwrapped to
            // answer with Firebase's own message. Other exceptions, such as an interruption, are
            // reported as they are.
            Throwable failure = e instanceof ExecutionException ? e.getCause() : e;
            PluginCallbacks.sendErrorMessage(activity, callback, 15, failure.getMessage());
        }
    }
}
