/*
 * Runs once the Firebase TopicsSubscriber is ready: id 1 subscribes and id 2 unsubscribes. It
 * returns that call's task, so the chain completes with it.
 */
package topics;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.TopicsSubscriber;

public final class TopicOperation implements SuccessContinuation<TopicsSubscriber, Void> {
    private final String topic;
    private final int id;

    public TopicOperation(String topic, int id) {
        this.topic = topic;
        this.id = id;
    }

    @Override
    public Task<Void> then(TopicsSubscriber subscriber) {
        // A failed subscriber task never reaches this method, so its exception passes straight to
        // the chained task. An unknown id throws, which also fails the chained task.
        return switch (id) {
            case 1 -> subscriber.subscribe(topic);
            case 2 -> subscriber.unsubscribe(topic);
            default -> throw new IllegalStateException("unknown topic operation " + id);
        };
    }
}
