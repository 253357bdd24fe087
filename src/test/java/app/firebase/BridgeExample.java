/*
 * Drives the host and the plug-in under Robolectric from the command line. The calls property
 * lists URLs separated by whitespace. Plain URLs are routed like page requests through call, and
 * URLs starting with @ play Firebase's side by calling the service or tapping a posted
 * notification. After each URL, the scripts it caused are printed. The tests reuse start and call
 * as helpers.
 */
package app.firebase;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import co.median.android.MainActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import plugins.AppContainer;

// The start, as the README says: the host's part under Robolectric, for the URLs of -Dcalls.
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = start(true);
        // Permission requests are granted unless allow is exactly false.
        boolean allow = !"false".equals(System.getProperty("allow"));
        // Example: -Dcalls="register @newToken?token=t2" gives two entries. An unset property
        // gives one empty string, which is skipped below.
        for (String url : System.getProperty("calls", "").trim().split("\\s+")) {
            if (url.isEmpty()) {
                continue;
            }
            System.out.println(url);
            if (!url.startsWith("@")) {
                call(activity, url, allow).forEach(script -> System.out.println("  " + script));
                continue;
            }
            // Firebase's part, through the service as Firebase creates it, or the user's tap.
            Uri event = Uri.parse(url.substring(1));
            MessagingService service = Robolectric.setupService(MessagingService.class);
            // Remembers the script count so that only this event's scripts are printed.
            int before = activity.scripts.size();
            switch (event.getPath()) {
                case "newToken" -> service.onNewToken(event.getQueryParameter("token"));
                case "message" -> {
                    Bundle bundle = new Bundle();
                    // Every query parameter becomes a message field, so a later tap needs
                    // google.message_id set here to find its notification.
                    event.getQueryParameterNames().forEach(name -> bundle.putString(name, event.getQueryParameter(name)));
                    service.onMessageReceived(new RemoteMessage(bundle));
                    System.out.println("  notifications shown: " + notifications().getAllNotifications().size());
                }
                case "tap" -> {
                    // Needs an id parameter. The matching notification's saved intent launches a
                    // new MainActivity, and all of that activity's scripts are printed.
                    for (var notification : notifications().getAllNotifications()) {
                        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
                        if (event.getQueryParameter("id").equals(intent.getStringExtra("google.message_id"))) {
                            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
                            before = 0;
                        }
                    }
                }
                // Any other event path fails the run.
                default -> throw new IllegalArgumentException(url);
            }
            activity.scripts.subList(before, activity.scripts.size()).forEach(script -> System.out.println("  " + script));
        }
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    // At app start the host loads the plug-in, with messaging enabled or not, then starts its page.
    // As on Android 13, the app's notifications are off until the permission is granted.
    static MainActivity start(boolean enabled) {
        Application application = RuntimeEnvironment.getApplication();
        notifications().setNotificationsEnabled(false);
        AppContainer container = AppContainer.of(application);
        container.messagingConfig.enabled = enabled;
        FirebaseMessagingPlugin plugin = new FirebaseMessagingPlugin();
        // The plug-in must be in the container's list before any event arrives, because
        // MessagingService finds its controller by scanning that list.
        container.plugins.add(plugin);
        plugin.onAppStart(() -> application);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Routes the URL, answers its permission request as the user and Android 13 would, and returns
    // the scripts it caused once a reply has come or a second has passed.
    static List<String> call(MainActivity activity, String url, boolean allow) throws Exception {
        int before = activity.scripts.size();
        // The last request is compared by reference afterwards to tell whether this URL asked for
        // a permission.
        var lastRequest = shadowOf(activity).getLastRequestedPermission();
        activity.route("app://firebaseMessaging/" + url);
        var request = shadowOf(activity).getLastRequestedPermission();
        if (request != lastRequest) {
            var application = shadowOf(activity.getApplication());
            if (allow) {
                application.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                application.denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            }
            // Sets the notifications flag along with the permission, because isAllowed checks the
            // flag.
            notifications().setNotificationsEnabled(allow);
            // Delivers the answer through the activity with the request's own code, as Android
            // would.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        long deadline = System.currentTimeMillis() + 1000;
        // Idles the main looper every 10 ms so that posted UI-thread callbacks run. It returns as
        // soon as any new script appears, or after one second.
        while (activity.scripts.size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Copied, because subList is a view of the activity's live list.
        return new ArrayList<>(activity.scripts.subList(before, activity.scripts.size()));
    }
}
