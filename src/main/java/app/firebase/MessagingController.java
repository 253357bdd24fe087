/*
 * Holds the messaging plug-in's shared state and routes events to the page. Page listeners
 * register their ids in one of three sets, keyed by event name. Events from the service or from a
 * tapped notification go through sendMessage, which appends them to a held queue and flushes it,
 * so each event waits until it has a listener and an activity is known. A permission request
 * stores one pending callback and follow-up, which onPermissionResult answers and then clears. The
 * held queue is touched only inside synchronized methods.
 */
package app.firebase;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import notifications.NotificationAccess;

import org.json.JSONObject;

import plugins.AppContainer;

// The plug-in's state while messaging is enabled.
public final class MessagingController {
    final Context context;
    final AppContainer.MessagingConfig settings;
    /**
     * This is a single background thread, so blocking token fetches run one at a time, in the
     * order they were submitted, off the UI thread.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The page to answer, set by addListener. While it is null, held messages stay queued.
     */
    Activity activity;
    /**
     * requestPermissions launches through this, so it must be set before that call. Its answer
     * comes back through onPermissionResult.
     */
    ActivityResultLauncher<String> launcher;
    /**
     * Only one request is tracked. A second requestPermissions before the answer replaces both
     * pending fields.
     */
    String pendingCallback;
    MessagingCallback pendingResult;
    /**
     * MessagingService reads this and skips the notification when foreground notifications are
     * turned off.
     */
    boolean foreground;
    /**
     * Copy-on-write sets let sendPendingMessages iterate while another thread adds a listener, and
     * adding the same id twice keeps one entry.
     */
    final Set<String> tokenListeners = new CopyOnWriteArraySet<>();
    final Set<String> receivedListeners = new CopyOnWriteArraySet<>();
    final Set<String> openedListeners = new CopyOnWriteArraySet<>();
    /**
     * Maps each event name passed to sendMessage to its listener set. Events must use one of these
     * three keys.
     */
    private final Map<String, Set<String>> listeners = Map.of("token_refreshed", tokenListeners,
            "notification_received", receivedListeners, "notification_opened", openedListeners);
    // Messages held back, in order, each its event and data.
    private final List<Object[]> heldMessages = new ArrayList<>();

    MessagingController(Context context, AppContainer.MessagingConfig settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Settings such as permission_answered, foreground_notifications_enabled and subscribed_topics
     * live in this one private preferences file, which the controller, the service and the topic
     * store share.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("median_firebase_messaging", Context.MODE_PRIVATE);
    }

    // Pending until POST_NOTIFICATIONS is granted or answered once.
    boolean isPermissionPending() {
        // All three must hold: Android 13 or later, the permission not yet granted, and no answer
        // recorded. Below Android 13 it is never pending.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !preferences(context).getBoolean("permission_answered", false);
    }

    String permissionStatus(Activity activity, boolean granted) {
        // Example: granted true gives granted. False while still pending gives notDetermined, and
        // false after an answer was recorded gives denied.
        return granted ? "granted" : isPermissionPending() ? "notDetermined" : "denied";
    }

    // False, after answering PERMISSION_DENIED, when notifications are off and can't be asked for.
    boolean isAllowed(Activity activity, String callback) {
        // A pending permission counts as allowed, so the caller can still go on to ask for it.
        if (new NotificationAccess(context).manager.areNotificationsEnabled() || isPermissionPending()) {
            return true;
        }
        // The caller must stop when this returns false, because the page has already had its error
        // reply.
        PluginCallbacks.sendError(activity, callback, 13);
        return false;
    }

    void requestPermissions(String callback, MessagingCallback result) {
        // The pending fields are set before launching, so the answer finds them however soon it
        // arrives.
        pendingCallback = callback;
        pendingResult = result;
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    public void onPermissionResult(Boolean granted) {
        // The answer is recorded before the reply is built, so a refusal reports denied, not
        // notDetermined.
        preferences(context).edit().putBoolean("permission_answered", true).apply();
        PluginCallbacks.send(activity, pendingCallback,
                new JSONObject(Map.of("granted", granted, "status", permissionStatus(activity, granted))));
        if (pendingResult != null) {
            // For /register this is MessagingCallback id 2, which then fetches a token or answers
            // PERMISSION_DENIED.
            pendingResult.onResult(granted);
        }
        // Cleared only after the follow-up has run, ready for the next request.
        pendingCallback = null;
        pendingResult = null;
    }

    static boolean validateTopic(Activity activity, String topic, String callback) {
        // Accepts 1 to 900 characters from the listed set. For example, news passes, while a null
        // topic, an empty one or one with a space answers INVALID_TOPIC.
        if (topic != null && topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return true;
        }
        PluginCallbacks.sendError(activity, callback, 14);
        return false;
    }

    // An intent that opens a notification carries its message's id; its extras are the message.
    void handleIntent(Intent intent) {
        // An intent without a message id, such as a normal launch, came from no notification and
        // is ignored.
        if (intent == null || !intent.hasExtra("google.message_id")) {
            return;
        }
        Bundle extras = intent.getExtras();
        Map<String, Object> data = new HashMap<>();
        // Every extra is copied, the message id included, so the opened event carries
        // google.message_id as well as the message's data.
        for (String key : extras.keySet()) {
            data.put(key, extras.get(key));
        }
        sendMessage("notification_opened", new JSONObject(data));
    }

    synchronized void addListener(Activity activity, Set<String> set, String event, String listenerId) {
        // A null or empty id neither registers nor changes the activity, but the held queue is
        // still flushed.
        if (listenerId != null && listenerId.length() != 0) {
            this.activity = activity;
            set.add(listenerId);
        }
        // A new listener may release messages that arrived before it did, such as a
        // notification_opened from the launch intent.
        sendPendingMessages();
    }

    synchronized void sendMessage(String event, JSONObject data) {
        // The message is queued even when listeners already exist, so delivery follows arrival
        // order.
        heldMessages.add(new Object[]{event, data});
        sendPendingMessages();
    }

    // Sends each held message whose event now has listeners, while there is an activity.
    synchronized void sendPendingMessages() {
        // Stops as soon as no activity is known and leaves the rest queued. Example: with
        // token_refreshed and then notification_received held and only a token listener, the first
        // is sent and removed and the second stays.
        for (Iterator<Object[]> iterator = heldMessages.iterator(); iterator.hasNext() && activity != null; ) {
            Object[] message = iterator.next();
            Set<String> ids = listeners.get((String) message[0]);
            // A message with no listeners stays queued. One with listeners goes to every id and is
            // then removed, so it is delivered once.
            if (!ids.isEmpty()) {
                for (String id : ids) {
                    PluginCallbacks.send(activity, id, (JSONObject) message[1]);
                }
                iterator.remove();
            }
        }
    }
}
