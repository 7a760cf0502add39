/*
 * Moves a floating overlay label when it is dragged and runs a tap action when it is released
 * without a drag. The mode value picks the behaviour. Mode 0 treats the service as a BubbleService
 * and opens WordInputActivity. Any other mode treats it as a ListenBubbleService and toggles
 * microphone recording. The Ref holders for the start position, the touch-down point and the drag
 * flag live outside this class and persist between events. Each gesture must therefore begin with
 * ACTION_DOWN so that MOVE and UP work from fresh values.
 */
package app.bubble;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.callbacks.DispatchRunnable;
import app.media.RecorderFactory;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import ru.alraro.app.BubbleService;
import ru.alraro.app.ListenBubbleService;
import ru.alraro.app.WordInputActivity;

public final class BubbleTouchListener implements View.OnTouchListener {
    /**
     * 0 selects the BubbleService branch and every other value selects the ListenBubbleService
     * branch. The service field must be of the matching class, or the cast in onTouch throws
     * ClassCastException.
     */
    public final int mode;
    /**
     * Layout x captured at ACTION_DOWN. MOVE applies the whole finger offset to this fixed start
     * instead of to the current position, so small per-event errors do not add up.
     */
    public final Ref.IntRef initialX;
    public final WindowManager.LayoutParams layoutParams;
    public final Ref.IntRef initialY;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN. Every MOVE measures its offset from
     * this point.
     */
    public final Ref.FloatRef touchDownX;
    public final Ref.FloatRef touchDownY;
    /**
     * Cleared on each DOWN and set once the finger travels past the threshold. UP reads it to tell
     * a tap from a drag.
     */
    public final Ref.BooleanRef dragState;
    public final Service service;
    /**
     * View passed to updateViewLayout. layoutParams must be the params this view was added to the
     * window with.
     */
    public final TextView label;

