/*
 * Maps a load_mode number to its name: 0, negatives and 1 all read Parallel, and 3 and up read
 * OneUntilTimeout.
 */
package com.cleversolutions.ads

/**
 * Names of a provider's load_mode: how many agents of one network may load at once.
 */
object LoadingNetMode {
    fun toString(mode: Int): String = when {
        mode <= 1 -> "Parallel"
        mode == 2 -> "OneUntilLoaded"
        else -> "OneUntilTimeout"
    }
}
