/*
 * Shows a short toast whose text depends on the success flag. Toast needs a thread with a Looper,
 * so this Runnable is posted to such a thread instead of being run on a worker thread.
 */
package app.bubble;

import android.content.Context;
import android.widget.Toast;

public final class ResultToastRunnable implements Runnable {
	public final Context context;
	public final boolean success;

	public ResultToastRunnable(Context context, boolean success) {
		this.context = context;
		this.success = success;
	}

	@Override
	public void run() {
		String text = success
				? "\u2713 \u0441\u043b\u043e\u0432\u043e \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0432 Parleo"
				: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u043b\u043e\u0432\u043e";
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
