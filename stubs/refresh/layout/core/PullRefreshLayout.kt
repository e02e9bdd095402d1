// Stand-in for the pull-to-refresh library (refresh.layout), which no registry serves: built on androidx SwipeRefreshLayout.
package refresh.layout.core

import android.content.Context
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import refresh.layout.core.state.RefreshState
import refresh.layout.header.ClassicHeader

class PullRefreshLayout(context: Context) : SwipeRefreshLayout(context) {
    class LayoutParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height) {
        companion object {
            const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    fun setRefreshHeader(header: ClassicHeader) = setColorSchemeColors(header.color)

    fun setRefreshEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun finishRefresh() {
        isRefreshing = false
    }

    fun getState() = if (isRefreshing) RefreshState.Refreshing else RefreshState.None
}
