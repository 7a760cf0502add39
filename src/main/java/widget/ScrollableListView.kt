package widget

import android.content.Context
import android.widget.ListView

/**
 * A ListView whose pending refresh is run by TaskRunnable 1: it clears [pendingRefresh] and
 * refreshes the drawable state.
 */
class ScrollableListView(context: Context) : ListView(context) {
    var pendingRefresh: Runnable? = null

    public override fun drawableStateChanged() {
        super.drawableStateChanged()
    }
}
