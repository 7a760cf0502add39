package app.ui

import android.content.Context
import android.widget.TextView

/**
 * The main screen's view: the text MainActivity is handed.
 */
class HostView(context: Context) : TextView(context)
