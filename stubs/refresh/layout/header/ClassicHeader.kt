// Stand-in for the pull-to-refresh library (refresh.layout), which no registry serves: the header's spinner colour.
package refresh.layout.header

import android.content.Context
import android.graphics.Color

class ClassicHeader(context: Context) {
    val color = Color.DKGRAY
}
