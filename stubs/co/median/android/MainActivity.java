// Stand-in for the host shell's main activity: it hands its lifecycle and bridge URLs to its
// plug-ins, runs their permission requests and keeps the scripts they run, in order.
package co.median.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import plugins.AppContainer;
import plugins.CallbackHost;
import plugins.PluginBase;

public class MainActivity extends Activity implements CallbackHost {
    public final List<String> scripts = new ArrayList<>();
    private ActivityResultCallback<Boolean> permissionCallback;

    private void forEachPlugin(Consumer<PluginBase> hook) {
        AppContainer.of(this).plugins.forEach(hook);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forEachPlugin(plugin -> plugin.onCreate(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forEachPlugin(plugin -> plugin.onNewIntent(this, intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        forEachPlugin(plugin -> plugin.onResume(this));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        forEachPlugin(plugin -> plugin.onWindowFocusChanged(this, hasFocus));
    }

    @Override
    protected void onDestroy() {
        forEachPlugin(plugin -> plugin.onDestroy(this));
        super.onDestroy();
    }

    // Only one permission contract is served.
    public <I> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, Boolean> contract, ActivityResultCallback<Boolean> callback) {
        // Each call replaces the stored callback, and the contract is ignored, so every launcher
        // reports to the last callback registered; androidx's registerForActivityResult keeps a
        // separate callback for each launcher.
        permissionCallback = callback;
        return new ActivityResultLauncher<>() {
            @Override
            public void launch(I permission) {
                requestPermissions(new String[]{(String) permission}, 1);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionCallback.onActivityResult(
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    // A bridge URL goes to the plug-ins, with its query as params, until one claims it.
    public boolean route(String url) throws JSONException {
        Uri uri = Uri.parse(url);
        JSONObject params = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        for (PluginBase plugin : AppContainer.of(this).plugins) {
            if (plugin.shouldOverrideUrlLoading(this, uri, params)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void runJavascript(String script) {
        scripts.add(script);
    }
}
