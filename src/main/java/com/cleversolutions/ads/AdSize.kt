/*
 * A banner size, compared by value; the default is 320 by 50.
 */
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val default = AdSize(320, 50)
    }
}
