// Stand-in for Firebase messaging, client and server in one (the real class needs Google's servers
// and lacks the members called here): it issues this device's token and keeps its topics.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public final Metadata d = new Metadata();
    // The topics client, once it is ready.
    public Task<TopicsSubscriber> i = Tasks.forResult(new TopicsSubscriber());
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
    public synchronized String g() {
        return token;
    }

    // Deletes the token at Firebase; the next getToken issues a new one.
    public synchronized void deleteTokenBlocking() {
        token = null;
    }

    public static final class Metadata {
        // Set when the app's manifest disables the installation-id API.
        public boolean installationIdDisabled;

        public boolean h() {
            return installationIdDisabled;
        }
    }
}
