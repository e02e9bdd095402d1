// Stand-in for the pull-to-refresh library (refresh.layout), which no registry serves.
package refresh.layout.core.state

enum class RefreshState { None, Refreshing }
