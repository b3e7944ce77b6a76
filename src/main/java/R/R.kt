package R

import i3.d0_2

/** An aspect ratio [ratio] with its [fallback] rule. */
class a_2(val ratio: Int, val fallback: Int) {
    companion object {
        /** The default: 4:3, falling back to the closest ratio. */
        val c = a_2(0, 0)
    }
}

/** A resolution strategy: the bound size and its fallback rule. */
class c_2(val boundSize: android.util.Size?, val fallback: Int)

/** Selects resolutions by [aspect], [strategy] and [filter]. */
class b_2(val aspect: a_2, val strategy: c_2?, val filter: d0_2?)
