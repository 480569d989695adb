// Stand-in for androidx.mediarouter.app.MediaRouteButton (androidx.mediarouter): a plain framework
// Button with a word on it; what a click does is set by whoever wires it up.
package androidx.mediarouter.app

import android.content.Context
import android.widget.Button

open class MediaRouteButton(context: Context) : Button(context) {
    init { text = "Cast"; contentDescription = "Cast" }
}
