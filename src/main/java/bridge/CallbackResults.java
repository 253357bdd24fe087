/*
 * Builds the JSON replies for the page and the JavaScript that delivers them.
 */
package bridge;

import java.util.Map;

import org.json.JSONObject;

public final class CallbackResults {
    // JavaScript that calls the page's function of that name with the JSON, when it is a function.
    public static String createCallbackScript(String name, JSONObject json) {
        // Example: name cb with {"success":true} gives if (typeof cb === 'function')
        // cb({"success":true}); so a page without that function does nothing instead of raising an
        // error.
        return "if (typeof " + name + " === 'function') " + name + "(" + json + ");";
    }

    public static JSONObject errorResult(int code) {
        return errorResult(code, null);
    }

    // {"success":false,"error":{"code":...,"message":...}}; a null message gives the code's own.
    public static JSONObject errorResult(int code, String message) {
        // Each code maps to a fixed error name and default text. Any code outside 9 to 15 throws
        // IllegalArgumentException.
        String[] error = switch (code) {
            case 9 -> new String[]{"INVALID_CHANNEL_ID", "id is required"};
            case 10 -> new String[]{"DEFAULT_CHANNEL", "the default channel can't be deleted"};
            case 11 -> new String[]{"NOT_ENABLED", "messaging is not enabled"};
            case 12 -> new String[]{"UNKNOWN_METHOD", "unknown method"};
            case 13 -> new String[]{"PERMISSION_DENIED", "notification permission is denied"};
            case 14 -> new String[]{"INVALID_TOPIC", "topic must match [a-zA-Z0-9-_.~%]{1,900}"};
            case 15 -> new String[]{"MESSAGING_ERROR", "the messaging call failed"};
            default -> throw new IllegalArgumentException("unknown error code " + code);
        };
        // Map.of rejects null values, so a null message is replaced before the map is built. For
        // example, errorResult(13) gives code PERMISSION_DENIED with message notification
        // permission is denied.
        return new JSONObject(Map.of("success", false,
                "error", Map.of("code", error[0], "message", message != null ? message : error[1])));
    }
}
