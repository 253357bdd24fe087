/*
 * A Runnable posted to the UI thread that runs a callback script in the page. The activity must be
 * a CallbackHost.
 */
package bridge;

import android.app.Activity;

import plugins.CallbackHost;

public final class CallbackRunner implements Runnable {
    private final Activity activity;
    private final String script;
    private final int id;

    public CallbackRunner(Activity activity, String script, int id) {
        this.activity = activity;
        this.script = script;
        this.id = id;
    }

    @Override
    public void run() {
        // Ids other than 1 do nothing.
        switch (id) {
            // Runs the script in the page.
            case 1 -> ((CallbackHost) activity).runJavascript(script);
        }
    }
}