    public BubbleTouchListener(Ref.IntRef initialX, 
            WindowManager.LayoutParams layoutParams, 
            Ref.IntRef initialY, 
            Ref.FloatRef touchDownX, 
            Ref.FloatRef touchDownY, 
            Ref.BooleanRef dragState, 
            Service service, 
            TextView label, 
            int mode
    ) {
        this.mode = mode;
        this.initialX = initialX;
        this.layoutParams = layoutParams;
        this.initialY = initialY;
        this.touchDownX = touchDownX;
        this.touchDownY = touchDownY;
        this.dragState = dragState;
        this.service = service;
        this.label = label;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Stays true for DOWN, MOVE and UP. Any other action, such as ACTION_CANCEL, returns false
        // and is not consumed.
        boolean consumed = true;
        switch (mode) {
            case 0: {
                BubbleService svc = (BubbleService) service;
                int eventAction = event.getAction();
                if (eventAction != MotionEvent.ACTION_DOWN) {
                    if (eventAction != MotionEvent.ACTION_UP) {
                        if (eventAction != MotionEvent.ACTION_MOVE) {
                            consumed = false;
                        } else {
                            // If dpToPx(6) returns 18, a 10 px wobble still counts as a tap, while
                            // a 20 px shift on either axis makes it a drag.
                            if (Math.abs(event.getRawX() - touchDownX.element) > svc.dpToPx(6) || 
                                Math.abs(event.getRawY() - touchDownY.element) > svc.dpToPx(6)) {
                                // The flag is never reset during MOVE, so a finger that returns to
                                // its start point still counts as a drag until the next DOWN.
                                dragState.element = true;
                            }
                            // Example: with initial x 100, touch-down raw x 500 and current raw x
                            // 540, x becomes 100 + 40 = 140.
                            layoutParams.x = initialX.element + (int) (event.getRawX() - touchDownX.element);
                            layoutParams.y = initialY.element + (int) (event.getRawY() - touchDownY.element);
                            ViewManager wm = svc.wm;
                            if (wm == null) {
                                // wm is a Kotlin lateinit property, so the window manager must be
                                // assigned before any touch reaches this listener.
                                Intrinsics.throwUninitializedPropertyAccessException("wm");
                                throw null;
                            }
                            wm.updateViewLayout(label, layoutParams);
                        }
                    } else if (!dragState.element) {
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a Service context rather than from an activity.
                        Intent intent = new Intent(svc, WordInputActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        svc.startActivity(intent);
                    }
                } else {
                    // Snapshots the start of the gesture. Both MOVE and UP depend on these values.
                    initialX.element = layoutParams.x;
                    initialY.element = layoutParams.y;
                    touchDownX.element = event.getRawX();
                    touchDownY.element = event.getRawY();
                    dragState.element = false;
                }
                break;
            }
            default: {
                ListenBubbleService svc = (ListenBubbleService) service;
                int eventAction = event.getAction();
                if (eventAction != MotionEvent.ACTION_DOWN) {
                    if (eventAction != MotionEvent.ACTION_UP) {
                        if (eventAction != MotionEvent.ACTION_MOVE) {
                            consumed = false;
                        } else {
                            if (Math.abs(event.getRawX() - touchDownX.element) > svc.dpToPx(6) || 
                                Math.abs(event.getRawY() - touchDownY.element) > svc.dpToPx(6)) {
                                dragState.element = true;
                            }
                            // The horizontal offset is subtracted here. Starting from x 100, a
                            // finger moving 40 px right gives x 60, so x grows as the finger moves
                            // left.
                            layoutParams.x = initialX.element - (int) (event.getRawX() - touchDownX.element);
                            layoutParams.y = initialY.element + (int) (event.getRawY() - touchDownY.element);
                            ViewManager wm = svc.wm;
                            if (wm == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("wm");
                                throw null;
                            }
                            wm.updateViewLayout(label, layoutParams);
                        }
                    } else if (!dragState.element) {
                        // A state of 0 starts recording and 1 stops it. Any other value, such as 2
                        // after a stop, makes the tap do nothing.
                        int state = svc.recordingState;
                        if (state != 0) {
                            if (state == 1) {
                                // Set to 2 before the teardown, so further taps are ignored while
                                // the recorded file is handed off.
                                svc.recordingState = 2;
                                int colorPressed = svc.recordingColor;
                                TextView bubble = svc.bubbleView;
                                if (bubble != null) {
                                    bubble.setText("\u23f3");
                                    Drawable background = bubble.getBackground();
                                    GradientDrawable grad = null;
                                    if (background instanceof GradientDrawable) {
                                        grad = (GradientDrawable) background;
                                    }
                                    if (grad != null) {
                                        grad.setColor(colorPressed);
                                    }
                                }
                                // The field is cleared before stop and release, so the service no
                                // longer holds a recorder that is being torn down.
                                MediaRecorder recorder = svc.recorder;
                                svc.recorder = null;
                                if (recorder != null) {
                                    // MediaRecorder.stop can throw, for example when little or no
                                    // audio was captured. The error is swallowed so that release
                                    // still runs.
                                    try {
                                        recorder.stop();
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (recorder != null) {
                                    try {
                                        recorder.release();
                                    } catch (Exception ignored) {
                                    }
                                }
                                File file = svc.outputFile;
                                Context context = svc.getApplicationContext();
                                // Passes the recorded file and the application context to a
                                // DispatchRunnable with code 3, and runs it on a new thread off
                                // the UI thread.
                                new Thread(new DispatchRunnable(file, context, svc, 3)).start();
                            }
                        } else {
                            MediaRecorder r = null;
                            try {
                                File cacheDir = svc.getCacheDir();
                                // Uses a fixed name in the cache directory, so each recording
                                // replaces the previous one. Any old file is deleted first.
                                File file = new File(cacheDir, "eb_listen.m4a");
                                if (file.exists()) {
                                    file.delete();
                                }
                                svc.outputFile = file;
                                // On API 31 and above the recorder comes from RecorderFactory.
                                // Older releases use the no-argument constructor.
                                r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 
                                    RecorderFactory.create(svc) : new MediaRecorder();
                                // MediaRecorder requires this order: source, format, encoder,
                                // sampling rate, output file, prepare, start. Calling them out of
                                // order throws IllegalStateException, which the catch below
                                // handles.
                                r.setAudioSource(MediaRecorder.AudioSource.MIC);
                                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                r.setAudioSamplingRate(16000);
                                r.setOutputFile(file.getAbsolutePath());
                                r.prepare();
                                r.start();
                                // The recorder is stored only after start succeeds, so a failed
                                // setup never leaves a half-built recorder in the service.
                                svc.recorder = r;
                            } catch (Exception exception) {
                                // A recorder made before the failure is released.
                                if (r != null) {
                                    r.release();
                                }
                                // On failure the handler shows a toast, stops the service and
                                // returns early. recordingState therefore stays 0.
                                Toast.makeText(svc, 
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043d\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c \u2014 \u043f\u0440\u043e\u0432\u0435\u0440\u044c \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d", 
                                    Toast.LENGTH_SHORT).show();
                                svc.stopSelf();
                                return consumed;
                            }
                            // Moving to 1 makes the next tap take the stop path.
                            svc.recordingState = 1;
                            int colorPressed = svc.pressedColor;
                            TextView bubble = svc.bubbleView;
                            if (bubble != null) {
                                bubble.setText("\u23f9");
                                Drawable background = bubble.getBackground();
                                GradientDrawable grad = null;
                                if (background instanceof GradientDrawable) {
                                    grad = (GradientDrawable) background;
                                }
                                if (grad != null) {
                                    grad.setColor(colorPressed);
                                }
                            }
                        }
                    }
                } else {
                    initialX.element = layoutParams.x;
                    initialY.element = layoutParams.y;
                    touchDownX.element = event.getRawX();
                    touchDownY.element = event.getRawY();
                    dragState.element = false;
                }
                break;
            }
        }
        return consumed;
    }
}
