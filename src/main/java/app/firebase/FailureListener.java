/*
 * Reports a failed Play services task to the page. With id 1 it answers the callback with error
 * 15, MESSAGING_ERROR, carrying the exception's text, and any other id answers nothing.
 */
package app.firebase;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;

final class FailureListener implements OnFailureListener {
    private final Activity activity;
    private final String callback;
    private final int id;

    FailureListener(Activity activity, String callback, int id) {
        this.activity = activity;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onFailure(Exception exception) {
        // A null exception message makes CallbackResults.errorResult use the code's own default
        // text.
        switch (id) {
            // Answers an error with the exception's message.
            case 1 -> PluginCallbacks.sendErrorMessage(activity, callback, 15, exception.getMessage());
        }
    }
}
