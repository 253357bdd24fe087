// Stand-in for the host shell's per-application state: its app settings and loaded plug-ins.
package plugins;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class AppContainer {
    private static final Map<Context, AppContainer> containers = new WeakHashMap<>();

    // The host asks for the notification permission at most once per app run.
    public boolean permissionRequested;
    // The app's "services.firebaseMessaging" settings; both stay false until the host sets them.
    public final MessagingConfig messagingConfig = new MessagingConfig();
    public final List<PluginBase> plugins = new ArrayList<>();

    // One container per application.
    public static synchronized AppContainer of(Context context) {
        return containers.computeIfAbsent(context.getApplicationContext(), key -> new AppContainer());
    }

    public static final class MessagingConfig {
        public boolean enabled;
        public boolean autoInit;
    }
}
