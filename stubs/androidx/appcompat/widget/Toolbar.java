// Stand-in for AppCompat's Toolbar (not served on Maven Central): only what TaskRunnable 2 reaches.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

/**
 * A toolbar whose menu view {@code b} has an overflow presenter {@code t}; showOverflow() shows
 * the overflow items as a popup menu anchored on the toolbar.
 */
public class Toolbar extends FrameLayout {
    public ActionMenuView b;

    public Toolbar(Context context) {
        super(context);
        b = new ActionMenuView(new OverflowPresenter(new PopupMenu(context, this)));
    }

    public static final class ActionMenuView {
        public OverflowPresenter t;

        public ActionMenuView(OverflowPresenter presenter) {
            t = presenter;
        }
    }

    public static final class OverflowPresenter {
        public final PopupMenu popup;

        public OverflowPresenter(PopupMenu popup) {
            this.popup = popup;
        }

        /**
         * Always shows and returns true; AppCompat's presenter returns false with no overflow
         * items or when already showing.
         */
        public boolean showOverflow() {
            popup.show();
            return true;
        }
    }
}
