/*
 * Connects a web page's "firebaseMessaging" URL calls to Firebase Cloud Messaging and to Android's
 * notification channel, badge and preference APIs, and ties a MessagingController to the main
 * activity's lifecycle. onAppStart builds the controller only when the messaging config is
 * enabled. While it is null, each lifecycle hook returns early and the URL handler answers with an
 * error. onCreate, onNewIntent, onResume and onWindowFocusChanged keep the controller's activity
 * pointer current, and onDestroy clears its activity-bound state and its three listener sets.
 * shouldOverrideUrlLoading dispatches on the URL path, runs token and topic work asynchronously,
 * and reports results by injecting a callback script on the UI thread when the activity is a
 * CallbackHost.
 */
package app.firebase;

import util.Strings;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContracts;

import listeners.DelegatingListener;

import bridge.CallbackResults;
import bridge.CallbackRunner;

import co.median.android.MainActivity;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import topics.TopicOperation;

import notifications.NotificationAccess;

import plugins.AppContainer;
import plugins.CallbackHost;
import plugins.PluginBase;
import plugins.PluginContext;

import collections.ArrayUtils;

import badges.BadgeHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tokens.TokenDeleter;

public final class FirebaseMessagingPlugin extends PluginBase {
    /**
     * Null until onAppStart finds messaging enabled. The lifecycle hooks write the controller's
     * fields directly, so its activity, launcher and foreground state are owned by this class's
     * callbacks.
     */
    public MessagingController plugin;

