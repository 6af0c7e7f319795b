// Stand-in for com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
// (SwipyRefreshLayout library, not served by Maven Central): the edge a refresh was pulled from.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM
}
