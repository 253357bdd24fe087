package app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import co.median.android.MainActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.TopicsSubscriber;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugins.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingPluginTest {
    // The service as Firebase creates it.
    private final MessagingService service = Robolectric.setupService(MessagingService.class);

    // The one reply to the URL called with callback "cb".
    static JSONObject reply(MainActivity activity, String url, boolean allow) throws Exception {
        // Adds the callback with ? or &: channels/list becomes channels/list?callback=cb, and
        // subscribeToTopic?topic=news becomes subscribeToTopic?topic=news&callback=cb.
        List<String> scripts = BridgeExample.call(activity, url + (url.contains("?") ? "&" : "?") + "callback=cb", allow);
        // When the count is not one, the failure message lists the scripts.
        assertEquals(scripts.toString(), 1, scripts.size());
        String script = scripts.get(0);
        // Cuts the JSON out of if (typeof cb === 'function') cb({...}); by taking everything after
        // " cb(", which is 4 characters, up to the closing ");". The typeof part has no
        // parenthesis, so indexOf finds the call.
        return new JSONObject(script.substring(script.indexOf(" cb(") + 4, script.length() - 2));
    }

    /**
     * Grants any permission request.
     */
    static JSONObject reply(MainActivity activity, String url) throws Exception {
        return reply(activity, url, true);
    }

    private static void route(MainActivity activity, String url) throws Exception {
        activity.route("app://firebaseMessaging/" + url);
    }

    private static String errorCode(JSONObject reply) throws Exception {
        // Fails the test first if the reply is a success.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void channelsAreCreatedListedUpdatedAndDeleted() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        // A new id answers created true, and the first listed channel is that one, with importance
        // low.
        assertTrue(reply(activity, "channels/create?id=news&name=News&importance=low").getBoolean("created"));
        JSONObject channel = reply(activity, "channels/list").getJSONArray("channels").getJSONObject(0);
        assertEquals("news", channel.getString("id"));
        assertEquals("low", channel.getString("importance"));
        // Creating again with the same id updates the channel: created is false and only the
        // changed name is listed.
        JSONObject updated = reply(activity, "channels/create?id=news&name=Latest");
        assertFalse(updated.getBoolean("created"));
        assertEquals("[\"name\"]", updated.getJSONArray("updatedFields").toString());
        // After deletion the list is empty.
        assertTrue(reply(activity, "channels/delete?id=news").getBoolean("success"));
        assertEquals(0, reply(activity, "channels/list").getJSONArray("channels").length());
    }

    @Test
    public void permissionIsCheckedThenRequested() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        // Before any answer, with notifications off, the status is notDetermined.
        assertEquals("notDetermined", reply(activity, "checkPermission").getString("status"));
        // call grants the request, so it answers granted and later checks agree.
        JSONObject granted = reply(activity, "requestPermission");
        assertTrue(granted.getBoolean("granted"));
        assertEquals("granted", granted.getString("status"));
        assertEquals("granted", reply(activity, "checkPermission").getString("status"));
    }

    @Test
    public void deniedPermissionAnswersPermissionDenied() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        // A refusal during register answers PERMISSION_DENIED.
        assertEquals("PERMISSION_DENIED", errorCode(reply(activity, "register", false)));
        // The answer is recorded, so the status is now denied and getToken answers
        // PERMISSION_DENIED too.
        assertEquals("denied", reply(activity, "checkPermission").getString("status"));
        assertEquals("PERMISSION_DENIED", errorCode(reply(activity, "getToken")));
    }

    @Test
    public void registeredTokenIsDeletedAndIssuedAnew() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        // register, once granted, answers with a token.
        String token = reply(activity, "register").getString("token");
        assertTrue(reply(activity, "deleteToken").getBoolean("success"));
        // After deletion, getToken answers a different token.
        assertNotEquals(token, reply(activity, "getToken").getString("token"));
    }

    @Test
    public void topicsAreSubscribedListedAndUnsubscribed() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        // Subscribing answers the topic.
        assertEquals("news", reply(activity, "subscribeToTopic?topic=news").getString("topic"));
        reply(activity, "subscribeToTopic?topic=sport");
        JSONObject topics = reply(activity, "getSubscribedTopics");
        // Topics come back sorted by the topic store's TreeSet, with source local.
        assertEquals("[\"news\",\"sport\"]", topics.getJSONArray("topics").toString());
        assertEquals("local", topics.getString("source"));
        reply(activity, "unsubscribeFromTopic?topic=news");
        // Unsubscribing removes only that topic.
        assertEquals("[\"sport\"]", reply(activity, "getSubscribedTopics").getJSONArray("topics").toString());
    }

    @Test
    public void badgeAndForegroundSettingsAreStored() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        var preferences = MessagingController.preferences(activity);
        // A negative count answers 0 and stores 0.
        assertEquals(0, reply(activity, "setBadge?count=-3").getInt("count"));
        assertEquals(0, preferences.getInt("badge_count", -1));
        assertEquals(0, reply(activity, "clearBadge").getInt("count"));
        // The foreground setting lands in the preference that MessagingService reads, which
        // defaults to true.
        assertFalse(reply(activity, "setForegroundNotificationsEnabled?enabled=false").getBoolean("enabled"));
        assertFalse(preferences.getBoolean("foreground_notifications_enabled", true));
    }

    @Test
    public void autoInitAsksForThePermissionOncePerRun() throws Exception {
        // Set before start so that the plug-in starts with it on.
        AppContainer.of(RuntimeEnvironment.getApplication()).messagingConfig.autoInit = true;
        MainActivity activity = BridgeExample.start(true);
        // The first page asks for notification permission on its own.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second page in the same run asks for nothing.
        assertEquals(null, shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void errorsAnswerTheirCodes() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        // An unknown path answers UNKNOWN_METHOD.
        assertEquals("UNKNOWN_METHOD", errorCode(reply(activity, "nothing/here")));
        // channels/delete without an id answers INVALID_CHANNEL_ID, and on the default channel it
        // answers DEFAULT_CHANNEL.
        assertEquals("INVALID_CHANNEL_ID", errorCode(reply(activity, "channels/delete")));
        assertEquals("DEFAULT_CHANNEL", errorCode(reply(activity, "channels/delete?id=default")));
        // A topic holding an encoded space answers INVALID_TOPIC.
        assertEquals("INVALID_TOPIC", errorCode(reply(activity, "subscribeToTopic?topic=bad%20topic")));
        // A URL for another host is not handled, so route returns false.
        assertFalse(activity.route("app://elsewhere/getToken?callback=cb"));
    }

    @Test
    public void disabledMessagingAnswersNotEnabled() throws Exception {
        MainActivity activity = BridgeExample.start(false);
        // With messaging disabled, calls answer NOT_ENABLED.
        assertEquals("NOT_ENABLED", errorCode(reply(activity, "getToken")));
    }

    @Test
    public void failingFirebaseCallsAnswerTheirMessage() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        // getInstance returns the shared instance, so the fields changed here are restored in
        // finally, even when an assertion fails.
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Task<TopicsSubscriber> topics = messaging.topicsSubscriberTask;
        try {
            // With the installation id disabled, deleteToken fails with a message starting API
            // disabled.
            messaging.metadata.installationIdDisabled = true;
            // A failed subscriber task makes subscribe fail with that IOException's message.
            messaging.topicsSubscriberTask = Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
            JSONObject deleted = reply(activity, "deleteToken");
            assertEquals("MESSAGING_ERROR", errorCode(deleted));
            assertTrue(deleted.getJSONObject("error").getString("message").startsWith("API disabled"));
            JSONObject subscribed = reply(activity, "subscribeToTopic?topic=news");
            assertEquals("SERVICE_NOT_AVAILABLE", subscribed.getJSONObject("error").getString("message"));
            // The failed subscription leaves the local topic list empty, because TopicListener
            // returns before updating it.
            assertEquals(0, reply(activity, "getSubscribedTopics").getJSONArray("topics").length());
        } finally {
            messaging.metadata.installationIdDisabled = false;
            messaging.topicsSubscriberTask = topics;
        }
    }

    /**
     * Receives a message with an id, a title and a body through the service, as Firebase would.
     */
    private void receive(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", id);
        bundle.putString("title", "Hi");
        bundle.putString("body", "Hello");
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void newTokenReachesTokenRefreshedListener() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        route(activity, "tokenRefreshed/addListener?listenerId=onToken");
        service.onNewToken("t2");
        // With a listener already registered, the token goes out at once as the only script.
        assertEquals(List.of("if (typeof onToken === 'function') onToken({\"token\":\"t2\"});"), activity.scripts);
    }

    @Test
    public void receivedMessageReachesListenerAndIsShown() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        route(activity, "notificationReceived/addListener?listenerId=onMessage");
        receive("1");
        receive("2");
        // Two messages give two scripts, and the message id is not part of the data sent to the
        // listener.
        assertEquals(2, activity.scripts.size());
        assertTrue(activity.scripts.get(0).contains("onMessage({\"body\":\"Hello\",\"title\":\"Hi\"})"));
        // Ids 1 and 2 hash to 49 and 50, so both notifications stay, on the default channel.
        assertEquals(2, BridgeExample.notifications().getAllNotifications().size());
        assertEquals("default", BridgeExample.notifications().getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void noNotificationInForegroundWhenTurnedOff() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        route(activity, "setForegroundNotificationsEnabled?enabled=false");
        // Window focus puts the page in the foreground, where the turned-off setting suppresses
        // the notification.
        activity.onWindowFocusChanged(true);
        receive("1");
        assertEquals(0, BridgeExample.notifications().getAllNotifications().size());
    }

    @Test
    public void tappedNotificationReachesOpenedListenerRegisteredAfterLaunch() throws Exception {
        BridgeExample.start(true);
        // The message arrives while no notification_opened listener exists.
        receive("1");
        var intent = shadowOf(BridgeExample.notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        // A tap is simulated by launching MainActivity with the notification's saved intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        route(activity, "notificationOpened/addListener?listenerId=onOpen");
        // The opened event was held until the listener came, and it carries the message id from
        // the intent's extras.
        assertTrue(activity.scripts.get(0).contains("onOpen({\"body\":\"Hello\",\"title\":\"Hi\",\"google.message_id\":\"1\"})"));
    }

    @Test
    public void destroyedPageIsForgottenWhileItsMessageWaits() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        route(activity, "tokenRefreshed/addListener?listenerId=onToken");
        // onDestroy on the plug-in drops the page, so the refreshed token is held.
        AppContainer.of(activity).plugins.get(0).onDestroy(activity);
        service.onNewToken("t2");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new page gets nothing until it registers its listener.
        assertEquals(List.of(), next.scripts);
        route(next, "tokenRefreshed/addListener?listenerId=onToken");
        // Registering delivers the held token exactly once.
        assertEquals(1, next.scripts.size());
    }

    @Test
    public void removedListenerGetsNothing() throws Exception {
        MainActivity activity = BridgeExample.start(true);
        route(activity, "tokenRefreshed/addListener?listenerId=onToken");
        // removeListener drops the id, so the later token reaches no one.
        route(activity, "removeListener?listenerId=onToken");
        service.onNewToken("t2");
        assertEquals(List.of(), activity.scripts);
    }
}
