/*
 * Completes a Firebase topic call. On failure it answers MESSAGING_ERROR with the exception's
 * message and leaves the local topic list alone. On success it updates the list in preferences and
 * answers success with the topic.
 */
package app.firebase;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import org.json.JSONObject;

// Records and answers a topic subscription (id 1) or unsubscription (id 0) once Firebase is done.
final class TopicListener implements OnCompleteListener<Void> {
    private final MessagingController plugin;
    private final String topic;
    private final Activity activity;
    private final String callback;
    private final int id;

    TopicListener(MessagingController plugin, String topic, Activity activity, String callback, int id) {
        this.plugin = plugin;
        this.topic = topic;
        this.activity = activity;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            PluginCallbacks.sendErrorMessage(activity, callback, 15, task.getException().getMessage());
            return;
        }
        // Only id 1 adds the topic, and any other id removes it. The store is updated before the
        // reply, so a getSubscribedTopics sent after the reply sees the change.
        PluginCallbacks.topicStore.update(plugin.context, topic, id == 1);
        PluginCallbacks.send(activity, callback, new JSONObject(Map.of("success", true, "topic", topic)));
    }
}
