// Stand-in for Firebase messaging's topics client and server in one: the topics this device is
// subscribed to.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TopicsSubscriber {
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    public Task<Void> subscribe(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
