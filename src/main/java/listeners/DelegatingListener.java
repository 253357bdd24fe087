/*
 * Adapts an activity-result callback and a Play services success listener to a target chosen by
 * id. Id 8 passes a permission result to the controller, and id 9 passes a result to a
 * MessagingCallback. The target's type must match its id, or the cast fails.
 */
package listeners;

import androidx.activity.result.ActivityResultCallback;

import app.firebase.MessagingCallback;
import app.firebase.MessagingController;

import com.google.android.gms.tasks.OnSuccessListener;

public final class DelegatingListener implements ActivityResultCallback<Boolean>, OnSuccessListener<Object> {
    private final int id;
    private final Object target;

    public DelegatingListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void onActivityResult(Boolean result) {
        // Shares the id switch with onSuccess, and any other id does nothing.
        onSuccess(result);
    }

    @Override
    public void onSuccess(Object result) {
        switch (id) {
            // The permission result, to the controller.
            case 8 -> ((MessagingController) target).onPermissionResult((Boolean) result);
            // The deleted token, to the MessagingCallback.
            case 9 -> ((MessagingCallback) target).onResult(result);
        }
    }
}
