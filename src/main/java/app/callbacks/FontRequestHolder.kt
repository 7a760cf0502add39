package app.callbacks

import android.content.Context

/**
 * The request to load the emoji font: [source] is the context whose device is searched for a
 * font provider.
 */
class FontRequestHolder(val source: Context)
