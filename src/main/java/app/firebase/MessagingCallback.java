/*
 * Continues a messaging call once an earlier asynchronous step has answered, and the id picks the
 * next step. It holds the controller so that a granted permission can queue the token fetch on the
 * controller's executor.
 */
package app.firebase;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

public final class MessagingCallback {
    private final MessagingController plugin;
    private final Activity activity;
    private final String callback;
    private final int id;

    MessagingCallback(MessagingController plugin, Activity activity, String callback, int id) {
        this.plugin = plugin;
        this.activity = activity;
        this.callback = callback;
        this.id = id;
    }

    public void onResult(Object result) {
        switch (id) {
            // The token is deleted.
            case 1 -> PluginCallbacks.send(activity, callback, new JSONObject(Map.of("success", true)));
            // The permission answer for /register: a token when granted.
            case 2 -> {
                // Boolean.TRUE.equals treats a null result as a refusal, so only an explicit true
                // fetches a token.
                if (Boolean.TRUE.equals(result)) {
                    // TokenRunnable blocks until Firebase answers, so it is queued on the executor
                    // instead of running on the calling thread.
                    plugin.executor.execute(new TokenRunnable(activity, callback, plugin));
                } else {
                    PluginCallbacks.sendError(activity, callback, 13);
                }
            }
        }
    }
}
