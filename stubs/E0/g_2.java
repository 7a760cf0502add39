// Stand-in for the Flutter engine's error reporting (the engine is the host).
package E0;

import android.util.Log;

/**
 * i() logs a bridge error.
 */
public final class g_2 {
    public static void i(String code, String message, Object details) {
        Log.e("WebViewBridge", code + ": " + message + " " + details);
    }
}
