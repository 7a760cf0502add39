/*
 * Disables the send button before calling translate, so repeated taps cannot start a second
 * request while the first is pending. This listener never enables the button again.
 */
package app.bubble;

import android.view.View;
import android.widget.Button;

import ru.alraro.app.WordInputActivity;

public final class SubmitClickListener implements View.OnClickListener {
    public final Button sendButton;
    public final WordInputActivity activity;

    public SubmitClickListener(Button sendButton, WordInputActivity activity) {
        this.sendButton = sendButton;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.sendButton.setEnabled(false);
        this.activity.translate();
    }
}
