package R

import i3.d0_2

/** An aspect ratio strategy. */
class a_2 {
    companion object {
        /** The default strategy. */
        val c = a_2()
    }
}

/** A resolution strategy. */
class c_2

/** Selects resolutions by [aspect], [strategy] and [filter]. */
class b_2(val aspect: a_2, val strategy: c_2?, val filter: d0_2?)
