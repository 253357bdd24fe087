// Stand-in for the host shell's plug-in base class: the hooks that the host calls on each plug-in
// it loaded, doing nothing until a plug-in overrides them.
package plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.median.android.MainActivity;

import org.json.JSONObject;

public abstract class PluginBase {
    public void onAppStart(PluginContext pluginContext) {
    }

    public void onCreate(MainActivity mainActivity) {
    }

    public void onNewIntent(MainActivity mainActivity, Intent intent) {
    }

    public void onResume(MainActivity mainActivity) {
    }

    public void onDestroy(MainActivity mainActivity) {
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    // True claims the URL; false leaves it to the other plug-ins and the web view.
    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject params) {
        return false;
    }
}
