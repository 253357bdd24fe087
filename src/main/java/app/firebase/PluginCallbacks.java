package app.firebase;

import android.app.Activity;
import android.content.Context;

import bridge.CallbackResults;
import bridge.CallbackRunner;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

import plugins.CallbackHost;

final class PluginCallbacks {
    // The topics subscribed on this device, as the plug-in records them.
    static final TopicStore topicStore = new TopicStore();

    static void sendError(Activity activity, String callback, int code) {
        send(activity, callback, CallbackResults.errorResult(code));
    }

    static void sendErrorMessage(Activity activity, String callback, int code, String message) {
        send(activity, callback, CallbackResults.errorResult(code, message));
    }

    // Answers the page's callback as the plug-in does: no reply to an empty callback, and only
    // through a CallbackHost, on the UI thread.
    static void send(Activity activity, String callback, JSONObject result) {
        if (callback != null && callback.length() != 0 && activity instanceof CallbackHost) {
            activity.runOnUiThread(new CallbackRunner(activity, CallbackResults.createCallbackScript(callback, result), 1));
        }
    }

    static final class TopicStore {
        Set<String> getSubscribedTopics(Context context) {
            return new TreeSet<>(MessagingController.preferences(context).getStringSet("subscribed_topics", Set.of()));
        }

        synchronized void update(Context context, String topic, boolean subscribed) {
            Set<String> topics = getSubscribedTopics(context);
            if (subscribed) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            MessagingController.preferences(context).edit().putStringSet("subscribed_topics", topics).apply();
        }
    }
}
