// Stand-in for Firebase messaging, client and server in one (the real class needs Google's servers
// and hides the members called here): it issues this device's token and keeps its topics.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public final Metadata metadata = new Metadata();
    public Task<TopicsSubscriber> topicsSubscriberTask = Tasks.forResult(new TopicsSubscriber());
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    // Issues a new token when the device has none.
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    // The current token, or null when there is none.
    public synchronized String getTokenWithoutTriggeringSync() {
        return token;
    }

    // Deletes the token at Firebase; the next getToken issues a new one.
    public synchronized void deleteTokenBlocking() {
        token = null;
    }

    public static final class Metadata {
        // Set when the app's manifest disables the installation-id API.
        public boolean installationIdDisabled;

        public boolean isInstallationIdDisabled() {
            return installationIdDisabled;
        }
    }
}
