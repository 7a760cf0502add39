/*
 * Static wrappers for platform calls added in API 26: sRGB ColorSpace lookup,
 * startForegroundService and autofill importance. Callers guard them with a version check, as
 * WordInputClickListener does before calling startWordService.
 */
package app.bubble;

import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.View;

import app.ui.HostView;
import ru.alraro.app.MainActivity;
import ru.alraro.app.WordInputActivity;

public abstract class UiHelpers {
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void startMainService(MainActivity mainActivity, Intent intent) {
        mainActivity.startForegroundService(intent);
    }

    public static void startWordService(WordInputActivity wordInputActivity, Intent intent) {
        wordInputActivity.startForegroundService(intent);
    }

    public static void markImportantForAutofill(HostView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
