// Stand-in for the host shell's page: it runs plug-ins' JavaScript replies in the web view.
package plugins;

public interface CallbackHost {
    void runJavascript(String script);
}
