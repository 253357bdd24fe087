package app.firebase;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import co.median.android.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugins.AppContainer;

/**
 * The start: the host's part, under Robolectric. It turns messaging on, loads and starts the
 * plug-in, starts MainActivity, routes each bridge URL of -Dcalls (space-separated, each the path
 * and query on the host firebaseMessaging), answers a permission request as the user would (allow,
 * or deny with -Dallow=false), and prints each URL with the scripts it caused.
 * mvn test -Dtest=BridgeExample -Dcalls="getToken?callback=cb"
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = start(true);
        boolean allow = !"false".equals(System.getProperty("allow"));
        for (String url : System.getProperty("calls", "").trim().split("\\s+")) {
            if (url.isEmpty()) {
                continue;
            }
            System.out.println(url);
            for (String script : call(activity, url, allow)) {
                System.out.println("  " + script);
            }
        }
    }

    // At app start the host loads the plug-in, with messaging enabled or not, then starts its page.
    // As on Android 13, the app's notifications are off until the permission is granted.
    static MainActivity start(boolean enabled) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        AppContainer container = AppContainer.of(application);
        container.messagingConfig.enabled = enabled;
        FirebaseMessagingPlugin plugin = new FirebaseMessagingPlugin();
        container.plugins.add(plugin);
        plugin.onAppStart(() -> application);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Routes the URL, answers a permission request that it caused as the user and Android 13 would
    // (the permission and the app's notifications both on, or both off), and returns the scripts
    // that it caused once a reply has come or a second has passed.
    static List<String> call(MainActivity activity, String url, boolean allow) throws Exception {
        int before = activity.scripts.size();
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
            shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(allow);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        long deadline = System.currentTimeMillis() + 1000;
        while (activity.scripts.size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new ArrayList<>(activity.scripts.subList(before, activity.scripts.size()));
    }
}