    @Override
    public void onCreate(MainActivity mainActivity) {
        // If onAppStart left messaging disabled, no permission launcher is registered and the
        // launch intent is not inspected.
        if (this.plugin == null) {
            return;
        }

        this.plugin.activity = mainActivity;
        // registerForActivityResult has to run before the activity reaches STARTED, which is why
        // the launcher is created here and not lazily when a permission is first needed.
        this.plugin.launcher = mainActivity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new DelegatingListener(8, this.plugin));
        // The intent that launched the activity goes through the same handleIntent path that
        // onNewIntent uses later.
        this.plugin.handleIntent(mainActivity.getIntent());
        if (this.plugin.settings.autoInit && this.plugin.isPermissionPending()) {
            AppContainer container = AppContainer.of(mainActivity);
            // Ask for the notification permission only once per app run
            if (!container.permissionRequested) {
                // The flag is set before the request is made, so a later onCreate in the same run
                // sees it and does not prompt again.
                container.permissionRequested = true;
                this.plugin.requestPermissions(null, null);
            }
        }
    }

    @Override
    public void onDestroy(MainActivity mainActivity) {
        // Only the activity the controller is currently bound to may tear it down. If a new
        // activity attached before the old one's onDestroy ran, that late call leaves the new
        // binding alone.
        if (this.plugin == null || this.plugin.activity != mainActivity) {
            return;
        }

        this.plugin.activity = null;
        this.plugin.launcher = null;
        // A pending permission callback or result belongs to the destroyed page and would
        // otherwise be delivered to nothing.
        this.plugin.pendingCallback = null;
        this.plugin.pendingResult = null;
        this.plugin.foreground = false;
        // Listener ids are dropped, so a page in a newly created activity has to register them
        // again through the addListener paths.
        this.plugin.tokenListeners.clear();
        this.plugin.receivedListeners.clear();
        this.plugin.openedListeners.clear();
    }

    @Override
    public void onNewIntent(MainActivity mainActivity, Intent intent) {
        if (this.plugin == null) {
            return;
        }

        // Rebinding here matters because handleIntent may need the current activity, which can
        // differ from the one seen in onCreate.
        this.plugin.activity = mainActivity;
        this.plugin.handleIntent(intent);
    }

    @Override
    public void onResume(MainActivity mainActivity) {
        if (this.plugin == null) {
            return;
        }

        this.plugin.activity = mainActivity;
        // Messages held back while no activity was usable are delivered once an activity is
        // resumed and bound.
        this.plugin.sendPendingMessages();
    }

    @Override
    public void onAppStart(PluginContext pluginContext) {
        if (pluginContext == null) {
            return;
        }
        var context = pluginContext.getApplicationContext();
        if (context == null) {
            return;
        }
        // Settings come from the application-wide container, so this runs before any activity
        // exists and decides once whether the controller is created.
        var settings = AppContainer.of(context).messagingConfig;
        if (!settings.enabled) {
            Log.d("FirebaseMessagingPlugin", "services.firebaseMessaging is not active, skipping init");
            return;
        }
        this.plugin = new MessagingController(context, settings);
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        // Losing focus is ignored. Within this class, foreground is set back to false only in
        // onDestroy.
        if (this.plugin == null || !hasFocus) {
            return;
        }
        this.plugin.activity = activity;
        this.plugin.foreground = true;
        this.plugin.sendPendingMessages();
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject params) {
        try {
            if (!Strings.areEqual(url.getHost(), "firebaseMessaging")) {
                return false;
            }
            // With no params there is no callback id to answer, so the call is only logged.
            if (params == null) {
                Log.w("FirebaseMessagingPlugin", "shouldOverrideUrlLoading: params is null.");
                return true;
            }
            // optString yields "" for a missing key, so callback is never null here and an empty
            // value means the page wants no reply.
            var callback = params.optString("callback");
            // The field is read once into a local, so each branch below works on the same
            // controller.
            var plugin = this.plugin;
            if (plugin == null) {
                Log.d("FirebaseMessagingPlugin", "shouldOverrideUrlLoading: plugin disabled.");
                PluginCallbacks.sendError(activity, callback, 11);
                return true;
            }
            var executor = plugin.executor;
            var context = plugin.context;
            var tokenListeners = plugin.tokenListeners;
            var openedListeners = plugin.openedListeners;
            var receivedListeners = plugin.receivedListeners;
            var path = url.getPath();
            // A null path skips the switch and falls through to the unknown-method error at the
            // end.
            if (path != null) switch (path) {
                case "/register" -> {
                    if (!plugin.isAllowed(activity, callback)) {
                        return true;
                    }
                    // When permission is still pending it is requested first, and the
                    // MessagingCallback continues after the user answers. Otherwise the token is
                    // fetched right away on the controller's executor.
                    if (plugin.isPermissionPending()) {
                        plugin.requestPermissions(null, new MessagingCallback(plugin, activity, callback, 2));
                        return true;
                    }
                    executor.execute(new TokenRunnable(activity, callback, plugin));
                    return true;
                }
                case "/requestPermission" -> {
                    // If no prompt is pending, the current state is reported without showing a
                    // dialog, for example {"granted":true,"status":...} with the status worked out
                    // by permissionStatus.
                    if (!plugin.isPermissionPending()) {
                        boolean granted = new NotificationAccess(context).manager.areNotificationsEnabled();
                        JSONObject jSONObject = new JSONObject().put("granted", granted).put("status", plugin.permissionStatus(activity, granted));
                        if (callback != null && callback.length() != 0) {
                            String script = CallbackResults.createCallbackScript(callback, jSONObject);
                            if (activity instanceof CallbackHost) {
                                activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                            }
                        }
                        return true;
                    }
                    plugin.requestPermissions(callback, null);
                    return true;
                }
                case "/checkPermission" -> {
                    // Never prompts. It reads whether notifications are enabled and replies in the
                    // same shape as /requestPermission.
                    boolean granted = new NotificationAccess(context).manager.areNotificationsEnabled();
                    JSONObject jSONObject = new JSONObject().put("granted", granted).put("status", plugin.permissionStatus(activity, granted));
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/getToken" -> {
                    if (!plugin.isAllowed(activity, callback)) {
                        return true;
                    }
                    // Unlike /register, this does no permission step and goes straight to the
                    // executor.
                    executor.execute(new TokenRunnable(plugin, activity, callback));
                    return true;
                }
                case "/deleteToken" -> {
                    if (!plugin.isAllowed(activity, callback)) {
                        return true;
                    }
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    Task task;
                    // When there is no token there is nothing to delete, and the task succeeds at
                    // once with null, without any network work.
                    if (messaging.metadata.isInstallationIdDisabled()) {
                        // With the installation ID disabled, the returned task fails at once and
                        // the failure listener below reports it.
                        task = Tasks.forException(new IllegalStateException("API disabled. Please use {@link #unregister()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
                    } else if (messaging.getTokenWithoutTriggeringSync() == null) {
                        task = Tasks.forResult(null);
                    } else {
                        // The token is deleted on a dedicated network I/O thread
                        TaskCompletionSource source = new TaskCompletionSource<>();
                        // A new single-thread executor is made for each delete. shutdown() still
                        // lets the queued TokenDeleter run, and the thread ends once it finishes.
                        var io = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Network-Io"));
                        io.execute(new TokenDeleter(messaging, source, 1));
                        io.shutdown();
                        task = source.getTask();
                    }
                    // Success goes to a MessagingCallback and failure to a FailureListener. Both
                    // use the same activity and callback id, so the page gets exactly one of the
                    // two replies.
                    MessagingCallback onDeleted = new MessagingCallback(plugin, activity, callback, 1);
                    task.addOnSuccessListener(new DelegatingListener(9, onDeleted))
                            .addOnFailureListener(new FailureListener(activity, callback, 1));
                    return true;
                }
                case "/unsubscribeFromTopic" -> {
                    // The topic is checked by validateTopic before any Firebase work. When it is
                    // rejected, validateTopic gets the callback id so it can answer the page
                    // itself.
                    var topic = params.optString("topic");
                    if (!plugin.isAllowed(activity, callback) || !MessagingController.validateTopic(activity, topic, callback)) {
                        return true;
                    }
                    // The topic operation runs only after topicsSubscriberTask succeeds. If it
                    // fails, the chained task fails with the same exception, and TopicListener
                    // still sees it through onComplete.
                    FirebaseMessaging.getInstance().topicsSubscriberTask.onSuccessTask(new TopicOperation(topic, 2))
                            .addOnCompleteListener(new TopicListener(plugin, topic, activity, callback, 0));
                    return true;
                }
                case "/subscribeToTopic" -> {
                    var topic = params.optString("topic");
                    if (!plugin.isAllowed(activity, callback) || !MessagingController.validateTopic(activity, topic, callback)) {
                        return true;
                    }
                    // Uses the same chain as the unsubscribe path, with the other operation code
                    // and TopicListener flag.
                    FirebaseMessaging.getInstance().topicsSubscriberTask.onSuccessTask(new TopicOperation(topic, 1))
                            .addOnCompleteListener(new TopicListener(plugin, topic, activity, callback, 1));
                    return true;
                }
                case "/channels/list" -> {
                    JSONArray channels = new JSONArray();
                    // "notification" is the value of Context.NOTIFICATION_SERVICE.
                    var notificationManager = (NotificationManager) context.getSystemService("notification");
                    for (var channel : notificationManager.getNotificationChannels()) {
                        // org.json's put with a null value removes the key, so a channel without a
                        // name has no "name" field. A missing description is written as
                        // JSONObject.NULL, so "description" is always present.
                        channels.put(new JSONObject().put("id", channel.getId()).put("name", channel.getName() != null ? channel.getName().toString() : null).put("description", channel.getDescription() != null ? channel.getDescription() : JSONObject.NULL).put("importance", switch (channel.getImportance()) {
                            // NONE and MIN both report "min". Every other value above DEFAULT,
                            // including MAX, falls to "high", and so does the unspecified
                            // constant.
                            case NotificationManager.IMPORTANCE_NONE, NotificationManager.IMPORTANCE_MIN -> "min";
                            case NotificationManager.IMPORTANCE_LOW -> "low";
                            case NotificationManager.IMPORTANCE_DEFAULT -> "default";
                            default -> "high";
                        }).put("showBadge", channel.canShowBadge()).put("vibration", channel.shouldVibrate()).put("lockscreenVisibility", switch (channel.getLockscreenVisibility()) {
                            // Any value other than SECRET or PRIVATE, including the no-override
                            // constant, is reported as "public".
                            case Notification.VISIBILITY_SECRET -> "secret";
                            case Notification.VISIBILITY_PRIVATE -> "private";
                            default -> "public";
                        }));
                    }
                    JSONObject jSONObject = new JSONObject().put("success", true).put("channels", channels);
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/channels/create" -> {
                    String id = params.optString("id");
                    JSONObject jSONObject;
                    // An empty or missing id is answered here with an INVALID_CHANNEL_ID error,
                    // and no channel is touched.
                    if (id.length() == 0) {
                        jSONObject = new JSONObject().put("success", false).put("error", new JSONObject().put("code", "INVALID_CHANNEL_ID").put("message", "id is required"));
                    } else {
                        String name = params.optString("name");
                        if (name.length() == 0) {
                            // The channel name falls back to its id, so {"id":"news"} creates or
                            // keeps a channel named "news".
                            name = id;
                        }
                        String description = params.optString("description");
                        if (description.length() <= 0) {
                            // null here means that no description was sent. For an existing
                            // channel that leaves its description as it is rather than clearing
                            // it.
                            description = null;
                        }
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                        NotificationChannel existing = notificationManager.getNotificationChannel(id);
                        // For an existing channel only the name and description are compared and
                        // changed. The importance, vibration, badge and visibility params are not
                        // applied. For example, renaming "News" to "Headlines" with no description
                        // replies with updatedFields ["name"].
                        if (existing != null) {
                            ArrayList<String> updatedFields = new ArrayList<>();
                            if (!Strings.areEqual(existing.getName(), name)) {
                                existing.setName(name);
                                updatedFields.add("name");
                            }
                            if (description != null && !Strings.areEqual(existing.getDescription(), description)) {
                                existing.setDescription(description);
                                updatedFields.add("description");
                            }
                            if (!updatedFields.isEmpty()) {
                                // The channel is written back only when something changed. With
                                // nothing changed the reply still has success true and an empty
                                // updatedFields.
                                notificationManager.createNotificationChannel(existing);
                            }
                            jSONObject = new JSONObject().put("success", true).put("created", false).put("updatedFields", new JSONArray(updatedFields));
                        } else {
                            int importance;
                            // Matching ignores case, so "LOW" gives LOW. A missing or unknown
                            // value gives HIGH, which matches how /channels/list reports values
                            // above DEFAULT.
                            switch (params.optString("importance").toLowerCase(Locale.ROOT)) {
                                case "min":
                                    importance = NotificationManager.IMPORTANCE_MIN;
                                    break;
                                case "low":
                                    importance = NotificationManager.IMPORTANCE_LOW;
                                    break;
                                case "default":
                                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                                    break;
                                default:
                                    importance = NotificationManager.IMPORTANCE_HIGH;
                                    break;
                            }
                            NotificationChannel channel = new NotificationChannel(id, name, importance);
                            if (description != null) {
                                channel.setDescription(description);
                            }
                            // Vibration and badge both default to true when the params omit them.
                            channel.enableVibration(params.optBoolean("vibration", true));
                            channel.setShowBadge(params.optBoolean("showBadge", true));
                            String visibility = params.optString("lockscreenVisibility");
                            if (visibility.length() <= 0) {
                                visibility = null;
                            }
                            // An empty value leaves the system's lockscreen default. Any non-empty
                            // value other than "secret" or "private" sets PUBLIC.
                            if (visibility != null) {
                                var visibilityName = visibility.toLowerCase(Locale.ROOT);
                                channel.setLockscreenVisibility(visibilityName.equals("secret") ? Notification.VISIBILITY_SECRET : visibilityName.equals("private") ? Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_PUBLIC);
                            }
                            notificationManager.createNotificationChannel(channel);
                            jSONObject = new JSONObject().put("success", true).put("created", true).put("updatedFields", new JSONArray());
                        }
                    }
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/channels/delete" -> {
                    String id = params.optString("id");
                    JSONObject jSONObject;
                    // An empty id and the id "default" are both rejected, each with its own error
                    // result, and nothing is deleted.
                    if (id.length() == 0) {
                        jSONObject = CallbackResults.errorResult(9);
                    } else if (id.equals("default")) {
                        jSONObject = CallbackResults.errorResult(10);
                    } else {
                        ((NotificationManager) context.getSystemService("notification")).deleteNotificationChannel(id);
                        Log.d("NotificationChannels", "deleted channel " + id);
                        jSONObject = new JSONObject().put("success", true);
                    }
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/setBadge" -> {
                    // A missing count reads as 0, and negatives are clamped, so -3 becomes 0.
                    int count = Math.max(params.optInt("count"), 0);
                    boolean applied = false;
                    // A launcher that cannot take a badge must not stop the count from being
                    // stored. Failures are logged, and the reply carries applied false.
                    try {
                        applied = BadgeHelper.setCount(context.getApplicationContext(), count);
                    } catch (Exception e) {
                        Log.w("BadgeHelper", "badge count not applied", e);
                    }
                    // The count is stored in the plugin's shared preferences whether or not the
                    // launcher accepted it, and the reply reports both values.
                    context.getApplicationContext().getSharedPreferences("median_firebase_messaging", Context.MODE_PRIVATE).edit().putInt("badge_count", count).apply();
                    JSONObject jSONObject = new JSONObject().put("success", true).put("applied", applied).put("count", count);
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/clearBadge" -> {
                    boolean applied = false;
                    try {
                        // Same as /setBadge with the count fixed at 0.
                        applied = BadgeHelper.setCount(context.getApplicationContext(), 0);
                    } catch (Exception e) {
                        Log.w("BadgeHelper", "badge count not cleared", e);
                    }
                    context.getApplicationContext().getSharedPreferences("median_firebase_messaging", Context.MODE_PRIVATE).edit().putInt("badge_count", 0).apply();
                    JSONObject jSONObject = new JSONObject().put("success", true).put("applied", applied).put("count", 0);
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/setForegroundNotificationsEnabled" -> {
                    // A missing "enabled" counts as true. This path only stores the flag, and the
                    // reply echoes the stored value.
                    boolean enabled = params.optBoolean("enabled", true);
                    context.getApplicationContext().getSharedPreferences("median_firebase_messaging", Context.MODE_PRIVATE).edit().putBoolean("foreground_notifications_enabled", enabled).apply();
                    JSONObject jSONObject = new JSONObject().put("success", true).put("enabled", enabled);
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/getSubscribedTopics" -> {
                    JSONArray topics = new JSONArray();
                    // Topics come from the local topic store, not from Firebase, which is why the
                    // reply marks "source" as "local".
                    var iterator = PluginCallbacks.topicStore.getSubscribedTopics(context).iterator();
                    while (iterator.hasNext()) {
                        topics.put(iterator.next());
                    }
                    JSONObject jSONObject = new JSONObject().put("success", true).put("topics", topics).put("source", "local");
                    if (callback != null && callback.length() != 0) {
                        String script = CallbackResults.createCallbackScript(callback, jSONObject);
                        if (activity instanceof CallbackHost) {
                            activity.runOnUiThread(new CallbackRunner(activity, script, 1));
                        }
                    }
                    return true;
                }
                case "/tokenRefreshed/addListener" -> {
                    // A missing listenerId arrives as "". Any validation of the id is left to
                    // addListener.
                    plugin.addListener(activity, tokenListeners, "token_refreshed", params.optString("listenerId"));
                    return true;
                }
                case "/notificationReceived/addListener" -> {
                    plugin.addListener(activity, receivedListeners, "notification_received", params.optString("listenerId"));
                    return true;
                }
                case "/notificationOpened/addListener" -> {
                    plugin.addListener(activity, openedListeners, "notification_opened", params.optString("listenerId"));
                    return true;
                }
                case "/removeListener" -> {
                    var listenerId = params.optString("listenerId");
                    // An empty id is ignored. Otherwise the id is removed from all three listener
                    // sets, because the page does not say which event it was registered for. No
                    // reply is sent.
                    if (listenerId != null && listenerId.length() != 0) {
                        for (Set set : ArrayUtils.asList(new Set[]{tokenListeners, receivedListeners, openedListeners})) {
                            set.remove(listenerId);
                        }
                    }
                    return true;
                }
                default -> {
                }
            }
            // Reached by an unrecognised path, the empty default branch and a null path alike.
            Log.d("FirebaseMessagingPlugin", "shouldOverrideUrlLoading: unknown path " + url.getPath());
            PluginCallbacks.sendErrorMessage(activity, callback, 12, "Unknown method " + url.getPath());
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so it never fails. T is inferred as an unchecked
        // type at the call site, and the original exception propagates as is.
        throw (T) throwable;
    }
}
