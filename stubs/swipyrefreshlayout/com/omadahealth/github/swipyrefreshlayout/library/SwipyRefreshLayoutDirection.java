// Stand-in for the SwipyRefreshLayout library, which no registry serves: which edges may be pulled.
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
