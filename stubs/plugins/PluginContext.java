// Stand-in for the host shell's context handed to plug-ins at app start.
package plugins;

import android.content.Context;

public interface PluginContext {
    Context getApplicationContext();
}
