package app.media;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * Builds the listen bubble's recorder with its context (the constructor is API 31+).
 */
public final class RecorderFactory {
    public static MediaRecorder create(Context context) {
        return new MediaRecorder(context);
    }
}
