/*
 * One listener class serves several buttons of WordInputActivity, and the action code fixed at
 * construction picks the handler. The handlers send submit commands, reset the result view to an
 * empty form, start a background translation, launch speech recognition, toggle and save the
 * speech language, or start the listening bubble after permission checks. They read and write the
 * activity's views and fields directly. Those lateinit views must be set up before any click
 * arrives, or Kotlin's uninitialized-property exception is thrown.
 */
package app.bubble;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;
import android.widget.TextView;

import kotlin.text.StringsKt;
import ru.alraro.app.ListenBubbleService;
import ru.alraro.app.WordInputActivity;

public final class WordInputClickListener implements View.OnClickListener {
    public final int action;
    public final WordInputActivity activity;

    public WordInputClickListener(WordInputActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        WordInputActivity w = this.activity;
        int action = this.action;
        // Codes 1 and 2 run identical code. Code 8 and every other unlisted value fall to the
        // default branch.
        switch (action) {
            case 0: {
                w.submit("listen");
                break;
            }
            // Hides the result and shows the form again with an empty, focused input, ready for
            // the next word.
            case 1: {
                View resultBox = w.resultBox;
                if (resultBox == null) { Intrinsics.throwUninitializedPropertyAccessException("resultBox"); throw null; }
                resultBox.setVisibility(View.GONE);
                View formBox = w.formBox;
                if (formBox == null) { Intrinsics.throwUninitializedPropertyAccessException("formBox"); throw null; }
                formBox.setVisibility(View.VISIBLE);
                TextView input = w.input;
                if (input == null) { Intrinsics.throwUninitializedPropertyAccessException("input"); throw null; }
                input.setText("");
                TextView inp = w.input;
                if (inp == null) { Intrinsics.throwUninitializedPropertyAccessException("input"); throw null; }
                inp.requestFocus();
                break;
            }
            case 2: {
                View resultBox = w.resultBox;
                if (resultBox == null) { Intrinsics.throwUninitializedPropertyAccessException("resultBox"); throw null; }
                resultBox.setVisibility(View.GONE);
                View formBox = w.formBox;
                if (formBox == null) { Intrinsics.throwUninitializedPropertyAccessException("formBox"); throw null; }
                formBox.setVisibility(View.VISIBLE);
                TextView input = w.input;
                if (input == null) { Intrinsics.throwUninitializedPropertyAccessException("input"); throw null; }
                input.setText("");
                TextView inp = w.input;
                if (inp == null) { Intrinsics.throwUninitializedPropertyAccessException("input"); throw null; }
                inp.requestFocus();
                break;
            }
            case 3: {
                // Relies on lastWord, which case 5 sets before it starts a translation.
                w.submit("add:" + w.lastWord);
                break;
            }
            case 4: {
                w.translate();
                break;
            }
            case 5: {
                TextView input = w.input;
                if (input == null) { Intrinsics.throwUninitializedPropertyAccessException("input"); throw null; }
                // Trims the input and caps it at 600 characters. For example, "  cat  " becomes
                // "cat".
                String clean = StringsKt.trim((CharSequence) input.getText().toString()).toString();
                String wordStr = StringsKt.take(clean, 600);
                // Empty input sends nothing and only returns focus to the field.
                if (wordStr.length() == 0) {
                    TextView inp = w.input;
                    if (inp == null) { Intrinsics.throwUninitializedPropertyAccessException("input"); throw null; }
                    inp.requestFocus();
                } else {
                    // Stored so that case 3 can later add the same word.
                    w.lastWord = wordStr;
                    TextView trBtn = w.translationView;
                    if (trBtn == null) { Intrinsics.throwUninitializedPropertyAccessException("tr"); throw null; }
                    // Disables the translation view and shows a status text, then runs
                    // WordSubmitTask with code 1 on a new thread.
                    trBtn.setEnabled(false);
                    TextView trLabel = w.translationView;
                    if (trLabel == null) { Intrinsics.throwUninitializedPropertyAccessException("tr"); throw null; }
                    trLabel.setText("\u041f\u0435\u0440\u0435\u0432\u043e\u0436\u0443\u2026");
                    new Thread(new WordSubmitTask(w, wordStr, 1)).start();
                }
                break;
            }
            case 6: {
                try {
                    // Uses the RecognizerIntent action and extras as raw strings. The language tag
                    // follows speechRu, and the result returns to the activity under
                    // speechRequestCode.
                    Intent i = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    i.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    String lang = w.speechRu ? "ru-RU" : "en-US";
                    i.putExtra("android.speech.extra.LANGUAGE", lang);
                    String prompt = w.speechRu ? "\u0421\u043a\u0430\u0436\u0438 \u0441\u043b\u043e\u0432\u043e \u0438\u043b\u0438 \u0444\u0440\u0430\u0437\u0443 \u043f\u043e-\u0440\u0443\u0441\u0441\u043a\u0438"
                                              : "\u0421\u043a\u0430\u0436\u0438 \u0441\u043b\u043e\u0432\u043e \u0438\u043b\u0438 \u0444\u0440\u0430\u0437\u0443 \u043f\u043e-\u0430\u043d\u0433\u043b\u0438\u0439\u0441\u043a\u0438";
                    i.putExtra("android.speech.extra.PROMPT", prompt);
                    w.startActivityForResult(i, w.speechRequestCode);
                } catch (Exception ex) {
                    Toast.makeText(w, "\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0439 \u0432\u0432\u043e\u0434 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u2014 \u0432\u0432\u0435\u0434\u0438 \u0432\u0440\u0443\u0447\u043d\u0443\u044e", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 7: {
                // Flips the language and updates the button label to "RU" or "EN" to match.
                w.speechRu = !w.speechRu;
                TextView lb = w.langButton;
                if (lb == null) { Intrinsics.throwUninitializedPropertyAccessException("langBtn"); throw null; }
                String lt = w.speechRu ? "RU" : "EN";
                lb.setText(lt);
                // The choice is saved so it carries over to later
                // launches.
                SharedPreferences prefs = w.getSharedPreferences("eb_prefs", Context.MODE_PRIVATE);
                // apply writes the preference asynchronously without blocking the click.
                prefs.edit().putBoolean("eb_speech_ru", w.speechRu).apply();
                break;
            }
            default: {
                // The bubble needs overlay permission. Without it the settings screen opens
                // in a new task and this activity finishes, so the user
                // has to tap again after granting it.
                if (!Settings.canDrawOverlays(w)) {
                    Toast.makeText(w, "\u0420\u0430\u0437\u0440\u0435\u0448\u0438 \u00ab\u043f\u043e\u0432\u0435\u0440\u0445 \u0434\u0440\u0443\u0433\u0438\u0445 \u043e\u043a\u043e\u043d\u00bb \u0438 \u043d\u0430\u0436\u043c\u0438 \u00ab\u0421\u043a\u0430\u0437\u0430\u0442\u044c \u0444\u0440\u0430\u0437\u0443\u00bb \u0435\u0449\u0451 \u0440\u0430\u0437", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + w.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    w.startActivity(intent);
                    w.finish();
                } else {
                    // Reached only once the overlay permission is already granted.
                    int permGranted = w.checkSelfPermission("android.permission.RECORD_AUDIO");
                    // Unless it is granted, the permission is requested and the
                    // activity stays open to receive the result.
                    if (permGranted != PackageManager.PERMISSION_GRANTED) {
                        String perm = "android.permission.RECORD_AUDIO";
                        // This path does not start the service. The grant result goes to the
                        // activity under permissionRequestCode.
                        w.requestPermissions(new String[]{perm}, w.permissionRequestCode);
                    } else {
                        Intent intent = new Intent(w, ListenBubbleService.class);
                        // startForegroundService exists only from API 26 (O). Earlier releases use
                        // plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            UiHelpers.startWordService(w, intent);
                        } else {
                            w.startService(intent);
                        }
                        // Finishes once the service is started, so only the overlay remains on
                        // screen.
                        w.finish();
                    }
                }
                break;
            }
        }
    }
}
