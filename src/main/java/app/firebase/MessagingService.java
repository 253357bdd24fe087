/*
 * Receives Firebase's token refreshes and incoming messages and hands them to the running
 * plug-in's controller as token_refreshed and notification_received events. For a received message
 * it also posts a system notification on the default channel, unless the app is in the foreground
 * with foreground notifications turned off. The notification's tap intent carries the message id
 * and data back into MessagingController.handleIntent.
 */
package app.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import co.median.android.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import plugins.AppContainer;
import plugins.PluginBase;

// Firebase starts this service (the manifest declares it) with a new token or a received message.
public final class MessagingService extends FirebaseMessagingService {
    // The controller that onAppStart created; null while messaging is disabled.
    private MessagingController controller() {
        // Scans the app's plug-ins for the first FirebaseMessagingPlugin and returns its
        // controller field.
        for (PluginBase plugin : AppContainer.of(this).plugins) {
            if (plugin instanceof FirebaseMessagingPlugin messaging) {
                return messaging.plugin;
            }
        }
        return null;
    }

    @Override
    public void onNewToken(String token) {
        MessagingController controller = controller();
        // With messaging disabled the token is dropped, not held.
        if (controller != null) {
            controller.sendMessage("token_refreshed", new JSONObject(Map.of("token", token)));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MessagingController controller = controller();
        if (controller == null) {
            return;
        }
        Map<String, String> data = message.getData();
        // Listeners get the message before the foreground check, so even a suppressed notification
        // still reaches the page.
        controller.sendMessage("notification_received", new JSONObject(data));
        // The preference defaults to true when unset, so notifications show unless the page has
        // turned them off.
        if (controller.foreground && !MessagingController.preferences(this).getBoolean("foreground_notifications_enabled", true)) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created once, by the first message that finds it missing.
        if (manager.getNotificationChannel("default") == null) {
            manager.createNotificationChannel(new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_HIGH));
        }
        // A tap opens MainActivity with the message as extras, which handleIntent reads.
        Intent open = new Intent(this, MainActivity.class).putExtra("google.message_id", message.getMessageId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each data entry becomes a string extra, which handleIntent later copies back into the
        // opened event.
        data.forEach(open::putExtra);
        // The notification id and the PendingIntent request code both come from the message id:
        // "1" gives 49 and "2" gives 50, so different messages show separately. A repeated id
        // replaces its notification, FLAG_UPDATE_CURRENT refreshes its extras, and a null id gives
        // 0.
        int id = Objects.hashCode(message.getMessageId());
        // Android requires a mutability flag on PendingIntents for apps targeting Android 12 or
        // later. setAutoCancel removes the notification when it is tapped.
        manager.notify(id, new Notification.Builder(this, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build());
    }
}
